/*
 * Forwards responses to a listener held only through a weak reference. Once that listener has been
 * garbage-collected, responses are silently dropped.
 */
package cn.soldalix.groups.logic.transport.http.base;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly, so a pending request does not keep a fragment, activity or service
 * alive. A response that arrives after the target was collected is dropped. A null target is
 * allowed and drops every response.
 */
public class WeakRefResponseListener implements Response.ResponseListener {

    private final WeakReference<Response.ResponseListener> target;

    public WeakRefResponseListener(Response.ResponseListener listener) {
        target = new WeakReference<Response.ResponseListener>(listener);
    }

    @Override
    public void onResponse(Response response) {
        // The target is read once into a local, so it cannot be collected between the null check
        // and the call.
        Response.ResponseListener listener = target.get();
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
