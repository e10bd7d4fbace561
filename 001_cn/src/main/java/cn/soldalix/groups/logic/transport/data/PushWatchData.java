/*
 * Response payload holding a push URL and a watch URL as strings.
 */
package cn.soldalix.groups.logic.transport.data;

@SuppressWarnings("unused")
public class PushWatchData extends BaseResponse {

    /**
     * 推送地址
     */
    public String pushUrl;

    /**
     * 监控地址
     */
    public String watchUrl;
}
