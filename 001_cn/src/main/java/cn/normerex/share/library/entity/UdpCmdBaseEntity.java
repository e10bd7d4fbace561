/*
 * Holds the JSON envelope of every UDP command. The topic chooses the handler, the action gives
 * the direction, content holds a nested JSON string that each handler parses itself, and timeStamp
 * carries the time in replies. Both sending and parsing use the shared Gson from GsonUtils.
 */
package cn.normerex.share.library.entity;

import cn.soldalix.groups.utils.GsonUtils;

@SuppressWarnings("unused")
public class UdpCmdBaseEntity {
    private String topic;
    private String action;
    private String content;
    private long timeStamp;

    public String getTopic() {
        return topic;
    }

    public String getAction() {
        return action;
    }

    public String getContent() {
        return content;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Any parse failure is printed and turned into null rather than thrown, so callers must check
     * for null; channelRead0 does this before reading the topic.
     */
    public static <T> T fromJson(String jsonString, Class<T> classOfT) {
        try {
            return GsonUtils.getGson().fromJson(jsonString, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
