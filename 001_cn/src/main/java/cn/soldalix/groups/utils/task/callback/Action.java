package cn.soldalix.groups.utils.task.callback;

/**
 * No-argument callback, used as the body of a scheduled job.
 */
public interface Action {

    /**
     * Runs the action.
     */
    void run();
}
