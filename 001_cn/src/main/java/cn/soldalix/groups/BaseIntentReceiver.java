/*
 * Gives app-wide action receivers a single entry point that forwards each intent to the subclass
 * handler.
 */
package cn.soldalix.groups;

import android.content.Intent;

/**
 * Receives the app-wide actions MGApp dispatches (registerActionListener). Not a system
 * BroadcastReceiver: MGApp calls {@link #onReceive(Intent)} directly, on the thread that
 * dispatches, and subclasses handle the intent in {@link #handleIntent(Intent)}.
 */
public abstract class BaseIntentReceiver {

    public void onReceive(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Called for every intent passed to onReceive, with no filtering.
     */
    protected abstract void handleIntent(Intent intent);
}
