/*
 * Stand-in for the offline TTS SDK's task callback (renamed vendor SDK, not served), as the
 * project's UscAsyncTask uses it: onRun does the work in the background, onEnd gets its result on
 * the main thread.
 */
package cn.gardario.tts.offline.async;

public interface TaskCallback {
    Object onRun(Object[] params);

    void onEnd(Object result);
}
