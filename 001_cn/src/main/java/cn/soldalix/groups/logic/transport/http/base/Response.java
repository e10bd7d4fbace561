/*
 * Carries one request's outcome back to a ResponseListener: the original Request, a transport
 * code, a business code, an optional message and the parsed data.
 */
package cn.soldalix.groups.logic.transport.http.base;

/**
 * The result of one request, handed to {@link ResponseListener#onResponse(Response)}.
 * <p>
 * code is the transport outcome: {@link #CODE_NO_NETWORK}, {@link #CODE_EXCEPTION},
 * {@link #CODE_BROKEN}, {@link #CODE_TIMEOUT}, {@link #CODE_FAILED}, or the HTTP status code once
 * the server answered. businessCode is set by whoever runs or handles the request (for example
 * the exec code of a file transfer, or 1 once a handler accepted the result). data is the parsed
 * body, or null.
 */
public class Response {

    /** No connection to the host (unknown host, connection refused). */
    public static final int CODE_NO_NETWORK = 0;
    /** Any other failure while sending or receiving. */
    public static final int CODE_EXCEPTION = 1;
    /** The connection broke during the exchange. */
    public static final int CODE_BROKEN = 2;
    /** The request timed out. */
    public static final int CODE_TIMEOUT = 3;
    /** The server answered, but the body could not be used. */
    public static final int CODE_FAILED = 4;

    /**
     * This is the Request being answered; listeners read its requestId and data to match the
     * result to their call.
     */
    private Request requestInfo;

    private Object data;

    /**
     * The transport codes 0 to 4 all lie below every HTTP status (100 and up), so a value of 100
     * or more means the server replied.
     */
    private int code;

    /**
     * This is 0 until someone sets it.
     */
    private int businessCode;

    private String message;

    public Request getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(Request requestInfo) {
        this.requestInfo = requestInfo;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(int businessCode) {
        this.businessCode = businessCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Receives the result of a request.
     */
    public interface ResponseListener {
        /**
         * An implementation can be wrapped in WeakRefResponseListener so that a pending request
         * does not hold it strongly.
         */
        void onResponse(Response response);
    }
}
