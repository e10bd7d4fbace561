package cn.soldalix.groups.utils.task.callback;

/**
 * 消费者接口
 */

public interface Consumer<T> {

    /**
     * Performs an operation on the given value.
     *
     * @param value a value that is consumed by the action.
     */
    void accept(T value);
}
