package cn.soldalix.groups.utils.handler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 用于实现handler后台线程处理
 */

public final class BackgroundHandler {

    /**
     * 后台消息执行线程
     */
    private HandlerThread thread;

    private Handler handler;


    /**
     * Starts its own looper thread at once. Every message is handled by the callback on that
     * thread, not on the caller's. A null callback throws here, from hashCode.
     */
    public BackgroundHandler(Handler.Callback callback) {
        thread = new HandlerThread( "AsyncHandler#" + callback.hashCode() );
        thread.start();
        handler = new Handler(thread.getLooper(), callback);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Ends the looper thread; its pending messages are dropped. The owner calls this when it is
     * discarded.
     */
    public void quit() {
        thread.quit();
    }

    /**
     * 取消某个消息的处理
     * @param messageType 需要取消的消息类型。一般是message数据中的what
     */
    public void cancelMessage(int messageType) {
        if (null != handler) {
            if(handler.hasMessages(messageType)) {
                handler.removeMessages(messageType);
            }
        }
    }

    /**
     * 发送一个延时消息
     * @param messageType 消息类型
     * @param delay 延时毫秒数
     */
    public void sendDelayedMessage(int messageType, long delay) {
        if (null != handler) {
            handler.sendEmptyMessageDelayed(messageType, delay);
        }
    }

    /**
     * 获取一个当前用于操作的消息处理器
     * @return 消息处理器
     */
    public Handler getMessageHandler() {
        return handler;
    }
}
