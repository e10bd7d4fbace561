/*
 * Common base for server replies, holding the result code and message that every response subclass
 * inherits.
 */
package cn.soldalix.groups.logic.transport.data;

public class BaseResponse {

    public static final int OK = 1;
    /** Token 失效 */
    public static final int TOKEN_ERROR = 0x11;

    private Integer code;

    private String msg;

    private String md5ForVScreen;

    /**
     * A missing code reads as 0, which matches neither OK nor TOKEN_ERROR.
     */
    public int getCode() {
        return code == null ? 0 : code;
    }

    public String getMsg() {
        return msg;
    }
}
