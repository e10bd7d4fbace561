/*
 * Keeps a process-wide instance that writes server notices into the Smsg table and removes local
 * data for withdrawn messages, both through ContentResolver.applyBatch on the cn.soldalix.vbox
 * authority. removeMessages chooses its delete set by comparing a message's getPMsgId and
 * getSMsgId values. saveSysMessages first queries which notice ids already exist, then issues
 * inserts, updates or deletes. Both methods are synchronized on the instance, so their batches
 * never interleave.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.content.DBHelper;
import cn.soldalix.groups.logic.content.EntityBase.NoticeEntity;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.logic.transport.data.NoticeInfo;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.DbUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息控制管理类
 *
 * Deletes locally stored rows tied to withdrawn messages. All deletions from one call are
 * collected and sent to the provider as a single batch.
 */
public class SysMessageManager extends ContextHolder {

    /**
     * Volatile, so the double-checked locking in getInstance sees a fully constructed object; the
     * Context of the first caller is the one kept.
     */
    private static volatile SysMessageManager instance;
    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public SysMessageManager(Context context) {
        super(context);
    }

    /**
     * 获取单例
     */
    public static SysMessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SysMessageManager.class) {
                if (instance == null) {
                    instance = new SysMessageManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns true for null or empty input and whenever the batch is built and applied without an
     * exception. A short or failed batch result is only logged as a warning; false comes only from
     * an exception thrown while applying.
     */
    public synchronized boolean removeMessages(List<Message2> removeMessages, String myId) {
        if (removeMessages != null && !removeMessages.isEmpty()) {
            long s = SystemClock.uptimeMillis();
            ArrayList<ContentProviderOperation> cpos = new ArrayList<>();
            ArrayList<String> deleteCommMessageId = new ArrayList<>();
            ArrayList<String> deleteGroupMessageId = new ArrayList<>();
            for (Message2 msg : removeMessages) {
                Long pMsgId = msg.getPMsgId();
                Long sMsgId = msg.getSMsgId();
                String groupNo = msg.getGroupId();
                String type = msg.getType();
                // Entries lacking a group number or either id are skipped, so the batch holds only
                // deletes that can be keyed.
                if (StringUtils.isEmpty(groupNo) || pMsgId == null || sMsgId == null) {
                    continue;
                }
                // Equal ids mark a withdrawn top-level message, which is removed by pMsgId and,
                // for type 3, together with its positions, attachments, replies, Mp and Mti rows
                // and member rows. Different ids mark a withdrawn sub-message, which is removed by
                // smId and rId. Example: pMsgId = sMsgId = 42 of type 3 in group g yields ten
                // deletes, or nine if g's notify table does not exist.
                if (pMsgId.equals(sMsgId)) {
                    // 删除家校通知的信息
                    SQLiteDatabase db = null;
                    try {
                        DBHelper dbHelper = DBHelper.getInstance(this.getContext());
                        db = dbHelper.getWritableDatabase();
                        // The notify table name is concatenated into the subquery, so the Ur
                        // delete is added only when that per-group table exists; otherwise the SQL
                        // would name a missing table and make the batch throw.
                        if (db != null && DbUtils.checkTableExists(db, MessageManager.notifySuffix(groupNo))) {
                            // Ur rows are found through the notify rows whose pMsgId matches, so
                            // this delete must be queued before the notify delete that removes
                            // those rows.
                            String selection = "userId=? AND gno=? AND msgId IN (SELECT msgId FROM " + MessageManager.notifySuffix(groupNo) + " WHERE userId=? AND pMsgId=?)";
                            cpos.add(ContentProviderOperation.newDelete(BoxContract.Ur.CONTENT_URI)
                                    .withSelection(selection, new String[]{myId, groupNo, myId, String.valueOf(sMsgId)})
                                    .build());
                        }
                    } finally {
                    }
                    // The group's notices of the message: pMsgId and smId are Notify columns.
                    cpos.add(ContentProviderOperation.newDelete(MessageManager.notifyUri(groupNo))
                            .withSelection("userId=? AND pMsgId=?", new String[]{myId, String.valueOf(sMsgId)})
                            .build());

                    // 删除对应信息
                    if ("3".equals(type)) {
                        cpos.add(ContentProviderOperation.newDelete(MessageManager.positionUri(groupNo))
                                    .withSelection("userId=? AND mId=?", new String[]{myId, String.valueOf(pMsgId)})
                                    .build());

                        // 删除对应的信息附件
                        cpos.add(ContentProviderOperation.newDelete(BoxContract.Attachment.ATTACHMENT_URI)
                                .withSelection("userId=? AND msgId=?", new String[]{ myId, String.valueOf(sMsgId) })
                                .build());
                        // 回复
                        cpos.add(ContentProviderOperation.newDelete(MessageManager.replyUri(groupNo))
                                .withSelection("userId=? AND msgId=?", new String[]{ myId, String.valueOf(sMsgId) })
                                .build());
                        cpos.add(ContentProviderOperation.newDelete(MessageManager.attachmentUri(groupNo))
                                .withSelection("userId=? AND msgId=?", new String[]{ myId, String.valueOf(sMsgId) })
                                .build());
                        cpos.add(ContentProviderOperation.newDelete(BoxContract.Mp.CONTENT_URI)
                                .withSelection("userId=? AND msgId=?", new String[]{ myId, String.valueOf(sMsgId) })
                                .build());
                        cpos.add(ContentProviderOperation.newDelete(BoxContract.Mti.CONTENT_URI)
                                .withSelection("userId=? AND msgId=?", new String[]{ myId, String.valueOf(sMsgId) })
                                .build());
                        // Two member deletes cover rows tied to the message either by pMsgId or by
                        // msgId.
                        cpos.add(ContentProviderOperation.newDelete(MessageManager.memberUri(groupNo))
                                .withSelection("userId =? AND gNo=? AND pMsgId=?",
                                        new String[]{ myId, groupNo, String.valueOf(pMsgId) })
                                .build());
                        cpos.add(ContentProviderOperation.newDelete(MessageManager.memberUri(groupNo))
                                .withSelection("userId =? AND gNo=? AND msgId=?",
                                        new String[]{ myId, groupNo, String.valueOf(pMsgId) })
                                .build());
                    }
                    deleteGroupMessageId.add(String.valueOf(pMsgId));
                } else {
                    // 删除家校通知的信息
                    DBHelper dbHelper = DBHelper.getInstance(this.getContext());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    if (db != null && DbUtils.checkTableExists(db, MessageManager.notifySuffix(groupNo))) {
                        // Same subquery pattern as above, keyed on smId for a sub-message, and
                        // again queued before the notify delete it depends on.
                        String selection = "userId=? AND gno=? AND msgId IN (SELECT msgId FROM " + MessageManager.notifySuffix(groupNo) + " WHERE userId=? AND smId=?)";
                        cpos.add(ContentProviderOperation.newDelete(BoxContract.Ur.CONTENT_URI)
                                .withSelection(selection, new String[]{myId, groupNo, myId, String.valueOf(sMsgId)})
                                .build());
                    }
                    // The group's notices of the message: pMsgId and smId are Notify columns.
                    cpos.add(ContentProviderOperation.newDelete(MessageManager.notifyUri(groupNo))
                            .withSelection("userId=? AND smId=?", new String[]{myId, String.valueOf(sMsgId)})
                            .build());
                    // Position rows of a sub-message are keyed by rId rather than by mId.
                    cpos.add(ContentProviderOperation.newDelete(MessageManager.positionUri(groupNo))
                            .withSelection("userId=? AND rId=?", new String[]{ myId, String.valueOf(sMsgId)})
                            .build());

                    deleteCommMessageId.add(String.valueOf(sMsgId));
                }
            }

            if (!cpos.isEmpty()) {
                deleteGroupMessageId.isEmpty();
                deleteCommMessageId.isEmpty();
                deleteCommMessageId.clear();
                deleteGroupMessageId.clear();
                try {
                    s = SystemClock.uptimeMillis();
                    // All operations go to the "cn.soldalix.vbox" authority in one applyBatch call.
                    ContentProviderResult[] insertResult = getContext().getContentResolver().applyBatch("cn.soldalix.vbox", cpos);
                    // Success needs one result per operation and agreement from
                    // MGProvider.isBatchSuccessful.
                    if (insertResult == null || insertResult.length != cpos.size() || !MGProvider.isBatchSuccessful(insertResult)) {
                        AppLogger.logWarning("SysMessageManager", "saveNotifyMessage failed.");
                    }
                } catch (Exception e) {
                    AppLogger.logError("SysMessageManager", "saveNotifyMessage error", e);
                    return false;
                } finally {
                    // The operation list is cleared in finally, whether the batch succeeded or
                    // threw.
                    cpos.clear();
                }
            }
        }
        return true;
    }

    /**
     * Copies notice fields onto a reused NoticeEntity. Each of the four timestamps is parsed as
     * GMT by DateUtil.parseGmt and stored as epoch milliseconds, with -888 written when the string
     * is empty or fails to parse, so no timestamp keeps a value from the previous notice. Example:
     * an empty expire time and an unparseable create time both store -888.
     */
    private void fillRecord(Context context, NoticeInfo info, NoticeEntity record) {
        record.setMsgId(String.valueOf(info.getId()));
        record.setContent(info.getContent());
        record.setTitle(info.getTitle());
        record.setEx(info.getExtension());
        record.setGNo(info.getGroupId());
        record.setIAction(info.getInternalAction());
        record.setStatus(info.getStatus());
        String temp =  info.getStartTime();
        if (!StringUtils.isEmpty(temp)) {
            Date date = DateUtil.parseGmt(context, temp);
            if (date != null) {
                record.setSTime(date.getTime());
            } else {
                record.setSTime(-888L);
            }
        } else {
            record.setSTime(-888L);
        }

        temp =  info.getExpireTime();
        if (!StringUtils.isEmpty(temp)) {
            Date date = DateUtil.parseGmt(context, temp);
            if (date != null) {
                record.setETime(date.getTime());
            } else {
                record.setETime(-888L);
            }
        } else {
            record.setETime(-888L);
        }

        temp =  info.getCreateTime();
        if (!StringUtils.isEmpty(temp)) {
            Date date = DateUtil.parseGmt(context, temp);
            if (date != null) {
                record.setCTime(date.getTime());
            } else {
                record.setCTime(-888L);
            }
        } else {
            record.setCTime(-888L);
        }

        temp =  info.getModifyTime();
        if (!StringUtils.isEmpty(temp)) {
            Date date = DateUtil.parseGmt(context, temp);
            if (date != null) {
                record.setModifyTime(date.getTime());
            } else {
                record.setModifyTime(-888L);
            }
        } else {
            record.setModifyTime(-888L);
        }
    }

    /**
     * Returns true at once for null or empty input. Otherwise it returns true only when applyBatch
     * yields one successful result per queued operation; a failed result or an exception returns
     * false.
     */
    public synchronized boolean saveSysMessages(ArrayList<NoticeInfo> messages, String uId) {
        if (messages == null || messages.isEmpty()) {
            return true;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        SystemClock.uptimeMillis();
        ContentProviderResult[] result = null;
        NoticeEntity record = null;
        Context context = getContext();

        String gid;
        ArrayList<String> ids = null;
        ArrayList<String> allids = new ArrayList<String>();
        record = new NoticeEntity();
        // First pass: distinct ids of at least 1, from notices not marked "d", are gathered so
        // that one queryMsgIds call can tell which already exist for this user.
        for (NoticeInfo info : messages) {
            if (info == null) {
                continue;
            }
            Long id = info.getId();
            if (id != null && id >= 1) {
                gid = String.valueOf(id);
                if (!"d".equals(info.getStatus())) {
                    if (!allids.contains(gid)) {
                        allids.add(gid);
                    }
                }
            }
        }
        if (!allids.isEmpty()) {
            // From here on, ids tracks which ids count as present in the table for the rest of
            // this call.
            ids = NoticeEntity.queryMsgIds(context, allids.toArray(new String[allids.size()]), uId);
            allids.clear();
        }
        // userId is set once because the same record is refilled for every notice and fillRecord
        // never touches it.
        record.setUserId(uId);
        ContentValues values = null;
        for (NoticeInfo info : messages) {
            if (info == null) {
                continue;
            }

            boolean exists = false;
            Long id = info.getId();
            // Notices with a null id or an id below 1 are skipped here too, delete requests
            // included.
            if (id == null || id < 1) {
                continue;
            }
            gid = String.valueOf(id);
            // Status "d" deletes the stored notice and drops its id from ids, so a later entry
            // with the same id in this batch is inserted again rather than updated.
            if ("d".equals(info.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(BoxContract.Smsg.CONTENT_URI)
                        .withSelection("msgId=? AND userId=?",
                                new String[] { gid,uId }).build());
                if (ids != null) {
                    ids.remove(gid);
                }
            } else {
                // An id already in the table, or inserted earlier in this batch, becomes an
                // update; any other id becomes an insert. Example: id 7, absent from the table and
                // listed twice, gives an insert followed by an update.
                if (ids != null && ids.contains(gid)) {
                    exists = true;
                } else {
                    exists = false;
                }

                fillRecord(context, info, record);

                // One ContentValues object is cleared and refilled per notice instead of
                // allocating a new one each time.
                if (values == null) {
                    values = new ContentValues();
                } else {
                    values.clear();
                }
                if (exists) {
                    record.toContentValues(values);
                    operations.add(ContentProviderOperation
                            .newUpdate(BoxContract.Smsg.CONTENT_URI).withValues(values)
                            .withSelection("msgId=? AND userId=?",
                                    new String[] { gid,uId}).build());
                } else {
                    // A new notice without a status is stored with status "1"; updates take the
                    // status copied by fillRecord as it is.
                    if (info.getStatus() == null) {
                        record.setStatus("1");
                    }
                    record.toContentValues(values);
                    operations.add(ContentProviderOperation.newInsert(BoxContract.Smsg.CONTENT_URI)
                            .withValues(values).build());
                    if (ids == null) {
                        ids = new ArrayList<String>();
                    }
                    ids.add(gid);
                }
            }
        }
        if (ids != null) {
            ids.clear();
        }
        try {
            SystemClock.uptimeMillis();
            // All inserts, updates and deletes go to the provider in one batch, and operations is
            // cleared in finally.
            result = context.getContentResolver().applyBatch("cn.soldalix.vbox", operations);
            if (result != null && result.length == operations.size()
                    && MGProvider.isBatchSuccessful(result)) {
                return true;
            }
            AppLogger.logWarning("SysMessageManager", "saveSysMessage failed.");
        } catch (Exception e) {
            AppLogger.logError("SysMessageManager", "saveSysMessage error.", e);
        } finally {
            operations.clear();
        }

        return false;
    }
}
