/*
 * A caller-owned descriptor that travels with a request and comes back inside its Response, so one
 * listener can tell several requests apart.
 */
package cn.soldalix.groups.logic.transport.http.base;

/**
 * Describes one request: the id that tells the listener which call answered, and any data the
 * caller wants back with the response (a school id, an upload's parameters, a transfer request).
 */
public class Request {

    /**
     * This is 0 when it was never set.
     */
    private int requestId;

    private Object data;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
