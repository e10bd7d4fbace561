package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;

import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.content.EntityBase.NoticeEntity;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.transport.data.NoticeInfo;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * 消息控制管理类
 */
public class SysMessageManager2 extends ContextHolder{

    /** 单例引用 */
    private static volatile SysMessageManager2 sMessageManager;

    /**
     * 获取 SysMessageManager 实例
     * 
     * @param context
     *            上下文对象 {@link Context}
     * 
     * @see SysMessageManager2
     */
    public static SysMessageManager2 getInstance(Context context) {
        if (sMessageManager == null) {
            synchronized (SysMessageManager2.class) {
                if (sMessageManager == null)
                    sMessageManager = new SysMessageManager2(context);
            }
        }
        return sMessageManager;
    }

    public SysMessageManager2(Context context) {
        super(context);
    }

    /**
     * Copies the message fields into the entity. Each of the four times becomes epoch
     * milliseconds, or -888 when the string is empty or parseGmt returns null. For example, an
     * empty expire time stores -888.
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
     * Queues every change into one batch and returns true only if every operation succeeds. A null
     * or empty list returns true without touching the provider.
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
        // First pass: collect the distinct ids of non-deleted messages with id of at least 1, so
        // that existing rows can be looked up in a single query.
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
            // ids holds what queryMsgIds returns for these ids and this user. The second pass uses
            // it to choose between update and insert.
            ids = NoticeEntity.queryMsgIds(context, allids.toArray(new String[allids.size()]), uId);
            allids.clear();
        }
        // One entity is reused for every message. userId is set once because fillRecord never
        // writes it, and every field fillRecord sets is overwritten on each message.
        record.setUserId(uId);
        ContentValues values = null;
        for (NoticeInfo info : messages) {
            if (info == null) {
                continue;
            }

            boolean exists = false;
            Long id = info.getId();
            if (id == null || id < 1) {
                continue;
            }
            gid = String.valueOf(id);
            // Status "d" queues a delete and removes the id from ids. A later entry with the same
            // id in this list is then inserted rather than updated.
            if ("d".equals(info.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(BoxContract.Smsg.CONTENT_URI)
                        .withSelection("msgId=? AND userId=?",
                                new String[] { gid,uId }).build());
                if (ids != null) {
                    ids.remove(gid);
                }
            } else {
                if (ids != null && ids.contains(gid)) {
                    exists = true;
                } else {
                    exists = false;
                }

                // fillRecord overwrites status on every message, so the default "1" set below for
                // one message never carries into the next.
                fillRecord(context, info, record);

                // A single ContentValues is cleared and refilled for each message.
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
                    if (info.getStatus() == null) {
                        record.setStatus("1");
                    }
                    record.toContentValues(values);
                    operations.add(ContentProviderOperation.newInsert(BoxContract.Smsg.CONTENT_URI)
                            .withValues(values).build());
                    // Adding the inserted id means a duplicate later in the same list becomes an
                    // update instead of a second insert.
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
            result = context.getContentResolver().applyBatch("cn.soldalix.vbox", operations);
            // The batch counts as saved only when there is one result per queued operation and all
            // of them succeed. Otherwise it logs and returns false.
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
