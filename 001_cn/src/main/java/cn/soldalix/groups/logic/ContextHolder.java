/*
 * Base for classes that keep a Context, which subclasses reach through the final getContext().
 */
package cn.soldalix.groups.logic;

import android.content.Context;

public abstract class ContextHolder {
    protected Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }
}
