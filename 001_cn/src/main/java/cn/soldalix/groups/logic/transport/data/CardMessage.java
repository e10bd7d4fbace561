/*
 * Holds one card message (card id, content, message id, state, timestamp) and builds it from JSON
 * through the shared Gson instance. Two messages are equal when their card ids match.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.Gson;

import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.StringUtils;

public class CardMessage {
    private String cardId;
    private String content;
    private long msgid;
    private String state;
    private long timestamp;

    /**
     * transient, so Gson leaves it out of the JSON and fromJson never fills it.
     */
    public transient BleDevice bleDevice;

    public void setMsgid(long msgid) {
        this.msgid = msgid;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardId() {
        return cardId;
    }

    public String getContent() {
        return content;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getMsgid() {
        return msgid;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns null when parsing throws, after printing the stack trace; Gson also gives null for a
     * null content string, so callers must null-check either way.
     */
    public static CardMessage fromJson(String content) {
        CardMessage cardMessage = null;
        final Gson gson = GsonUtils.getGson();
        try {
            cardMessage = gson.fromJson(content, CardMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardMessage;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof CardMessage) {
            CardMessage msg = (CardMessage)obj;
            // Equality looks only at cardId: messages with card id "A" and msgids 1 and 2 compare
            // equal, so an equals-based list lookup or removal matches either one.
            if (StringUtils.isEqual(cardId, msg.getCardId())) {
                return true;
            }
        }
        return false;
    }
}
