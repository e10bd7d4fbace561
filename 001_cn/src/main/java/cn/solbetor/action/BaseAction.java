/*
 * Base for actions that run a device command: callers set a context and handler through the
 * chainable setters, then call execute, which runs the init hook and returns null. Subclasses call
 * super.execute first so init can prepare their resources.
 */
package cn.solbetor.action;

import android.content.Context;
import android.os.Handler;

import cn.soldalix.groups.logic.transport.data.SocketMessage;

public abstract class BaseAction implements Action {

    protected Context context;

    protected Handler handler;

    protected BaseAction() {
        super();
    }

    public BaseAction setContext(Context context) {
        this.context = context;
        return this;
    }

    public BaseAction setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    /** 行为执行 */
    public Integer execute(SocketMessage.DeviceCommand command) {
        init();
        return null;
    }

    protected void init() {
    }
}
