/*
 * Queues insert and delete ContentProviderOperations for message status rows under
 * BoxContract.Ur.CONTENT_URI without applying them, so the caller owns the list and must apply the
 * batch itself. insertMessage maps a Message2 onto a MessageStatusEntity and ContentValues that
 * the caller may reuse across messages. deleteMessage targets rows by message id and user id, and
 * adds the type to the match when one is present.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.content.EntityBase.MessageStatusEntity;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

public class MessageOperations extends ContextHolder {

    private static final String[] TOTAL_COUNT_PROJECTION = {"COUNT(1) AS C_COUNT", "gno",
            "type" };

    private static final String[] INSTRUCTION_TOTAL_COUNT_PROJECTION = {
            "COUNT(1) AS C_COUNT", "e2" };

    /**
     * 插入消息状态
     * 
     * @param context
     *            上下文
     * @param message
     *            消息
     * @param messageStatusEntity
     *            消息状态实体
     * @param operations
     *            操作集合
     * @param uid
     *            用户ID
     */
    public static void insertMessage(Context context, Message2 message,
            MessageStatusEntity messageStatusEntity,
            ArrayList<ContentProviderOperation> operations, String uid, ContentValues values) {
        // A caller-supplied ContentValues is cleared so that fields from an earlier message don't
        // carry into this insert. Passing null creates a fresh one instead.
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        String type = message.getType();
        messageStatusEntity.setMsgId(String.valueOf(message.getId()));
        messageStatusEntity.setType(type);
        messageStatusEntity.setUserId(uid);
        // Every inserted row starts with st set to 0, whatever state the reused entity held
        // before.
        messageStatusEntity.setSt(0);
        String msgType =  message.getMsgType();
        messageStatusEntity.setEt(msgType);
        messageStatusEntity.setGno(message.getGroupId());
        // e1 and e2 are reset before the conditional sets below. Without this, a reused entity
        // would keep the values from the previous message whenever the conditions fail.
        messageStatusEntity.setE1(null);
        messageStatusEntity.setE2(null);
        messageStatusEntity.setLv(message.getLevel());
        // e1 holds the parent message id as text when one exists; for example, parent 57 is stored
        // as "57".
        Long rMsgId = message.getParentId();
        if (rMsgId != null) {
            messageStatusEntity.setE1(String.valueOf(rMsgId));
        }
        // Only type 3003 fills e2. msgType 1008 stores the group id, while 1009 or 1038 store the
        // sender id as text. A null sender, or any other msgType, leaves e2 null.
        if ("3003".equals(type)) {
            if ("1008".equals(msgType)) {
                String gNo = message.getGroupId();
                messageStatusEntity.setE2(gNo);
            } else if ("1009".equals(msgType)
                    || "1038".equals(msgType)) {
                Long fromId = message.getFromUserId();
                if (fromId != null) {
                    String gNo = String.valueOf(fromId);
                    messageStatusEntity.setE2(gNo);
                }
            }
        }
        // The row is only queued here. Nothing reaches the provider until the caller applies the
        // operations list.
        messageStatusEntity.toContentValues(values);
        operations.add(ContentProviderOperation.newInsert(BoxContract.Ur.CONTENT_URI)
                .withValues(values).build());
    }

    /**
     * 删除消息状态
     * 
     * @param context
     *            上下文
     * @param message
     *            消息
     * @param operations
     *            操作集合
     * @param uid
     *            用户ID
     */
    public static void deleteMessage(Context context, Message2 message,
            ArrayList<ContentProviderOperation> operations, String uid) {
        String msgType = message.getType();
        String whereClause;
        String[] selectionArgs;
        // When StringUtils.isEmpty reports a type, the delete matches msgId, type and userId.
        // Otherwise the type filter is dropped, and every row for that message id and user
        // matches.
        if (!StringUtils.isEmpty(msgType)) {
            whereClause = "msgId=? AND type=? AND userId=?";
            selectionArgs = new String[] { String.valueOf(message.getId()), msgType,uid };
        } else {
            whereClause = "msgId=? AND userId=?";
            selectionArgs = new String[] { String.valueOf(message.getId()),uid};
        }
        operations.add(ContentProviderOperation.newDelete(BoxContract.Ur.CONTENT_URI)
                .withSelection(whereClause, selectionArgs).build());
    }

    /**
     * Passes a null context to ContextHolder. Callers use the static methods, which take their
     * Context as a parameter.
     */
    protected MessageOperations() {
        super(null);
    }
}
