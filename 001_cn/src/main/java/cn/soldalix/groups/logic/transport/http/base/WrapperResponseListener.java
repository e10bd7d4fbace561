/*
 * Fans one response out to two listeners: onResponse passes the same Response first to the main
 * listener, then to the wrapped one, skipping whichever is null, so either may be omitted.
 */
package cn.soldalix.groups.logic.transport.http.base;

public class WrapperResponseListener implements Response.ResponseListener {

    private Response.ResponseListener mMainListener;
    private Response.ResponseListener mWrappedListener;

    public WrapperResponseListener(Response.ResponseListener mainListener, Response.ResponseListener wrappedListener) {
        mMainListener = mainListener;
        mWrappedListener = wrappedListener;
    }

    @Override
    public void onResponse(Response response) {
        if (mMainListener != null) {
            mMainListener.onResponse(response);
        }
        if (mWrappedListener != null) {
            mWrappedListener.onResponse(response);
        }
    }
}
