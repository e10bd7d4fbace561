/*
 * Turns lists of server messages into batched writes on a content provider. saveMessages splits
 * each Message2 into a notification (type "1" or "2") or a regular message, and asks per group
 * table which message ids and refIds already have rows. It then queues a delete, update or insert
 * for each message. For regular messages it also calls the save* helpers for attachments, praises,
 * notified members, replies, the single position, time items, addresses and position lists; most
 * of them look up existing ids first and then choose update or insert. The fill* methods copy
 * transport fields into entity beans, writing -888 for missing numbers and times. Every operation
 * from one call goes into one list applied by a single applyBatch, so list order is write order.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.api.MessageServer;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.content.EntityBase;
import cn.soldalix.groups.logic.content.EntityBase.AttachmentEntity;
import cn.soldalix.groups.logic.content.EntityBase.ChatMessageEntity;
import cn.soldalix.groups.logic.content.EntityBase.LocationEntity;
import cn.soldalix.groups.logic.content.EntityBase.MemberEntity;
import cn.soldalix.groups.logic.content.EntityBase.MessageStatusEntity;
import cn.soldalix.groups.logic.content.EntityBase.SecondaryMessageEntity;
import cn.soldalix.groups.logic.content.EntityBase.ReceiptEntity;
import cn.soldalix.groups.logic.content.EntityBase.ReplyEntity;
import cn.soldalix.groups.logic.content.EntityBase.TimeEntity;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.transport.data.AddressMessage;
import cn.soldalix.groups.logic.transport.data.Location;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.logic.transport.data.Praise;
import cn.soldalix.groups.logic.transport.data.GroupMessage;
import cn.soldalix.groups.logic.transport.data.TimeItem;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 消息管理类
 */
public class MessageManager extends ContextHolder implements Response.ResponseListener {

    private static final String TAG = "MessageManager";
    /**
     * Static and shared: the constructor sets it from MGApp, and getMessageServer reads it, so
     * getMessageServer needs getInstance to have run at least once.
     */
    private static IRetrofitEngineProxy engine;
    /**
     * getInstance stores the caller's context here on every call; the constructor replaces it with
     * the application context only on the first call, which builds the instance.
     */
    private static Context context2;

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built instance.
     */
    private static volatile MessageManager instance;

    static {
        new ReentrantLock();
        Uri.parse(BoxContract.BASE_URI + "/m/single");
    }

    /**
     * Runs once, under the class lock, from getInstance. Passing the application context to
     * ContextHolder keeps this long-lived singleton from holding an Activity or other short-lived
     * context.
     */
    private MessageManager(Context context) {
        super(context.getApplicationContext());
        context2 = context.getApplicationContext();
        engine = MGApp.getRetrofitEngine(context2);
    }

    /**
     * Double-checked locking: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from constructing
     * twice.
     */
    public static MessageManager getInstance(Context context) {

        // Assigned before the null check, so even calls that return the existing instance change
        // the context that later request headers are built from.
        context2 = context;

        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(context);
                }

                // Runs inside the lock after the constructor has set engine, so the engine is not
                // null at this point.
                getMessageServer();
            }
        }

        return instance;
    }

    /**
     * Builds a MessageServer on each call from ServerUris' base URL and headers made from
     * context2. Before any getInstance call, engine is still null and this call throws a
     * NullPointerException.
     */
    public static MessageServer getMessageServer() {
        return engine.createHttpServer(ServerUris.getBaseUrl(), MGApp.getRequestHeaders(context2),
                MessageServer.class);
    }

    /**
     * 群组消息uri
     * @param userId 群组id
     * @return uri
     */
    public static Uri memberUri(String userId) {
        // Appends the group id as one more path segment to MESSAGE_GNO_URI. saveMessages uses the
        // result as a group's own table for regular messages when the caller passes no messageUri.
        return Uri.withAppendedPath(BoxContract.Message2.MESSAGE_GNO_URI, userId);
    }

    /**
     * 消息后缀
     * @param msgId 消息id
     * @return 后缀
     */
    public static String messageSuffix(String msgId) {

        // Trims, then keys on the last two characters. Example: " 12345 " becomes "12345" and
        // returns "Message45", and "7" returns "Message7". Null, empty or whitespace-only input
        // returns null.
        if (msgId != null) {
            String s = msgId.trim();
            int len = s.length();
            if (len < 1) {
                return null;
            }
            if (len == 1) {
                // A one-character id has no two-character tail, and substring(len - 2) would
                // throw, so this branch appends the whole id.
                return String.format("%1$s%2$s", "Message", s);
            }
            return String.format("%1$s%2$s", "Message", s.substring(len - 2));
        }

        return null;
    }

    /**
     * 群组提醒uri
     * @param msgId 群组id
     * @return uri
     */
    public static Uri notifyUri(String msgId) {
        // Group notification table: NTF_GNO_URI with the group id appended. saveMessages builds
        // one per group and caches it in ntfGNoUri.
        return Uri.withAppendedPath(BoxContract.Ntf.NTF_GNO_URI, msgId);
    }

    /**
     * 群组附件uri (atta/gno/群号)
     * @param groupNumber 群号
     * @return uri
     */
    public static Uri attachmentUri(String groupNumber) {
        // Builds the attachment table path ending in "/gno" from the string form of
        // ATTACHMENT_URI, then appends the group number as the last segment.
        return Uri.withAppendedPath(Uri.parse(BoxContract.Attachment.ATTACHMENT_URI + "/gno"), groupNumber);
    }

    /**
     * 生成uuid
     * @return uuid
     */
    public static String generateUuid() {
        // A random version-4 UUID in the 36-character hyphenated text form.
        return UUID.randomUUID().toString();
    }

    /**
     * 提醒后缀
     * @param msgId 消息id
     * @return 后缀
     */
    public static String notifySuffix(String msgId) {

        // Same rule as messageSuffix with the prefix "Notify": "9801" gives "Notify01", "5" gives
        // "Notify5", and null or blank gives null.
        if (msgId != null) {
            String s = msgId.trim();
            int len = s.length();
            if (len < 1) {
                return null;
            }
            if (len == 1) {
                return String.format("%1$s%2$s", "Notify", s);
            }
            return String.format("%1$s%2$s", "Notify", s.substring(len - 2));
        }

        return null;
    }

    /**
     * 群成员状态后缀
     * @param userId 用户id
     * @return 后缀
     */
    public static String msgMemberSuffix(String userId) {

        // Unlike the other suffix helpers, this keeps only the last character, so a one-character
        // id needs no special case: "9801" gives "MsgMember1", and "5" gives "MsgMember5".
        if (userId != null) {
            String s = userId.trim();
            int len = s.length();
            if (len < 1) {
                return null;
            }
            return String.format("%1$s%2$s", "MsgMember", s.substring(len - 1));
        }

        return null;
    }

    /**
     * 点赞后缀
     * @param msgId 消息id
     * @return 后缀
     */
    public static String praiseSuffix(String msgId) {

        // Two-character tail with the prefix "Praise": "88" gives "Praise88", "3" gives "Praise3",
        // and null or whitespace-only gives null.
        if (msgId != null) {
            String s = msgId.trim();
            int len = s.length();
            if (len < 1) {
                return null;
            }
            if (len == 1) {
                return String.format("%1$s%2$s", "Praise", s);
            }
            return String.format("%1$s%2$s", "Praise", s.substring(len - 2));
        }

        return null;
    }

    /**
     * 回复后缀
     * @param msgId 消息id
     * @return 后缀
     */
    public static String replySuffix(String msgId) {

        // Two-character tail with the prefix "Reply": "1024" gives "Reply24", a single "4" gives
        // "Reply4", and null or blank gives null.
        if (msgId != null) {
            String s = msgId.trim();
            int len = s.length();
            if (len < 1) {
                return null;
            }
            if (len == 1) {
                return String.format("%1$s%2$s", "Reply", s);
            }
            return String.format("%1$s%2$s", "Reply", s.substring(len - 2));
        }

        return null;
    }

    /**
     * 知会人员资源
     * @param msgId 消息id
     * @return uri
     */
    public static Uri praiseUri(String msgId) {
        // The argument is ignored: every call returns the fixed MmPr.MM_URI. saveMsgMembers falls
        // back to this same table when it gets no URI.
        return BoxContract.MmPr.MM_URI;
    }

    /**
     * 点赞资源
     * @param msgId 消息id
     * @return uri
     */
    public static Uri replyUri(String msgId) {
        // Ignores msgId and always returns MmPr.PR_URI, the table the deleteAll branch of
        // saveMessages uses when no praise URI is given.
        return BoxContract.MmPr.PR_URI;
    }

    /**
     * 回复(转发)资源
     * @param msgId 消息id
     * @return uri
     */
    public static Uri positionUri(String msgId) {
        // Ignores msgId and always returns Record.CONTENT_URI, the reply table that saveReferences
        // defaults to.
        return BoxContract.Record.CONTENT_URI;
    }

    /**
     * 保存消息
     *
     * @param messages      消息列表
     * @param userId        用户id
     * @param messageUri    保存消息的URI
     * @param attachUri     保存消息对应的附件的URI
     * @param praiseUri     保存消息对应的点赞的URI
     * @param replyUri      保存消息对应的回复的URI
     * @param memberUri     保存消息对应的需要知会的人员的URI
     * @param allNotMainDisplay 保存回复前是否先删除该消息已有的回复
     * @param modifyInvalid 为false时更新已有消息会把modifyTime置为-888
     * @param deleteAll     删除消息时是否要删除所有相关的数据
     * @param visibleAll    为false时附带d'n标记
     * @param visibleURI    与当前uri不同时,同时更新或删除的另一个URI
     * @return Result
     */
    public synchronized Result saveMessages(List<Message2> messages, String userId,
                                            Uri messageUri, Uri attachUri, Uri praiseUri, Uri replyUri,
                                            Uri memberUri, boolean allNotMainDisplay,
                                            boolean modifyInvalid,
                                            boolean deleteAll, boolean visibleAll, Uri visibleURI) {
        // A null or empty list queues nothing, touches no table and reports success.
        if (messages == null || messages.isEmpty()) {
            return new Result(true);
        }

        long stime = SystemClock.uptimeMillis();

        final Context context = getContext();

        // 记录refId
        HashMap<String, ArrayList<String>> refIds = new HashMap<>();
        // 记录msgId
        HashMap<String, ArrayList<String>> msgIds = new HashMap<>();
        // When the caller gives messageUri, every regular-message lookup uses it. Otherwise the
        // query loops below set queryUri per group, to MESSAGE_URI for the "" group or to the
        // group's cached URI.
        Uri queryUri = messageUri;
        // 记录groupId对应的uri，不需要循环查询
        HashMap<String, Uri> gNoUri = null;
        // Notification ids per group, and the notification URIs per group, are kept apart from
        // regular ones because they are looked up and written in different tables. Both maps stay
        // null until a notification with a usable id appears.
        HashMap<String, ArrayList<String>> msgIds2 = null;
        HashMap<String, Uri> ntfGNoUri = null;
        // First pass: only gathers ids to look up. Null entries and null ids are skipped in both
        // passes. Deleted ("d") and invalid ("n") entries are also skipped here, because neither
        // is ever checked for an existing row.
        for (Message2 m : messages) {
            if (m == null) {
                continue;
            }
            Long id = m.getId();
            if (id == null) {
                continue;
            }

            final String status = m.getStatus();
            if ("d".equals(status) || "n".equals(status)) {
                continue;
            }

            // A null groupId is grouped under "", which later maps to the shared MESSAGE_URI
            // instead of a per-group URI.
            String groupId = m.getGroupId();
            if (groupId == null) {
                groupId = "";
            }

            String type = m.getType();
            String msgId;
            // Only types "1" and "2" are notifications; every other type, including null, is
            // handled as a regular message.
            if ("1".equals(type) || "2".equals(type)) {
                // 通知类消息
                msgId = String.valueOf(id);
                // An empty group id gets no notification URI. Its ids are still collected under
                // the "" key and later looked up in MESSAGE_URI.
                if (!StringUtils.isEmpty(groupId)
                        && (ntfGNoUri == null || !ntfGNoUri.containsKey(groupId))) {
                    if (ntfGNoUri == null) {
                        ntfGNoUri = new HashMap<>();
                    }
                    ntfGNoUri.put(groupId, notifyUri(groupId));
                }

                if (msgIds2 == null) {
                    msgIds2 = new HashMap<>();
                }
                ArrayList<String> idArray = msgIds2.get(groupId);
                if (idArray == null) {
                    idArray = new ArrayList<>();
                    msgIds2.put(groupId, idArray);
                }
                // A message id that appears more than once in the input is looked up only once per
                // group.
                if (!idArray.contains(msgId)) {
                    idArray.add(msgId);
                }
            } else {
                msgId = String.valueOf(id);
                // Group URIs are needed only when the caller gave no messageUri. The containsKey
                // test builds each group's URI once, however many of its messages the list holds.
                if (messageUri == null && !StringUtils.isEmpty(groupId)
                        && (gNoUri == null || !gNoUri.containsKey(groupId))) {
                    queryUri = memberUri(groupId);
                    if (gNoUri == null) {
                        gNoUri = new HashMap<>();
                    }
                    gNoUri.put(groupId, queryUri);
                }

                ArrayList<String> idArray = msgIds.get(groupId);
                if (idArray == null) {
                    idArray = new ArrayList<>();
                    msgIds.put(groupId, idArray);
                }
                if (!idArray.contains(msgId)) {
                    idArray.add(msgId);
                }

                String refId = m.getRefId();
                // refIds are gathered only for regular messages, and the value "system", in any
                // letter case, is never treated as a reference to look up.
                if (refId != null && !"system".equalsIgnoreCase(refId)) {
                    ArrayList<String> refIdArray = refIds.get(groupId);
                    if (refIdArray == null) {
                        refIdArray = new ArrayList<>();
                        refIds.put(groupId, refIdArray);
                    }
                    if (!refIdArray.contains(refId)) {
                        refIdArray.add(refId);
                    }
                }
            }
        }

        // 查询refId
        ArrayList<String> existRefId = null;
        // Second pass, first part: for each group, ChatMessageEntity.queryRefIds reports which
        // collected refIds already have rows. The groups' answers are merged into one flat
        // existRefId list.
        if (!refIds.isEmpty()) {
            for (Map.Entry<String, ArrayList<String>> e : refIds.entrySet()) {
                String groupId = e.getKey();
                ArrayList<String> refIdArray = e.getValue();
                if (messageUri == null) {
                    if (StringUtils.isEmpty(groupId)) {
                        queryUri = BoxContract.Message2.MESSAGE_URI;
                    } else {
                        // When messageUri is null, the first pass put every non-empty group key of
                        // refIds into gNoUri under the same condition, so this lookup finds it.
                        queryUri = gNoUri.get(groupId);
                    }
                }

                ArrayList<String> refIdArray2 = ChatMessageEntity.queryRefIds(context,
                        queryUri, refIdArray.toArray(new String[refIdArray.size()]), userId);
                if (refIdArray2 != null && !refIdArray2.isEmpty()) {
                    if (existRefId == null) {
                        existRefId = new ArrayList<String>();
                    }
                    existRefId.addAll(refIdArray2);
                    refIdArray2.clear();
                }
                // Each group's array is cleared once it has been used; only the merged answer
                // outlives the loop.
                refIdArray.clear();
            }
            refIds.clear();
        }

        ArrayList<String> existMsgId = null;
        // 查询消息
        if (!msgIds.isEmpty()) {
            // The same per-group lookup for message ids. Its merged answer, existMsgId, decides
            // between update and insert for regular messages in the third pass.
            for (Map.Entry<String, ArrayList<String>> e : msgIds.entrySet()) {
                String groupId = e.getKey();
                ArrayList<String> idArray = e.getValue();
                if (messageUri == null) {
                    if (StringUtils.isEmpty(groupId)) {
                        queryUri = BoxContract.Message2.MESSAGE_URI;
                    } else {
                        queryUri = gNoUri.get(groupId);
                    }
                }

                ArrayList<String> idArray2 = ChatMessageEntity.queryMsgIds(context,
                        queryUri, idArray.toArray(new String[idArray.size()]), userId);
                if (idArray2 != null && !idArray2.isEmpty()) {
                    if (existMsgId == null) {
                        existMsgId = new ArrayList<String>();
                    }
                    existMsgId.addAll(idArray2);
                    idArray2.clear();
                }
                idArray.clear();
            }
            msgIds.clear();
        }

        // 查询消息通知
        ArrayList<String> existMsgId2 = null;
        // Notification ids are always looked up per group, whether or not messageUri is set:
        // MESSAGE_URI for the "" group, and the cached notification URI for any other group.
        if (msgIds2 != null && !msgIds2.isEmpty()) {
            for (Map.Entry<String, ArrayList<String>> e : msgIds2.entrySet()) {
                String groupId = e.getKey();
                ArrayList<String> idArray = e.getValue();
                if (StringUtils.isEmpty(groupId)) {
                    queryUri = BoxContract.Message2.MESSAGE_URI;
                } else {
                    queryUri = ntfGNoUri.get(groupId);
                }

                ArrayList<String> idArray2 = ChatMessageEntity.queryMsgIds(context,
                        queryUri, idArray.toArray(new String[idArray.size()]), userId);
                if (idArray2 != null && !idArray2.isEmpty()) {
                    if (existMsgId2 == null) {
                        existMsgId2 = new ArrayList<String>();
                    }
                    existMsgId2.addAll(idArray2);
                    idArray2.clear();
                }
                idArray.clear();
            }
            msgIds2.clear();
        }

        // Third pass: builds one ordered operation list for the whole input. entity,
        // subItemEntity, statusEntity and oneValue are reused from one message to the next, so
        // each step refills or clears them before writing values.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ChatMessageEntity entity = new ChatMessageEntity();
        entity.setUserId(userId);
        // Attachment ids deleted earlier in this call. One list is shared by every saveAttachments
        // call, including those made for replies, so an attachment deleted and later listed again
        // in the same input is inserted rather than updated.
        ArrayList<String> existsAttachmentId = new ArrayList<>();
        ContentValues oneValue = null;
        SecondaryMessageEntity subItemEntity = null;
        MessageStatusEntity statusEntity = null;
        // Second walk over the same list, in input order, so two entries with the same id produce
        // operations in the order they arrived.
        for (Message2 m : messages) {
            if (m == null) {
                continue;
            }
            Long le = m.getId();
            if (le == null) {
                continue;
            }

            String status = m.getStatus();
            // Only "n" is dropped here. "d" entries, left out of the lookups, become delete
            // operations further down.
            if ("n".equals(status)) {
                // 非法数据,直接跳过处理下一个
                continue;
            }

            String msgId = String.valueOf(le);
            Uri uri;
            String groupId = m.getGroupId();
            String type = m.getType();
            boolean isNotify;
            if ("1".equals(type) || "2".equals(type)) {
                // 通知类
                isNotify = true;
            } else {
                isNotify = false;
            }

            // Picks the target table. Notifications go to MESSAGE_URI without a group, or else to
            // the group's notification URI. Regular messages go to messageUri when given, or else
            // to MESSAGE_URI or the group URI. The maps are filled here too, because a group with
            // only "d" entries was never added in the first pass.
            if (isNotify) {
                if (StringUtils.isEmpty(groupId)) {
                    uri = BoxContract.Message2.MESSAGE_URI;
                } else {
                    uri = ntfGNoUri != null ? ntfGNoUri.get(groupId) : null;
                    if (uri == null) {
                        uri = notifyUri(groupId);
                        if (ntfGNoUri == null) {
                            ntfGNoUri = new HashMap<>();
                        }
                        ntfGNoUri.put(groupId, uri);
                    }
                }
            } else {
                if (messageUri != null) {
                    uri = messageUri;
                } else if (StringUtils.isEmpty(groupId)) {
                    uri = BoxContract.Message2.MESSAGE_URI;
                } else {
                    uri = gNoUri != null ? gNoUri.get(groupId) : null;
                    if (uri == null) {
                        uri = memberUri(groupId);
                        if (gNoUri == null) {
                            gNoUri = new HashMap<>();
                        }
                        gNoUri.put(groupId, uri);
                    }
                }
            }

            if ("d".equals(status)) {
                // 删除消息
                String[] args;
                // When visibleAll is false, the literal "d'n" is passed as an extra selection
                // argument. The same args array is reused by every delete this message queues
                // below.
                if (visibleAll) {
                    args = new String[] {msgId, userId};
                } else {
                    args = new String[] {msgId, userId, "d'n"};
                }
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(uri).withSelection("msgId=? AND userId=?", args);
                operations.add(builder.build());

                // visibleURI不同于当前uri时,同时删除
                if (visibleURI != null && !visibleURI.equals(uri)) {
                    ContentProviderOperation.Builder b = ContentProviderOperation
                            .newDelete(visibleURI).withSelection("msgId=? AND userId=?", args);
                    operations.add(b.build());
                }

                // MessageOperations.deleteMessage queues the notification's related deletes.
                // Removing the id from existMsgId2 makes a later entry with the same id an insert:
                // for a list holding 5 deleted and then 5 again, the second entry is inserted
                // after the delete.
                if (isNotify) {
                    // 删除提醒消息
                    MessageOperations.deleteMessage(context, m, operations, userId);

                    if (existMsgId2 != null) {
                        existMsgId2.remove(msgId);
                    }
                    continue;
                } else {
                    // 删除资讯消息
                    if (existMsgId != null) {
                        // Same reason as for notifications: after its delete, a repeated msgId
                        // later in the list must not be treated as an existing row.
                        existMsgId.remove(msgId);
                    }
                    // With deleteAll, child rows of the deleted message are also removed.
                    // Attachments, praises, members and positions are matched by msgId, and
                    // replies by mId. Each uses the caller's URI or the default table.
                    if (deleteAll) {
                        Uri attachU;
                        ContentProviderOperation.Builder b;
                        if (attachUri != null) {
                            attachU = attachUri;
                        } else {
                            attachU = BoxContract.Attachment.ATTACHMENT_URI;
                        }
                        // 删除附件
                        b = ContentProviderOperation.newDelete(attachU)
                                .withSelection("msgId=? AND userId=?", args);
                        operations.add(b.build());

                        // 删除点赞
                        Uri praiseU;
                        if (praiseUri != null) {
                            praiseU = praiseUri;
                        } else {
                            praiseU = BoxContract.MmPr.PR_URI;
                        }
                        b = ContentProviderOperation.newDelete(praiseU)
                                .withSelection("msgId=? AND userId=?", args);
                        operations.add(b.build());

                        // 删除知会人员
                        Uri memberU;
                        if (memberUri != null) {
                            memberU = memberUri;
                        } else {
                            memberU = BoxContract.MmPr.MM_URI;
                        }

                        b = ContentProviderOperation.newDelete(memberU)
                                .withSelection("msgId=? AND userId=?", args);
                        operations.add(b.build());

                        // 删除回复(转发)
                        Uri replyU;
                        if (replyUri != null) {
                            replyU = replyUri;
                        } else {
                            replyU = BoxContract.Record.CONTENT_URI;
                        }

                        // The reply table stores the parent message id in the mId column, not in
                        // msgId.
                        b = ContentProviderOperation.newDelete(replyU)
                                .withSelection("mId=? AND userId=?", args);
                        operations.add(b.build());

                        // 删除位置
                        b = ContentProviderOperation.newDelete(BoxContract.Mp.CONTENT_URI)
                                .withSelection("msgId=? AND userId=?", args);
                        // Positions are always deleted from Mp.CONTENT_URI; no caller URI is used
                        // for this table.
                        operations.add(b.build());
                    }
                    continue;
                }
            }

            boolean isExist;
            if (isNotify) {
                // The lists were merged across all groups, so a msgId found in any group's table
                // counts as existing here.
                isExist = existMsgId2 != null && existMsgId2.contains(msgId);
            } else {
                isExist = existMsgId != null && existMsgId.contains(msgId);
            }

            // A regular message with no row under its msgId may still match a row by refId. A
            // message whose mainDisplay is "0" uses its own id as the refId; any other uses its
            // refId. Example: an existing row with refId "abc" and a current-user message with id
            // 77 and refId "abc" becomes an update of that row.
            if (!isNotify && !isExist) {
                // 在不是知会通知和信息不在表中本地，判断是否refId冲突，在的话就修改
                String refId;
                if (m.getMainDisplay() != null && StringUtils.isEqual(m.getMainDisplay(), "0")) {
                    // 复杂型任务处理
                    refId = String.valueOf(m.getId());
                } else {
                    refId = m.getRefId();
                }
                if (refId != null && existRefId != null && existRefId.contains(refId)) {
                    Long fromUserId = m.getFromUserId();
                    // Only the current user's own messages are merged this way. A refId match from
                    // another sender falls through to the normal insert below.
                    if (fromUserId != null && userId.equals(String.valueOf(fromUserId))) {
                        // Passing false nulls fuId, refId and fcId on the entity, and ls is then
                        // forced to -15 for this merged row.
                        fillMessage(context, m, entity, false);
                        entity.setLs(-15);
                        if (entity.getStatus() == null) {
                            entity.setStatus("1");
                        }

                        if (oneValue == null) {
                            oneValue = new ContentValues();
                        } else {
                            oneValue.clear();
                        }
                        if (!visibleAll) {
                            oneValue.put("d'n", true);
                        }
                        entity.toContentValues(oneValue);
                        // Selected by refId rather than by msgId. The written values carry the
                        // message id that fillMessage set, so the old row takes the new msgId.
                        operations.add(ContentProviderOperation.newUpdate(uri)
                                .withValues(oneValue)
                                .withSelection("refId=? AND userId=?", new String[]{refId, userId})
                                .build());

                        // Recording the msgId makes a later entry with the same id in this list an
                        // update.
                        if (existMsgId == null) {
                            existMsgId = new ArrayList<>();
                        }
                        if (!existMsgId.contains(msgId)) {
                            existMsgId.add(msgId);
                        }

                        // Children of the merged row are replaced: the true flag makes
                        // attachments, times, addresses and position lists first queue a delete of
                        // the rows keyed by a refId, then write the new ones. Replies are passed
                        // without a parent entity and with no prior delete.
                        saveAttachments(context, attachUri, operations, m.getMedias(),
                                refId, entity.getMsgId(), existsAttachmentId, userId, true, oneValue);

                        // 保存时间
                        saveMsgTimes(context, null, operations, m.getTimes(), m,
                                entity, userId, true, oneValue);

                        // 保存回复(转发)
                        saveReferences(context, replyUri, operations, m.getReplys(), userId,
                                oneValue, null, false, visibleAll, attachUri, existsAttachmentId);

                        // 保存点赞
                        saveMsgMembers(m.getPraises(), m, praiseUri, operations, userId,
                                false, visibleAll, true);

                        // 保存知会人员
                        saveMsgMembers(m.getToUsers(), m, memberUri, operations, userId,
                                false, visibleAll, false);

                        // 保存位置
                        saveLocation(context, operations, m, userId, oneValue);

                        // 保存地址和位置列表
                        saveAddresses(context, null, operations, m.getAddressDates(), m,
                                entity, userId, true, oneValue);
                        savePositions(context, null, operations, m.getPositions(), m,
                                entity, userId, true, oneValue);

                        // This message is fully handled, so the update/insert path below is
                        // skipped for it.
                        continue;
                    }
                }
            }

            // Notification messages fill a separate SecondaryMessageEntity. Other messages fill the
            // shared entity, with sender, refId and client id only when the row is new.
            if (isNotify) {
                // Created with the first notification and then reused; its user id is set only
                // once.
                if (subItemEntity == null) {
                    subItemEntity = new SecondaryMessageEntity();
                    subItemEntity.setUserId(userId);
                }
                fillMessageDefaults(context, m, subItemEntity);
            } else {
                // !isExist means sender, refId and client id are written only when the row is new;
                // for an update they are nulled on the entity.
                fillMessage(context, m, entity, !isExist);
            }

            if (oneValue == null) {
                oneValue = new ContentValues();
            } else {
                oneValue.clear();
            }

            if (isExist) {
                if (isNotify) {
                    subItemEntity.toContentValues(oneValue);
                } else {
                    // When modifyInvalid is false, the update writes mTime as -888 instead of the
                    // server's modify time.
                    if (!modifyInvalid) {
                        entity.setMTime(-888L);
                    }

                    if (!visibleAll) {
                        oneValue.put("d'n", true);
                    }

                    entity.toContentValues(oneValue);
                }
                // Updates match on msgId and userId, so each user's copy of a message is a
                // separate row.
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(oneValue)
                        .withSelection("msgId=? AND userId=?", new String[] {msgId, userId})
                        .build());
                // visibleURI不同于当前uri时,同时更新
                if (visibleURI != null && !visibleURI.equals(uri)) {
                    ContentProviderOperation.Builder b = ContentProviderOperation
                            .newUpdate(visibleURI).withValues(oneValue)
                            .withSelection("msgId=? AND userId=?", new String[] {msgId, userId});
                    operations.add(b.build());
                }
            } else {
                // New rows get status "1" when the message has none. Notifications get ls -10;
                // regular messages get -15 when sent by the current user and -10 otherwise.
                if (isNotify) {
                    if (subItemEntity.getStatus() == null) {
                        subItemEntity.setStatus("1");
                    }
                    subItemEntity.setLs(-10);
                    subItemEntity.toContentValues(oneValue);
                } else {
                    if (entity.getStatus() == null) {
                        entity.setStatus("1");
                    }
                    Long fromUserId = m.getFromUserId();
                    if (fromUserId != null && userId.equals(String.valueOf(fromUserId))) {
                        entity.setLs(-15);
                    } else {
                        entity.setLs(-10);
                    }

                    if (!visibleAll) {
                        oneValue.put("d'n", true);
                    }

                    entity.toContentValues(oneValue);
                }
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(oneValue)
                        .build());

                // Marks the id as present so a duplicate later in the list updates, then lets
                // MessageOperations.insertMessage queue the notification's related rows, using the
                // reused MessageStatusEntity and the same oneValue.
                if (isNotify) {
                    if (existMsgId2 == null) {
                        existMsgId2 = new ArrayList<String>();
                    }
                    if (!existMsgId2.contains(msgId)) {
                        existMsgId2.add(msgId);
                    }
                    // 操作提醒任务对象
                    if (statusEntity == null) {
                        statusEntity = new MessageStatusEntity();
                    }
                    MessageOperations.insertMessage(context, m, statusEntity,
                            operations, userId, oneValue);
                } else {
                    // Recorded so a repeated msgId later in the input is written as an update of
                    // the row just queued.
                    if (existMsgId == null) {
                        existMsgId = new ArrayList<String>();
                    }
                    if (!existMsgId.contains(msgId)) {
                        existMsgId.add(msgId);
                    }
                }
            }

            // Child data is saved only for regular messages, after fillMessage, so
            // entity.getMsgId() holds this message's id. Attachments, praises, members, times,
            // addresses and positions are written without a prior delete. Replies are first
            // deleted by parent msgId only when allNotMainDisplay is true.
            if (!isNotify) {
                saveAttachments(context, attachUri, operations, m.getMedias(),
                        m.getRefId(), entity.getMsgId(), existsAttachmentId, userId, false, oneValue);

                // 保存点赞
                saveMsgMembers(m.getPraises(), m, praiseUri, operations, userId,
                        false, visibleAll, true);

                // 保存知会人员
                saveMsgMembers(m.getToUsers(), m, memberUri, operations, userId,
                        false, visibleAll, false);

                // 保存回复(转发)
                saveReferences(context, replyUri, operations, m.getReplys(), userId,
                        oneValue, entity, allNotMainDisplay, visibleAll, attachUri, existsAttachmentId);

                // 保存位置
                saveLocation(context, operations, m, userId, oneValue);

                // 保存时间
                saveMsgTimes(context, null, operations, m.getTimes(), m, entity, userId,
                        false, oneValue);

                // 保存地址和位置列表
                saveAddresses(context, null, operations, m.getAddressDates(), m,
                        entity, userId, false, oneValue);
                savePositions(context, null, operations, m.getPositions(), m,
                        entity, userId, false, oneValue);
            }
        }

        existsAttachmentId.isEmpty();

        // If everything was filtered out, for example a list of only "n" entries, no batch is sent
        // and the call reports success.
        if (operations.isEmpty()) {
            return new Result(true);
        }

        // The no-arg constructor leaves success false; it is set from successful at the end.
        Result result = new Result();
        // Becomes false only when applyBatch throws; a warning about the result array leaves it
        // true.
        boolean successful = true;
        try {
            long applyStart = SystemClock.uptimeMillis();
            // All queued writes for the whole list go to the "cn.soldalix.vbox" provider in one
            // applyBatch. A short or unsuccessful result array is only logged; success stays true.
            // Only a thrown exception makes the returned Result report failure.
            ContentProviderResult[] results = getContext().getContentResolver()
                    .applyBatch("cn.soldalix.vbox", operations);
            if (results == null || results.length != operations.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                AppLogger.logWarning(TAG, "saveMessages failed.");
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "saveMessages error", e);
            successful = false;
        } finally {
            // Cleared in finally, so the lists are emptied whether or not the batch threw.
            operations.clear();

            if (existRefId != null) {
                existRefId.clear();
            }
            if (existMsgId != null) {
                existMsgId.clear();
            }
            if (existMsgId2 != null) {
                existMsgId2.clear();
            }
        }

        if (gNoUri != null) {
            gNoUri.clear();
        }
        if (ntfGNoUri != null) {
            ntfGNoUri.clear();
        }

        result.setSuccess(successful);

        return result;
    }

    /**
     * 保存消息的点赞或知会人员
     *
     * @param members 成员列表
     * @param msg     所属消息,为null时使用成员自身的msgId
     * @param uri     保存成员的URI
     * @param userId  用户id
     * @param apply   为false时,此函数只加入数据到operations集合,否则执行批量操作
     * @param allNotMainDisplay 为false时附带d'n标记
     * @param delete  插入当前用户时是否删除mId为-1的占位记录
     * @return 执行结果
     */
    private boolean saveMsgMembers(List<Praise> members, Message2 msg, Uri uri, ArrayList<ContentProviderOperation> operations,
                                   String userId, boolean apply, boolean allNotMainDisplay, boolean delete) {
        // When userId is empty or the member list is null or empty, nothing is queued and the
        // method reports success.
        if (StringUtils.isEmpty(userId) || members == null || members.isEmpty()) {
            return true;
        }

        // Without a URI, members are written to the member table MmPr.MM_URI.
        if (uri == null) {
            uri = BoxContract.MmPr.MM_URI;
        }

        Context context = getContext();
        ArrayList<String> array = new ArrayList<>();
        // First pass: gathers distinct ids of non-deleted members for one MemberEntity.queryMIds
        // lookup of existing rows.
        for (Praise m : members) {
            if (m == null) {
                continue;
            }
            Long id = m.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null) {
                continue;
            }

            // 删除的数据不需要查询
            if ("d".equals(m.getStatus())) {
                continue;
            }

            String mId = String.valueOf(id);
            if (!array.contains(mId)) {
                array.add(mId);
            }
        }

        ContentValues oneValue = null;
        // 1.查询数据
        ArrayList<String> existsId = null;
        if (!array.isEmpty()) {
            existsId = MemberEntity.queryMIds(context, uri,
                    array.toArray(new String[array.size()]), userId);
        }

        // 2.处理数据,加入operations集合
        for (Praise p : members) {
            if (p == null) {
                continue;
            }
            Long id = p.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null) {
                continue;
            }

            // The message id used in selections comes from msg when it is given, and otherwise
            // from the member's own msgId.
            String msgId;
            if (msg != null) {
                msgId = String.valueOf(msg.getId());
            } else {
                msgId = String.valueOf(p.getMsgId());
            }
            String mId = String.valueOf(id);
            // A deleted member is removed by msgId, mId and userId. Dropping it from existsId lets
            // a later entry with the same mId in this list be inserted again.
            if ("d".equals(p.getStatus())) {
                String[] selectionArg;
                if (allNotMainDisplay) {
                    selectionArg = new String[] {msgId, mId, userId};
                } else {
                    selectionArg = new String[] {msgId, mId, userId, "d'n"};
                }

                ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(uri)
                        .withSelection("msgId=? AND mId=? AND userId=?", selectionArg);
                operations.add(b.build());

                if (existsId != null) {
                    existsId.remove(mId);
                }
                continue;
            }

            boolean isExist = existsId != null && existsId.contains(mId);
            // A fresh MemberEntity for each member, so no field carries over from the previous
            // member.
            MemberEntity memberEntity = new MemberEntity();
            memberEntity.setUserId(userId);
            this.fillMsgMember(context, memberEntity, p);

            if (oneValue == null) {
                oneValue = new ContentValues();
            } else {
                oneValue.clear();
            }

            // When allNotMainDisplay is false, the written values also contain the "d'n" column
            // set to true.
            if (!allNotMainDisplay) {
                oneValue.put("d'n", true);
            }

            if (isExist) {
                memberEntity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(oneValue)
                        .withSelection("msgId=? AND mId=? AND userId=?",
                            new String[] {msgId, mId, userId}).build());
            } else {
                memberEntity.toContentValues(oneValue);
                // When delete is true and the member is the current user (muId equals userId),
                // rows with mId "-1" for the member's msgId are deleted right before the insert.
                // Both are queued, so the delete runs first in the batch.
                if (delete) {
                    if (userId.equals(memberEntity.getMuId())) {
                        operations.add(ContentProviderOperation.newDelete(uri)
                                .withSelection("mId=? AND msgId=? AND userId=?",
                                        new String[] {"-1", memberEntity.getMsgId(), userId}).build());
                    }
                }
                operations.add(ContentProviderOperation.newInsert(uri).withValues(oneValue).build());
                // Inserted ids are recorded so a duplicate mId later in the list becomes an
                // update.
                if (existsId == null) {
                    existsId = new ArrayList<>();
                }
                if (!existsId.contains(mId)) {
                    existsId.add(mId);
                }
            }
        }

        if (existsId != null) {
            existsId.clear();
        }

        array.clear();
        // With apply false the caller applies the operations; saveMessages always passes false and
        // sends them in its own batch.
        if (!apply) {
            return true;
        }

        // With apply true the whole shared list is applied, including anything queued before this
        // call. Only an exception returns false; a short or unsuccessful result array only logs a
        // warning.
        try {
            ContentProviderResult[] results = getContext().getContentResolver()
                    .applyBatch("cn.soldalix.vbox", operations);
            if (results == null || results.length != operations.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                AppLogger.logWarning(TAG, "saveMsgMember failed.");
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "saveMsgMember error", e);
            return false;
        } finally {
            operations.clear();
        }

        return true;
    }

    /**
     * 保存回复消息和转发信息
     *
     * @param references 回复列表
     * @param userId     用户id
     * @param uri        保存回复消息的URI
     * @param oneValue   复用的ContentValues
     * @param modifyInvalid 是否先删除该消息已有的回复
     */
    private static void saveReferences(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                                       List<GroupMessage> references, String userId,
                                       ContentValues oneValue, ChatMessageEntity msgEntity,
                                       boolean modifyInvalid, boolean visibleAll, Uri attachUri, ArrayList<String> existsAttachmentId) {
        // Replies default to Record.CONTENT_URI, and their attachments to ATTACHMENT_URI.
        if (uri == null) {
            uri = BoxContract.Record.CONTENT_URI;
        }

        if (attachUri == null) {
            attachUri = BoxContract.Attachment.ATTACHMENT_URI;
        }

        // 第一步,删除数据
        if (modifyInvalid) {
            // With modifyInvalid true, every reply whose mId is the parent's msgId is deleted
            // first, so msgEntity must not be null then. No existence lookup follows, and every
            // non-deleted reply is inserted.
            String msgId = msgEntity.getMsgId();
            String[] selectionArgs;
            if (visibleAll) {
                selectionArgs = new String[]{msgId, userId};
            } else {
                selectionArgs = new String[]{msgId, userId, "d'n"};
            }

            ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(uri)
                    .withSelection("mId=? AND userId=?", selectionArgs);
            operations.add(b.build());
        }

        if (references == null || references.isEmpty()) {
            return;
        }

        ArrayList<String> rIds;
        ArrayList<String> mIds;

        // Otherwise two lookups run: one finds which reply ids (rId) already exist, the other
        // which refIds already have reply rows. Null-id and deleted replies are left out, as is
        // the refId "system" in any letter case.
        if (!modifyInvalid) {
            // 如果不是删除操作,查询数据
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> refIds = new ArrayList<>();
            for (GroupMessage r : references) {
                if (r == null) {
                    continue;
                }
                Long id = r.getId();
                // 非法数据,直接跳过处理下一个
                if (id == null) {
                    continue;
                }

                // 删除的数据不需要查询
                String status = r.getStatus();
                if ("d".equals(status)) {
                    continue;
                }

                String batchId = String.valueOf(id);
                if (!ids.contains(batchId)) {
                    ids.add(batchId);
                }

                batchId = r.getRefId();
                if (batchId != null && !"system".equalsIgnoreCase(batchId) && !refIds.contains(batchId)) {
                    refIds.add(batchId);
                }
            }

            if (!ids.isEmpty()) {
                rIds = ReplyEntity.queryRIds(context, uri,
                        ids.toArray(new String[ids.size()]), userId);
                ids.clear();
            } else {
                rIds = null;
            }

            if (!refIds.isEmpty()) {
                mIds = ReplyEntity.queryRefIds(context, uri,
                        refIds.toArray(new String[refIds.size()]), userId);
                refIds.clear();
            } else {
                mIds = null;
            }
        } else {
            rIds = null;
            mIds = null;
        }

        ReplyEntity replyEntity = new ReplyEntity();
        replyEntity.setUserId(userId);

        for (GroupMessage r : references) {
            if (r == null) {
                continue;
            }
            Long id = r.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null) {
                continue;
            }
            String rId = String.valueOf(id);
            String status = r.getStatus();
            // A deleted reply removes its own row by rId and its attachments, whose msgId column
            // holds the reply id.
            if ("d".equals(status)) {
                String[] selectionArgs;
                if (visibleAll) {
                    selectionArgs = new String[]{rId, userId};
                } else {
                    selectionArgs = new String[]{rId, userId, "d'n"};
                }
                ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(uri)
                        .withSelection("rId=? AND userId=?", selectionArgs);
                operations.add(b.build());

                b = ContentProviderOperation.newDelete(attachUri)
                        .withSelection("msgId=? AND userId=?", new String[]{rId, userId});
                operations.add(b.build());

                if (rIds != null && rIds.contains(rId)) {
                    rIds.add(rId);
                }
                continue;
            }

            boolean isExist = false;
            // Same refId merge as in saveMessages: a reply with no row under its rId, whose refId
            // has a row and whose sender is the current user, updates that row by refId. Its
            // attachments are then replaced, keyed by that refId.
            if (!modifyInvalid) {
                isExist = rIds != null && rIds.contains(rId);
                if (!isExist) {
                    // 判断refId是否已存在
                    String refId = r.getRefId();
                    if (refId != null && mIds != null && mIds.contains(refId)) {
                        Long fromUserId = r.getFromUserId();
                        if (fromUserId != null && userId.equals(String.valueOf(fromUserId))) {
                            fillReference(context, r, replyEntity, false);
                            replyEntity.setLs(-15);
                            if (replyEntity.getStatus() == null) {
                                replyEntity.setStatus("1");
                            }

                            if (oneValue == null) {
                                oneValue = new ContentValues();
                            } else {
                                oneValue.clear();
                            }
                            if (!visibleAll) {
                                oneValue.put("d'n", true);
                            }
                            replyEntity.toContentValues(oneValue);
                            operations.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(oneValue)
                                    .withSelection("refId=? AND userId=?", new String[]{refId, userId})
                                    .build());

                            saveAttachments(context, attachUri, operations, r.getMedias(), refId,
                                    replyEntity.getRId(), existsAttachmentId, userId, true, oneValue);

                            if (rIds == null) {
                                rIds = new ArrayList<>();
                            }
                            if (!rIds.contains(rId)) {
                                rIds.add(rId);
                            }
                            continue;
                        }
                    }
                }

            }

            // !isExist writes sender, refId and client id only for new rows; updates null them on
            // the entity.
            fillReference(context, r, replyEntity, !isExist);
            if (oneValue == null) {
                oneValue = new ContentValues();
            } else {
                oneValue.clear();
            }

            if (!visibleAll) {
                oneValue.put("d'n", true);
            }

            if (isExist) {
                // 这里需要手动设置更新操作下rid的值为null,
                // 因为fillReference的时候,会把rid的值填充回来
                replyEntity.setRId(null);
                replyEntity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(oneValue)
                        .withSelection("rId=? AND userId=?", new String[]{rId, userId})
                        .build());
            } else {
                // New replies get status "1" when missing, and ls -15 for the current user's own
                // reply or -11 for anyone else's.
                if (replyEntity.getStatus() == null) {
                    replyEntity.setStatus("1");
                }
                Long fromUserId = r.getFromUserId();
                if (fromUserId != null && userId.equals(String.valueOf(fromUserId))) {
                    replyEntity.setLs(-15);
                } else {
                    replyEntity.setLs(-11);
                }

                replyEntity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(oneValue)
                        .build());
                // Recorded so a repeated reply id later in the list becomes an update rather than
                // a second insert.
                if (rIds == null) {
                    rIds = new ArrayList<>();
                }
                if (!rIds.contains(rId)) {
                    rIds.add(rId);
                }
            }

            // 保存附件
            saveAttachments(context, attachUri, operations, r.getMedias(), r.getRefId(),
                    replyEntity.getRId(), existsAttachmentId, userId, false, oneValue);
        }

        if (rIds != null) {
            rIds.clear();
        }

        if (mIds != null) {
            mIds.clear();
        }

    }

    /**
     * 保存地址
     *
     * @param uri           保存地址的URI
     * @param operations    operation集合
     * @param userId        用户id
     * @param modifyInvalid 是否先删除该消息已有的地址
     * @param oneValue      复用的ContentValues
     */
    private void saveAddresses(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                               List<AddressMessage> addressDates, Message2 m2,
                               ChatMessageEntity msgEntity, String userId,
                               boolean modifyInvalid, ContentValues oneValue) {
        // Addresses default to Ad.CONTENT_URI.
        if (uri == null) {
            uri = BoxContract.Ad.CONTENT_URI;
        }

        // With modifyInvalid true, every address whose mId equals the message's refId is deleted
        // first, so the list below replaces them.
        if (modifyInvalid) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri)
                    .withSelection("mId=? AND userId=?", new String[] {m2.getRefId(), userId});
            operations.add(builder.build());
        }

        if (addressDates == null || addressDates.isEmpty()) {
            return;
        }

        ArrayList<String> ids = new ArrayList<>();

        // Gathers distinct ids of non-deleted addresses for one ReceiptEntity.queryByRId lookup of
        // existing rows.
        for (AddressMessage ad: addressDates) {
            if (ad == null) {
                continue;
            }

            Long id = ad.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null || "d".equals(ad.getStatus())) {
                continue;
            }

            String batchId = String.valueOf(id);
            if (!ids.contains(batchId)) {
                ids.add(batchId);
            }
        }

        ArrayList<String> rIds = null;
        if (!ids.isEmpty()) {
            rIds = ReceiptEntity.queryByRId(context, uri,
                    ids.toArray(new String[ids.size()]), userId);
            ids.clear();
        }

        // One ReceiptEntity is reused; setMId and fillAddress overwrite its fields for each
        // address.
        ReceiptEntity entity = new ReceiptEntity();
        entity.setUserId(userId);

        for (AddressMessage ad: addressDates) {
            if (ad == null) {
                continue;
            }

            Long id = ad.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null) {
                continue;
            }

            String rId = String.valueOf(id);

            String status = ad.getStatus();
            // Deleted addresses are removed by rId alone; no msgId is needed.
            if ("d".equals(status)) {
                ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(uri)
                        .withSelection("rId=? AND userId=?", new String[]{rId, userId});
                operations.add(b.build());
                continue;
            }

            String msgId;
            // The parent msgId comes from the entity when one is passed, as saveMessages always
            // does, and otherwise from the address itself. An address with neither is skipped and
            // logged.
            if (msgEntity != null) {
                msgId = msgEntity.getMsgId();
            } else {
                Long msgId2 = ad.getMsgId();
                if (msgId2 == null) {
                    AppLogger.logWarning(TAG, "saveAddressDate[id: " + rId + "] but empty msgId");
                    continue;
                }
                msgId = String.valueOf(msgId2);
            }
            entity.setMId(msgId);

            boolean isExist = rIds != null && rIds.contains(rId);

            fillAddress(context, entity, ad);
            if (oneValue == null) {
                oneValue = new ContentValues();
            } else {
                oneValue.clear();
            }

            if (isExist) {
                entity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(oneValue)
                        .withSelection("rId=? AND userId=?", new String[]{rId, userId})
                        .build());
            } else {
                if (entity.getStatus() == null) {
                    entity.setStatus("1");
                }

                entity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(oneValue)
                        .build());

                // Added so a duplicate id later in the list becomes an update instead of a second
                // insert.
                if (rIds == null) {
                    rIds = new ArrayList<>();
                }
                if (!rIds.contains(rId)) {
                    rIds.add(rId);
                }
            }
        }

        if (rIds != null) {
            rIds.clear();
        }

    }

    /**
     * 保存位置列表
     *
     * @param uri           保存位置的URI
     * @param operations    operation集合
     * @param userId        用户id
     * @param modifyInvalid 是否先删除该消息已有的位置
     * @param oneValue      复用的ContentValues
     */
    private void savePositions(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                               List<Location> locationDates, Message2 m2,
                               ChatMessageEntity msgEntity, String userId,
                               boolean modifyInvalid, ContentValues oneValue) {
        // Position lists default to Mp.CONTENT_URI, the table that saveLocation also writes.
        if (uri == null) {
            uri = BoxContract.Mp.CONTENT_URI;
        }

        // With modifyInvalid true, rows whose msgId column equals the message's refId are deleted
        // before the new ones are written.
        if (modifyInvalid) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri)
                    .withSelection("msgId=? AND userId=?",
                            new String[] {m2.getRefId(), userId});
            operations.add(builder.build());
        }

        if (locationDates == null || locationDates.isEmpty()) {
            return;
        }

        ArrayList<String> ids = new ArrayList<>();

        for (Location position: locationDates) {
            if (position == null) {
                continue;
            }

            Long id = position.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null || "d".equals(position.getStatus())) {
                continue;
            }

            String batchId = String.valueOf(id);
            if (!ids.contains(batchId)) {
                ids.add(batchId);
            }
        }

        // Ids that already have rows; it grows as inserts are queued, so duplicates later in the
        // list become updates.
        ArrayList<String> pIds = null;
        if (!ids.isEmpty()) {
            pIds = LocationEntity.queryPIds(context, uri,
                    ids.toArray(new String[ids.size()]), userId);
            ids.clear();
        }

        LocationEntity entity = new LocationEntity();
        entity.setUserId(userId);

        for (Location position: locationDates) {
            if (position == null) {
                continue;
            }

            Long id = position.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null) {
                continue;
            }

            String rId = String.valueOf(id);

            String status = position.getStatus();
            if ("d".equals(status)) {
                ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(uri)
                        .withSelection("pId=? AND userId=?", new String[]{rId, userId});
                operations.add(b.build());
                continue;
            }

            // The parent msgId is taken from the entity when one is given, otherwise from the
            // position itself; a position without one is skipped and logged.
            String msgId;
            if (msgEntity != null) {
                msgId = msgEntity.getMsgId();
            } else {
                msgId = position.getMsgId();
                if (msgId == null) {
                    AppLogger.logWarning(TAG, "savePosition[id: " + rId + "] but empty msgId");
                    continue;
                }
            }
            // fillPosition runs next and sets msgId again from the position's own value, so that
            // is the msgId that gets written.
            entity.setMsgId(msgId);

            boolean isExist = pIds != null && pIds.contains(rId);

            fillPosition(context, entity, position);
            if (oneValue == null) {
                oneValue = new ContentValues();
            } else {
                oneValue.clear();
            }

            if (isExist) {
                entity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(oneValue)
                        .withSelection("pId=? AND userId=?", new String[]{rId, userId})
                        .build());
            } else {
                if (entity.getStatus() == null) {
                    entity.setStatus("1");
                }

                entity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(oneValue)
                        .build());

                if (pIds == null) {
                    pIds = new ArrayList<>();
                }
                if (!pIds.contains(rId)) {
                    pIds.add(rId);
                }
            }
        }


        if (pIds != null) {
            pIds.clear();
        }

    }

    /**
     * 保存消息自带的位置,已存在时按msgId或pId更新
     */
    private void saveLocation(Context context, ArrayList<ContentProviderOperation> operations,
                              Message2 m, String userId, ContentValues oneValue) {
        // Handles the one position attached to the message, separate from the position list.
        // Unlike the other helpers, it queries the database directly for each message, so rows
        // queued earlier in the same batch are not seen.
        Location location = m.getPosition();
        if (location == null) {
            return;
        }
        String status = location.getStatus();
        String pId = String.valueOf(location.getId());
        ContentProviderOperation.Builder builder;
        if ("d".equals(status)) {
            builder = ContentProviderOperation.newDelete(BoxContract.Mp.CONTENT_URI)
                    .withSelection("pId=? AND userId=?", new String[]{pId, userId});
        } else {
            String refId = m.getRefId();
            LocationEntity entity = new LocationEntity();
            entity.setUserId(userId);
            fillPosition(context, entity, location);
            // oneValue must not be null here; saveMessages always creates it before calling this
            // method.
            oneValue.clear();
            entity.toContentValues(oneValue);
            // An existing row is searched first by msgId equal to the message's refId, then by
            // pId. A match is updated with the selection that found it; with no match, a new row
            // is inserted.
            if (!StringUtils.isEmpty(refId) && LocationEntity.queryByMsgId(context, userId, refId) != null) {
                builder = ContentProviderOperation.newUpdate(BoxContract.Mp.CONTENT_URI).withValues(oneValue)
                        .withSelection("msgId=? AND userId=?", new String[]{refId, userId});
            } else if (!StringUtils.isEmpty(pId) && LocationEntity.queryByPId(context, userId, pId) != null) {
                builder = ContentProviderOperation.newUpdate(BoxContract.Mp.CONTENT_URI).withValues(oneValue)
                        .withSelection("pId=? AND userId=?", new String[]{pId, userId});
            } else {
                builder = ContentProviderOperation.newInsert(BoxContract.Mp.CONTENT_URI).withValues(oneValue);
            }
        }
        operations.add(builder.build());
    }

    /**
     * 保存附件
     *
     * @param attachments       附件列表
     * @param id                删除及查询已下载附件时使用的msgId
     * @param msgId             附件没有msgId时使用的消息id
     * @param existsAttachmentId 已删除的附件id
     * @param userId            用户id
     * @param oneValue          复用的ContentValues
     */
    private static void saveAttachments(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                                        List<Media> attachments, String id, String msgId,
                                        ArrayList<String> existsAttachmentId,
                                        String userId, boolean modifyInvalid, ContentValues oneValue) {
        // Attachments default to ATTACHMENT_URI.
        if (uri == null) {
            uri = BoxContract.Attachment.ATTACHMENT_URI;
        }

        // modifyInvalid queues deletion of every attachment whose msgId is id. Those rows are
        // still in the table at this point, because the batch runs later.
        if (modifyInvalid) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri)
                    .withSelection("msgId=? AND userId=?", new String[] {id, userId});
            operations.add(builder.build());
        }


        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        // 查询原先已经下载下来的lUri,重新插入时复用
        HashMap<String, String> rLUriMapper = null;
        // Before those rows go, the local file path (lUri) of rows with no aId but with both URIs
        // is read and keyed by remote URI. Re-inserted attachments with the same fileId then keep
        // the file that was already downloaded.
        if (modifyInvalid) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{"lUri", "rUri"},
                        "msgId=? AND userId=? AND aId IS NULL AND lUri IS NOT NULL AND rUri IS NOT NULL",
                        new String[]{id, userId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    rLUriMapper = new HashMap<>();
                    while (cursor.moveToNext()) {
                        String lUri = cursor.getString(0);
                        String rUri = cursor.getString(1);
                        rLUriMapper.put(rUri, lUri);
                    }
                }
            } finally {
                EntityBase.closeCursor(cursor);
            }
        }

        ArrayList<String> rIds = new ArrayList<>();
        // Gathers distinct ids of non-deleted attachments for one AttachmentEntity.queryAIds
        // lookup.
        for (Media a : attachments) {
            if (a == null) {
                continue;
            }

            Long id2 = a.getId();
            // 非法数据,直接跳过处理下一个
            if (id2 == null) {
                continue;
            }

            // 删除的数据不需要查询
            String status = a.getStatus();
            if ("d".equals(status)) {
                continue;
            }

            String batchId = String.valueOf(id2);
            if (!rIds.contains(batchId)) {
                rIds.add(batchId);
            }
        }
        ArrayList<String> existsId = null;
        if (!rIds.isEmpty()) {
            existsId = AttachmentEntity.queryAIds(context, uri,
                    rIds.toArray(new String[rIds.size()]), userId);
            rIds.clear();
        }

        AttachmentEntity attEntity = new AttachmentEntity();
        attEntity.setUserId(userId);
        for (Media a : attachments) {
            if (a == null) {
                continue;
            }

            Long id3 = a.getId();
            if (id3 == null) {
                // 非法数据,直接跳过处理下一个
                continue;
            }

            String aId = String.valueOf(id3);
            String status = a.getStatus();
            // A deleted attachment is removed by aId and remembered in the shared
            // existsAttachmentId list.
            if ("d".equals(status)) {
                ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(uri)
                        .withSelection("aId=? AND userId=?", new String[] {aId, userId});
                operations.add(b.build());
                if (!existsAttachmentId.contains(aId)) {
                    existsAttachmentId.add(aId);
                }
                continue;
            }

            // The attachment's own msgId comes first and the msgId argument is the fallback; an
            // attachment with neither is skipped with a warning.
            if (a.getMsgId() != null) {
                attEntity.setMsgId(String.valueOf(a.getMsgId()));
            } else {
                if (msgId == null) {
                    AppLogger.logWarning(TAG, "saveAttachments[id: " + aId + "] but empty msgId");
                    continue;
                }
                attEntity.setMsgId(msgId);
            }

            // An id counts as existing only if it has a row and was not deleted earlier in this
            // call. Example: aId 9 deleted under one message and listed again under another is
            // inserted, not updated.
            boolean isExists = existsId != null && existsId.contains(aId)
                    && !existsAttachmentId.contains(aId);

            fillAttachment(context, a, attEntity);
            // reuse uri
            if (rLUriMapper != null && rLUriMapper.containsKey(a.getFileId())) {
                attEntity.setLUri(rLUriMapper.get(a.getFileId()));
            }

            if (oneValue == null) {
                oneValue = new ContentValues();
            } else {
                oneValue.clear();
            }

            if (isExists) {
                // 这里需要手动设置更新操作下aid的值为null,
                // 因为fillAttachment的时候,会把aid的值填充回来
                attEntity.setAId(null);
                attEntity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(oneValue)
                        .withSelection("aId=? AND userId=?", new String[] {aId, userId})
                        .build());
            } else {
                // New attachments get status "1" when the server sent none.
                if (attEntity.getStatus() == null) {
                    attEntity.setStatus("1");
                }

                attEntity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(oneValue)
                        .build());
                if (existsId == null) {
                    existsId = new ArrayList<>();
                }
                if (!existsId.contains(aId)) {
                    existsId.add(aId);
                }
            }

            // Once written again, the id leaves the deleted list. Because an insert also added it
            // to existsId, a further occurrence becomes an update.
            if (existsAttachmentId != null) {
                existsAttachmentId.remove(aId);
            }
        }


        if (rLUriMapper != null) {
            rLUriMapper.clear();
        }

        if (existsId != null) {
            existsId.clear();
        }
    }

    /**
     * Saves a message's time items in Mti.CONTENT_URI keyed by timeId. With modifyInvalid true, it
     * first deletes rows whose msgId is the message's refId. It then runs one lookup of existing
     * ids and queues a delete for "d", an update for known ids and an insert for new ones.
     */
    private void saveMsgTimes(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                              List<TimeItem> timeList, Message2 m2, ChatMessageEntity msgEntity,
                              String userId, boolean modifyInvalid, ContentValues oneValue) {
        if (uri == null) {
            uri = BoxContract.Mti.CONTENT_URI;
        }
        if (modifyInvalid) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri)
                    .withSelection("msgId=? AND userId=?", new String[] {m2.getRefId(), userId});
            operations.add(builder.build());
        }

        if (timeList == null || timeList.isEmpty()) {
            return;
        }

        ArrayList<String> ids = new ArrayList<>();

        for (TimeItem time: timeList) {
            if (time == null) {
                continue;
            }

            Long id = time.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null || "d".equals(time.getStatus())) {
                continue;
            }

            String batchId = String.valueOf(id);
            if (!ids.contains(batchId)) {
                ids.add(batchId);
            }
        }

        ArrayList<String> rIds = null;
        if (!ids.isEmpty()) {
            rIds = TimeEntity.queryByTimeId(context, uri,
                    ids.toArray(new String[ids.size()]), userId);
            ids.clear();
        }

        TimeEntity entity = new TimeEntity();
        entity.setUserId(userId);

        for (TimeItem time: timeList) {
            if (time == null) {
                continue;
            }

            Long id = time.getId();
            // 非法数据,直接跳过处理下一个
            if (id == null) {
                continue;
            }

            String rId = String.valueOf(id);

            String status = time.getStatus();
            if ("d".equals(status)) {
                ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(uri)
                        .withSelection("timeId=? AND userId=?", new String[]{rId, userId});
                operations.add(b.build());
                continue;
            }

            String msgId;
            // The parent msgId comes from the entity when one is given, otherwise from the time
            // item; an item without one is skipped and logged.
            if (msgEntity != null) {
                msgId = msgEntity.getMsgId();
            } else {
                Long msgId2 = time.getMsgId();
                if (msgId2 == null) {
                    AppLogger.logWarning(TAG, "saveMsgTimes[id: " + rId + "] but empty msgId");
                    continue;
                }
                msgId = String.valueOf(msgId2);
            }
            entity.setMsgId(msgId);

            boolean isExist = rIds != null && rIds.contains(rId);

            // fillTime overwrites every field of the reused TimeEntity except msgId and userId,
            // which were set above.
            fillTime(context, entity, time);
            if (oneValue == null) {
                oneValue = new ContentValues();
            } else {
                oneValue.clear();
            }

            if (isExist) {
                entity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(oneValue)
                        .withSelection("timeId=? AND userId=?", new String[]{rId, userId})
                        .build());
            } else {
                if (entity.getStatus() == null) {
                    entity.setStatus("1");
                }

                entity.toContentValues(oneValue);
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(oneValue)
                        .build());

                if (rIds == null) {
                    rIds = new ArrayList<>();
                }
                if (!rIds.contains(rId)) {
                    rIds.add(rId);
                }
            }
        }


        if (rIds != null) {
            rIds.clear();
        }

    }

    /**
     * 把通知类的Message2填充到SecondaryMessageEntity.
     *
     * @param m          消息
     * @param subItemEntity Entity对象
     */
    private void fillMessageDefaults(Context context, Message2 m, SecondaryMessageEntity subItemEntity) {
        // Always passes fillCreateTime true, so notifications write sender, refId and client id
        // whether the row is inserted or updated.
        fillMessage(context, m, subItemEntity, true);
    }

    /**
     * 把Message2填充到ChatMessageEntity
     * @param m2 内容
     * @param subItemEntity 数据库bean
     * @param fillCreateTime 是否填充发送者id、refId和客户端id,否则置为null
     */
    private void fillMessage(Context context, Message2 m2, ChatMessageEntity subItemEntity, boolean fillCreateTime) {
        // Copies the message onto the entity. Callers reuse one entity, so each field is set on
        // every call, with -888, or -1 for readed and isTop, when the source is null. The score is
        // set only when present and is otherwise left as it was.
        subItemEntity.setMsgId(String.valueOf(m2.getId()));
        subItemEntity.setGNo(m2.getGroupId());
        // true writes sender id, refId and client id from the message; false sets all three to
        // null.
        if (fillCreateTime) {
            Long fromUserId = m2.getFromUserId();
            if (fromUserId != null) {
                subItemEntity.setFuId(String.valueOf(fromUserId));
            } else {
                subItemEntity.setFuId(null);
            }
            subItemEntity.setRefId(m2.getRefId());
            subItemEntity.setFcId(m2.getFromClientId());
        } else {
            subItemEntity.setFuId(null);
            subItemEntity.setRefId(null);
            subItemEntity.setFcId(null);
        }
        subItemEntity.setType(m2.getType());
        subItemEntity.setFun(m2.getFromUserName());
        subItemEntity.setFua(m2.getFromUserAvatar());

        // originalContent is preferred; content is used only when originalContent is null.
        String content = m2.getOriginalContent();
        if (content == null) {
            // 内容
            content = m2.getContent();
        }
        subItemEntity.setContent(content);

        subItemEntity.setTitle(m2.getTitle()); // 标题
        subItemEntity.setIsP(m2.getIsPrivate()); // 是否机密
        // ls starts at -888. saveMessages replaces it with -10 or -15 for inserts and refId
        // merges, so updates of existing rows write -888.
        subItemEntity.setLs(-888); // 本地状态
        String cTime = m2.getCreateTime();
        Date d;
        // Times are parsed as GMT strings into epoch milliseconds; a missing or unparsable time
        // becomes -888.
        if (cTime != null && (d = DateUtil.parseGmt(context, cTime)) != null) {
            subItemEntity.setCTime(d.getTime());
        } else {
            subItemEntity.setCTime(-888L);
        }

        String mTime = m2.getModifyTime();
        if (mTime != null && (d = DateUtil.parseGmt(context, mTime)) != null) {
            subItemEntity.setMTime(d.getTime());
        } else {
            subItemEntity.setMTime(-888L);
        }

        subItemEntity.setStatus(m2.getStatus());
        subItemEntity.setEx(m2.getExtension());
        subItemEntity.setEt(m2.getExtensionType());


        Integer shc = m2.getShareCount();
        if (shc != null) {
            subItemEntity.setShc(shc);
        } else {
            subItemEntity.setShc(-888);
        }

        // Notify user ids and tags are stored as JSON arrays through Gson, so the list 3, 8 is
        // stored as ["3","8"]. Null or empty lists store null.
        List<String> nuIds = m2.getNotify();
        if (nuIds != null && !nuIds.isEmpty()) {
            String str = GsonUtils.getGson().toJson(nuIds);
            subItemEntity.setNuIds(str);
        } else {
            subItemEntity.setNuIds(null);
        }

        // 标记
        List<String> tagging = m2.getTagging();
        if (tagging != null && !tagging.isEmpty()) {
            String str = GsonUtils.getGson().toJson(tagging);
            subItemEntity.setTags(str);
        } else {
            subItemEntity.setTags(null);
        }
        subItemEntity.setTName(m2.getBusinessName());
        // 父ID
        Long parentId = m2.getParentId();
        if (parentId != null) {
            subItemEntity.setPMsgId(String.valueOf(parentId));
        } else {
            subItemEntity.setPMsgId(null);
        }

        Integer childCount = m2.getChildCount();
        if (childCount != null) {
            subItemEntity.setCc(childCount);
        } else {
            subItemEntity.setCc(-888);
        }

        Integer readed = m2.getReaded();
        if (readed != null) {
            subItemEntity.setReaded(readed);
        } else {
            // A missing read flag is stored as -1, not -888 like the other counters.
            subItemEntity.setReaded(-1);
        }

        Integer rc = m2.getRc();
        if (rc != null) {
            subItemEntity.setRc(rc);
        } else {
            subItemEntity.setRc(-888);
        }

        Integer praiseCount = m2.getPraiseCount();
        if (praiseCount != null) {
            subItemEntity.setLc(praiseCount);
        } else {
            subItemEntity.setLc(-888);
        }

        Integer reviewCount = m2.getReviewCount();
        if (reviewCount != null) {
            subItemEntity.setRevC(reviewCount);
        } else {
            subItemEntity.setRevC(-888);
        }

        Integer isScore = m2.getIsScore();
        if (isScore != null) {
            subItemEntity.setIss(isScore);
        } else {
            subItemEntity.setIss(-888);
        }

        if (m2.getScore() != null) {
            subItemEntity.setNScore(String.valueOf(m2.getScore()));
        }

        Integer collectCount = m2.getCollectCount();
        if (collectCount != null) {
            subItemEntity.setCCount(collectCount);
        } else {
            subItemEntity.setCCount(-888);
        }

        subItemEntity.setIsc(m2.getIsComment());
        subItemEntity.setGName(m2.getGroupName());
        Long categoryId = m2.getCategoryId();
        if (categoryId != null) {
            subItemEntity.setCId(String.valueOf(categoryId));
        } else {
            subItemEntity.setCId(null);
        }
        subItemEntity.setCName(m2.getCategoryName());
        subItemEntity.setBh(m2.getInternalAction());

        Long originalId = m2.getOriginalId();
        if (originalId != null) {
            subItemEntity.setSmId(String.valueOf(originalId));
        } else {
            subItemEntity.setSmId(null);
        }
        subItemEntity.setSmName(m2.getOriginalUserName());
        subItemEntity.setLv(m2.getLevel());

        subItemEntity.setMType(m2.getMsgType());
        subItemEntity.setMJson(m2.getMsgJson());
        subItemEntity.setHC(m2.getHtmlContent());
        subItemEntity.setRcm(m2.getRecommend());
        // A null client id stays null, and a null isTop becomes -1.
        subItemEntity.setClientId(m2.getClientId() != null ? String.valueOf(m2.getClientId()) : null);
        subItemEntity.setIsTop(m2.getIsTop() != null ? m2.getIsTop().intValue() : -1);
        subItemEntity.setTopTime(m2.getTopTime());
        subItemEntity.setTopType(m2.getTopType());
        subItemEntity.setRe(m2.getRemark());
        subItemEntity.setMainDisplay(m2.getMainDisplay());
        subItemEntity.setParentType(m2.getParentType());
    }

    /**
     * 填充回复bean
     */
    public static void fillReference(Context context, GroupMessage r, ReplyEntity replyEntity,
                                     boolean flag) {
        // Maps a reply: rId is the reply id and mId its parent message id. flag works like
        // fillCreateTime in fillMessage, writing sender, refId and client id only when true.
        replyEntity.setRId(String.valueOf(r.getId()));
        Long parentId = r.getParentId();
        if (parentId != null) {
            replyEntity.setMId(String.valueOf(parentId));
        } else {
            replyEntity.setMId(null);
        }
        replyEntity.setGNo(r.getGroupId());

        if (flag) {
            Long fromUserId = r.getFromUserId();
            if (fromUserId != null) {
                replyEntity.setFuId(String.valueOf(fromUserId));
            } else {
                replyEntity.setFuId(null);
            }
            replyEntity.setRefId(r.getRefId());
            replyEntity.setFcId(r.getFromClientId());
        } else {
            replyEntity.setFuId(null);
            replyEntity.setRefId(null);
            replyEntity.setFcId(null);
        }

        replyEntity.setFun(r.getFromUserName());
        replyEntity.setFua(r.getFromUserAvatar());
        replyEntity.setContent(r.getContent());

        // ls starts at -888; saveReferences replaces it with -15 or -11 on inserts and refId
        // merges.
        replyEntity.setLs(-888);  // 本地消息状态

        String cTime = r.getCreateTime();
        Date d;
        if (cTime != null && ((d = DateUtil.parseGmt(context, cTime)) != null)) {
            replyEntity.setCTime(d.getTime());
        } else {
            replyEntity.setCTime(-888L);
        }

        // mTime defaults to -888 and is replaced only when the modify time parses.
        long mTime = -888L;
        cTime = r.getModifyTime();
        if (cTime != null && ((d = DateUtil.parseGmt(context, cTime)) != null)) {
            mTime = d.getTime();
        }
        replyEntity.setMTime(mTime);
        replyEntity.setStatus(r.getStatus());

        // The reply's userId, userName and avatar go into the tuId, tuName and tuAvatar columns.
        Long userId = r.getUserId();
        if (userId != null) {
            replyEntity.setTuId(String.valueOf(userId));
        } else {
            replyEntity.setTuId(null);
        }
        replyEntity.setTuName(r.getUserName());
        replyEntity.setTuAvatar(r.getAvatar());
    }

    /**
     * Copies an address into the reused ReceiptEntity: rId is the address entry id and aId the
     * addressId. Status, address text and start and end times are copied as given.
     */
    private void fillAddress(Context context, ReceiptEntity entity, AddressMessage ad) {
        entity.setRId(String.valueOf(ad.getId()));
        entity.setAId(String.valueOf(ad.getAddressId()));
        entity.setStatus(ad.getStatus());
        entity.setAddress(ad.getAddress());
        entity.setStartTime(ad.getStartTime());
        entity.setEndTime(ad.getEndTime());
    }

    /**
     * setTime is kept as text in time and, when non-empty and parsable as GMT, as epoch
     * milliseconds in timestamp; otherwise timestamp is -888. Create and modify times are copied
     * unparsed.
     */
    private void fillTime(Context context, TimeEntity entity, TimeItem time) {
        entity.setTimeId(String.valueOf(time.getId()));
        entity.setTitle(time.getTitle());
        String setTime = time.getSetTime();
        Date d = null;
        if (!StringUtils.isEmpty(setTime)) {
            d = DateUtil.parseGmt(context, setTime);
        }
        entity.setTimestamp(d != null ? d.getTime() : -888L);
        entity.setTime(setTime);
        entity.setType(time.getType());
        entity.setStatus(time.getStatus());
        entity.setCT(time.getCreateTime());
        entity.setMT(time.getModifyTime());
    }

    /**
     * Copies a Location into the entity, including its own msgId, which replaces any msgId set
     * before. Name, latitude, longitude, type, range and create time are copied without
     * conversion.
     */
    private void fillPosition(Context context, LocationEntity entity, Location position) {
        entity.setPId(String.valueOf(position.getId()));
        entity.setMsgId(position.getMsgId());
        entity.setName(position.getName());
        entity.setLat(position.getLatitude());
        entity.setLon(position.getLongitude());
        entity.setPType(position.getType());
        entity.setCTime(position.getCreateTime());
        entity.setStatus(position.getStatus());
        entity.setRange(position.getRange());
    }

    /**
     * 填充附件bean
     *
     * @param m            附件数据
     * @param p    附件bean
     */
    private static void fillAttachment(Context context, Media m, AttachmentEntity p) {
        // rUri takes the remote fileId, which saveAttachments also uses to find a file that was
        // already downloaded.
        p.setAId(String.valueOf(m.getId()));
        p.setType(m.getType());
        p.setRUri(m.getFileId());
        p.setName(m.getFileName());
        p.setSize(m.getSize());
        p.setStatus(m.getStatus());
        p.setRm(m.getRemark());
        p.setEx(m.getExtension());
        p.setDesc(m.getDescription());
        // Create and modify times are parsed as GMT into epoch milliseconds, or set to -888 when
        // missing or unparsable.
        String cTime = m.getCreateTime();
        Date d;
        if (cTime != null && ((d = DateUtil.parseGmt(context, cTime)) != null)) {
            p.setCTime(d.getTime());
        } else {
            p.setCTime(-888L);
        }

        String mTime = m.getModifyTime();
        if (mTime != null && ((d = DateUtil.parseGmt(context, mTime)) != null)) {
            p.setMTime(d.getTime());
        } else {
            p.setMTime(-888L);
        }

        // Duration and watch time fall back to -888 when missing.
        Long duration = m.getDuration();
        if (duration != null) {
            p.setDr(duration);
        } else {
            p.setDr(-888L);
        }

        Long watchTime = m.getWatchTime();
        if (watchTime != null) {
            p.setWTime(watchTime);
        } else {
            p.setWTime(-888L);
        }
    }

    /**
     * 填充bean
     *
     * @param m         成员数据
     * @param entity     要填充的bean
     */
    public void fillMsgMember(Context context, MemberEntity entity, Praise m) {

        // Fills a member row: mId is the member entry id, and muId the member's user id, which
        // saveMsgMembers compares with the current user. msgId is always the member's own msgId.
        entity.setMId(String.valueOf(m.getId()));
        Long userId = m.getUserId();
        if (userId != null) {
            entity.setMuId(String.valueOf(userId));
        } else {
            entity.setMuId(null);
        }
        entity.setName(m.getName());
        entity.setAvatar(m.getAvatar());
        entity.setStatus(m.getStatus());
        entity.setMsgId(String.valueOf(m.getMsgId()));
        entity.setRefId(m.getRefId());
        entity.setGN(m.getGroupId());

        // Praise and forward flags fall back to -888 when missing.
        Integer isPraise = m.getIsPraise();
        if (isPraise != null) {
            entity.setPr(isPraise);
        } else {
            entity.setPr(-888);
        }

        Integer isForward = m.getIsForward();
        if (isForward != null) {
            entity.setFw(isForward);
        } else {
            entity.setFw(-888);
        }

        String cTime = m.getCreateTime();
        Date d;
        if (cTime != null && (d = DateUtil.parseGmt(context, cTime)) != null) {
            entity.setCTime(d.getTime());
        } else {
            entity.setCTime(-888L);
        }

        entity.setType(m.getType());
        entity.setUType(m.getUserType());
        // value is set only when present. saveMsgMembers uses a fresh entity for each member, so
        // no earlier value carries over.
        if (m.getValue() != null) {
            entity.setValue(String.valueOf(m.getValue()));
        }

        // The modify time comes from lastModifyTime and becomes -888 when missing or unparsable.
        String mTime = m.getLastModifyTime();
        long mm;
        if (mTime == null || (d = DateUtil.parseGmt(context, mTime)) == null) {
            mm = -888L;
        } else {
            mm = d.getTime();
        }
        entity.setMTime(mm);
    }

    /**
     * 是否需要保存该消息,始终返回false
     *
     * @param m3 消息
     * @param userId  用户id
     * @return false
     */
    public boolean shouldSave(Message2 m3, String userId) {
        // Ignores both arguments and returns false for every message and user.
        return false;
    }

    @Override
    public synchronized void onResponse(Response response) {
    }

    /**
     * 保存结果
     */
    public class Result {

        /**
         * Starts false, so a Result from the no-arg constructor reports failure until setSuccess
         * is called.
         */
        private boolean success;

        /**
         * Used by saveMessages before the batch runs; the outcome is set once applyBatch has
         * returned or thrown.
         */
        public Result() {
        }

        /**
         * @param successful 是否成功
         */
        public Result(boolean successful) {
            this.success = successful;
        }

        /**
         * 设置是否成功
         */
        public void setSuccess(boolean successful) {
            this.success = successful;
        }

        /**
         * 获取是否成功
         */
        public boolean getSuccess() {
            return success;
        }
    }
}
