/*
 * Sorts a batch of cached MQTT payloads by their "type" string and sends each kind to storage, to
 * a broadcast or to a notification. dispatchMessages first checks a payload's top-level type and
 * handles some kinds at once, with an Intent broadcast or a call into MGApp. It then walks the
 * payload's "content" array and fills per-kind lists that live for the whole batch. After each
 * payload with a non-empty array, it writes those lists through MessageManager and
 * SysMessageManager and passes messages that need a user alert to NotificationHelper. Alerts that
 * arrive outside any array are handed over after the loop ends.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.logic.transport.data.NoticeInfo;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * 推送消息分拣处理
 */
public class PushMessageDispatcher extends ContextHolder {

    /**
     * Singleton managers fetched once in the constructor: messageManager saves ordinary messages
     * and answers shouldSave for alerts, while sysMessageManager stores notices and applies
     * withdrawals.
     */
    private MessageManager messageManager;
    private SysMessageManager sysMessageManager;
    /**
     * Set through setCallback after construction, so it may still be null while messages arrive;
     * every read copies it into a local first.
     */
    private CoreService.CallbackInvoker callback;

    public PushMessageDispatcher(Context context) {
        super(context);
        messageManager = MessageManager.getInstance(context);
        sysMessageManager = SysMessageManager.getInstance(context);
    }

    /**
     * 是否需要保存信息
     */
    private boolean saveMessage(Message2 msg, String userId) {
        // Only extension types "1" and "2" can yield true, and then the answer comes from
        // messageManager.shouldSave; a null message and every other type, including "1008", "1009"
        // and "3003", yield false.
        if (msg == null) {
            return false;
        }
        String type = msg.getExtensionType();

        if ("1".equals(type) || "2".equals(type)) {
            return messageManager.shouldSave(msg, userId);
        } else if ("1008".equals(type) || "1009".equals(type)) {
        } else if ("3003".equals(type)) {
        }

        return false;
    }

    public void setCallback(CoreService.CallbackInvoker callback) {
        this.callback = callback;
    }

    /**
     * The five lists are created lazily on first use and persist across all cached messages of
     * this call, so a kind collected from one payload may be flushed in the block of a later one.
     * Example: a payload {"type":"1000"} with no content array is parsed, passed through
     * saveMessage, added to alertMessages and skipped by continue; it reaches NotificationHelper
     * either at the next payload's flush or at the final check after the loop.
     */
    public void dispatchMessages(ArrayList<MqttManager.CachedMessage> cachedMessages, String userId) {
        ArrayList<Message2> saveMessages = null;
        ArrayList<Message2> deleteMessages = null;
        ArrayList<NoticeInfo> sysMessages = null;
        ArrayList<Message2> otherMessages = null;
        ArrayList<Message2> alertMessages = null;
        for (MqttManager.CachedMessage msg : cachedMessages) {
            JsonElement payload = msg.getElement();
            // 不是JSON对象的消息，忽略。
            if (payload == null || !payload.isJsonObject()) {
                continue;
            }

            JsonObject object = payload.getAsJsonObject();
            // 单条消息的类型字段
            String msgType = null;
            // A top-level type is read only when it is a JSON primitive. Types 1000, 12, 14, 15
            // and 18/20/21 end the payload with continue, whereas 23 and 25 fall through, so the
            // same payload's content array is still processed.
            if (object.has("type")) {
                JsonElement t = object.get("type");
                if (t.isJsonPrimitive()) {
                    msgType = t.getAsString();
                    if ("1000".equals(msgType)) {
                        final Message2 message = Message2.fromJsonElement(object);
                        if (saveMessage(message, userId)) {
                            if (alertMessages == null) {
                                alertMessages = new ArrayList<>();
                            }
                            alertMessages.add(message);
                        }
                        continue;
                    } else if("12".equals(msgType)){
                        if (GroupPreferences.getQueryGroupListTs(getContext(), userId) > 0) {
                            CoreService.CallbackInvoker call = callback;
                        }
                        continue;
                    }else if ("14".equals(msgType)) {
                        // 不需要处理
                        continue;
                    } else if ("15".equals(msgType)) { // 发送练习答题广播
                        final Message2 message = Message2.fromJsonElement(object);
                        if (message == null) {
                            continue;
                        }
                        // The broadcast carries the id as a string under msg_id; a message that
                        // fails to parse or lacks an id sends nothing.
                        Long msgId = message.getId();
                        if (msgId == null) {
                            continue;
                        }
                        Intent intent = new Intent();
                        intent.setAction("cn.soldalix.vbox.action.PRAXIS_ANSER");
                        intent.putExtra("msg_id", String.valueOf(msgId));
                        getContext().sendBroadcast(intent);
                        continue;
                    }else if("18".equals(msgType)
                          ||"20".equals(msgType)
                          ||"21".equals(msgType)){// 勋章通知广播
                        final Message2 message = Message2.fromJsonElement(object);
                        if (message == null) {
                            continue;
                        }
                        Long msgId = message.getId();
                        if (msgId == null) {
                            continue;
                        }
                        // The whole message is re-serialized into the text extra, and message_type
                        // lets receivers tell types 18, 20 and 21 apart.
                        String jsonString = message.toJsonString();
                        Intent intent = new Intent();
                        intent.setAction("cn.soldalix.vbox.action.VC_MEDAL_NOTIFY");
                        intent.putExtra("text", jsonString);
                        intent.putExtra("message_type", msgType);
                        getContext().sendBroadcast(intent);
                        continue;
                    }else if ("23".equals(msgType)) {
                        final Message2 message = Message2.fromJsonElement(object);
                        if (message == null) {
                            continue;
                        }
                        // Passes the parsed message to the app-wide ipBroadcastService, with an
                        // empty string as the second argument.
                        MGApp.getInstance().ipBroadcastService.setPayMessage(message, "");
                    }else if ("25".equals(msgType)) {
                        final Message2 message = Message2.fromJsonElement(object);
                        if (message == null) {
                            continue;
                        }
                        // The command is dropped when MGApp reports no sport upload server, so
                        // sportUploadServer is only touched when it exists.
                        if (MGApp.hasSportUploadServer()) {
                            MGApp.getInstance().sportUploadServer.handleSportCommand(message);
                        }
                    }
                }
            }

            // 此时应该是消息集合
            if (!object.has("content")) {
                continue;
            }
            JsonElement content = object.get("content");
            // 仍然不是数组，忽略。
            if (!content.isJsonArray()) {
                continue;
            }

            JsonArray array = content.getAsJsonArray();
            final int size = array.size();
            // 如果其中没有消息，忽略。
            if (size < 1) {
                continue;
            }

            // Each array element is classified by its own type; an element whose type is missing
            // or not a primitive has msgType null and ends up in saveMessages.
            for (int j = 0; j < size; j++) {
                JsonElement e = array.get(j);
                if (!e.isJsonObject()) {
                    continue;
                }

                object = e.getAsJsonObject();
                msgType = null;
                if (object.has("type")) {
                    JsonElement t = object.get("type");
                    if (t.isJsonPrimitive()) {
                        msgType = t.getAsString();
                    }
                }

                if ("1000".equals(msgType)) {
                    final Message2 message = Message2.fromJsonElement(object);
                    if (saveMessage(message, userId)) {
                        if (alertMessages == null) {
                            alertMessages = new ArrayList<>();
                        }
                        alertMessages.add(message);
                    }
                    continue;
                } else if("1009".equals(msgType) || "1008".equals(msgType) || "1038".equals(msgType) || "3004".equals(msgType)
                     ||"3003".equals(msgType)) {
                    // These kinds are only gathered into otherMessages; a non-empty otherMessages
                    // on its own is enough to enter the flush block.
                    final Message2 message = Message2.fromJsonElement(object);
                    if (otherMessages == null) {
                        otherMessages = new ArrayList<>();
                    }
                    otherMessages.add(message);
                    continue;
                } else if ("4".equals(msgType)) {
                    if (GroupPreferences.getQueryGroupListTs(getContext(), userId) > 0) {
                        CoreService.CallbackInvoker call = callback;
                    }
                    continue;
                } else if ("9000".equals(msgType)) {
                    // Type 9000 elements become NoticeInfo objects and are later written through
                    // saveSysMessages.
                    final NoticeInfo noticeInfo = NoticeInfo.fromJsonElement(object);
                    if (sysMessages == null) {
                        sysMessages = new ArrayList<>();
                    }
                    sysMessages.add(noticeInfo);
                    continue;
                } else if ("3_1".equals(msgType) || "3".equals(msgType)) { // 删除消息
                    // Withdrawal entries (type 3 or 3_1) are kept only when they have a group id
                    // and both getPMsgId and getSMsgId values, the same fields removeMessages
                    // needs to build its delete selections.
                    final Message2 message = Message2.fromJsonElement(object);
                    if (message == null) {
                        continue;
                    }

                    // 如果没有群号，则这个消息没有用
                    String groupNumber = message.getGroupId();
                    if (StringUtils.isEmpty(groupNumber)) {
                        continue;
                    }

                    // 如果没有主被动消息Id，则这个消息没有用。
                    Long pMsgId = message.getPMsgId();
                    Long sMsgId = message.getSMsgId();
                    if (pMsgId == null || sMsgId == null) {
                        continue;
                    }

                    if (deleteMessages == null) {
                        deleteMessages = new ArrayList<>();
                    }
                    deleteMessages.add(message);
                    continue;
                } // 如果都不是，则也应该保存起来
                // Every unmatched element, null type included, is saved as an ordinary message;
                // fromJsonElement results go in unchecked, and the later loops skip null entries.
                final Message2 message = Message2.fromJsonElement(object);
                if (saveMessages == null) {
                    saveMessages = new ArrayList<>();
                }
                saveMessages.add(message);
            }

            // The flush runs once per payload with a non-empty content array, as soon as any of
            // the five lists holds something.
            if (((otherMessages != null && !otherMessages.isEmpty()) || (saveMessages != null && !saveMessages.isEmpty()) || (sysMessages != null && !sysMessages.isEmpty())
                    || (deleteMessages != null && !deleteMessages.isEmpty()) || (alertMessages != null && !alertMessages.isEmpty()))) {

                //  保存相关信息
                ArrayList<Message2> notification = null; // 需提醒的短消息
                if (saveMessages != null && !saveMessages.isEmpty()) {
                    // Follow-up work on the saved messages runs only when saveMessages reports
                    // success, but the list is cleared either way, so a failed batch is not saved
                    // again with the next payload.
                    if (messageManager.saveMessages(saveMessages, userId, null, null, null, null, null, false, false, false, true, null).getSuccess()) {
                        String lastViewedGroupNumber = GroupPreferences.getLastViewGroupNumber(getContext(), userId);
                        // Only messages of type "1" take part in this pass; those with extension
                        // "1" are queued in notification for a user alert.
                        for (Message2 message : saveMessages) {
                            if (message == null || !"1".equals(message.getType())) {
                                continue;
                            }

                            Long pMsgId = message.getPMsgId();
                            String groupNumber = message.getGroupId();
                            if (message.getId() != null && pMsgId != null && !StringUtils.isEmpty(groupNumber)) {
                                if (StringUtils.isEqual(lastViewedGroupNumber, groupNumber)) {
                                    CoreService.CallbackInvoker callback = this.callback;
                                    if (callback != null) {
                                        Bundle bundle = new Bundle(2);
                                        bundle.putString("parent_id", String.valueOf(pMsgId));
                                        bundle.putString("group_number", groupNumber);
                                    }
                                }
                            }
                            if ("1".equals(message.getExtension())) {
                                if (notification == null) {
                                    notification = new ArrayList<>();
                                }
                                notification.add(message);
                            }
                        }

                        // Second pass: a saved message of type 1077 in a group of type 6 triggers
                        // the VR_CLASS_STATUS_CHANGE broadcast carrying its id; messages without
                        // an id are skipped.
                        for (Message2 message : saveMessages) {
                            if (message == null || message.getId() == null) {
                                continue;
                            }

                            String groupType = message.getGroupType();
                            String mainId = String.valueOf(message.getId());

                            if ("1077".equals(message.getType())) {
                                if ("6".equals(groupType)) {
                                    Intent intent = new Intent("cn.soldalix.vbox.action.VR_CLASS_STATUS_CHANGE");
                                    intent.putExtra("msg_id", mainId);
                                    Utility.sendBroadcastIntent(getContext(), intent);
                                }
                            }
                        }
                    }
                    saveMessages.clear();
                }

                // 保存系统消息
                if (sysMessages != null && !sysMessages.isEmpty()) {
                    sysMessageManager.saveSysMessages(sysMessages, userId);
                    sysMessages.clear();
                }

                // 删除相关消息
                if (deleteMessages != null && !deleteMessages.isEmpty()) {
                    sysMessageManager.removeMessages(deleteMessages, userId);
                }

                // && binds tighter than ||, so this block runs when either notification or
                // alertMessages is non-empty; notices takes the notification items first, then the
                // alerts, and both sources are cleared after copying.
                if (notification != null && !notification.isEmpty()
                        || alertMessages != null && !alertMessages.isEmpty()) { // 提醒
                    ArrayList notices = new ArrayList<>();

                    if (notification != null) {
                        notices.addAll(notification);
                        notification.clear();
                    }
                    if (alertMessages != null) {
                        notices.addAll(alertMessages);
                        alertMessages.clear();
                    }
                    NotificationHelper.getInstance(getContext()).onItemsReceived(notices);
                }
            }
        }
        // Picks up alerts added after the last flush, such as top-level type 1000 payloads with no
        // content array; the list is copied first so alertMessages can be cleared before
        // notifying.
        if (alertMessages != null && !alertMessages.isEmpty()) { // 提醒
            ArrayList notices = new ArrayList<>(alertMessages);
            alertMessages.clear();
            NotificationHelper.getInstance(getContext()).onItemsReceived(notices);
        }
    }
}
