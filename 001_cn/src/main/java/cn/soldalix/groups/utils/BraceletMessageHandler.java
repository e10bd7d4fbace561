/*
 * Stores bracelet messages in the BoxContract.BraceletIm content provider table, keyed by the pair
 * msgId and cId, with syncState marking each row's sync status. receiveSyncMessage parses incoming
 * JSON, skips messages isMessageExists already finds, and stores new ones as unsynced state "0"
 * through saveMessage before sending an im/add UDP command. loadUnsyncedMessages reads the "0"
 * rows back, and updateSyncState rewrites a row's state by the same key. Every method catches and
 * prints its own exceptions instead of throwing.
 */
package cn.soldalix.groups.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.normerex.share.library.NettyUdpClientManager;
import cn.normerex.share.library.entity.UdpCmdBaseEntity;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.content.EntityBase;
import cn.soldalix.groups.logic.transport.data.CardMessage;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BraceletMessageHandler {


    /**
     * Returns null, not an empty list, when no row matches or the query fails, with rows ordered
     * newest timestamp first. A column missing from the cursor leaves that field at the
     * CardMessage default. An exception mid-loop returns the rows read so far.
     */
    public static List<CardMessage> loadUnsyncedMessages(Context context) {
        List<CardMessage> messages = null;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(BoxContract.BraceletIm.CONTENT_URI,
                    null, "syncState=?", new String[]{"0"}, "timestamp DESC");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if (messages == null) {
                        messages = new ArrayList<>();
                    }
                    CardMessage message = new CardMessage();
                    int msgIndex = cursor.getColumnIndex("msgId");
                    if (msgIndex > -1) {
                        message.setMsgid(cursor.getLong(msgIndex));
                    }
                    int cIdIndex = cursor.getColumnIndex("cId");
                    if (cIdIndex > -1) {
                        message.setCardId(cursor.getString(cIdIndex));
                    }
                    int contentIndex = cursor.getColumnIndex("content");
                    if (contentIndex > -1) {
                        message.setContent(cursor.getString(contentIndex));
                    }
                    int syncStateIndex = cursor.getColumnIndex("syncState");
                    if (syncStateIndex > -1) {
                        message.setState(cursor.getString(syncStateIndex));
                    }
                    int timestampIndex = cursor.getColumnIndex("timestamp");
                    if (timestampIndex > -1) {
                        message.setTimestamp(cursor.getLong(timestampIndex));
                    }
                    messages.add(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EntityBase.closeCursor(cursor);
        }
        return messages;
    }

    /**
     * The stored timestamp is the insert time, not the message's own. There is no duplicate check
     * here, which is why receiveSyncMessage calls isMessageExists first. A null message does
     * nothing.
     */
    public static void saveMessage(Context context, CardMessage message) {
        if (message != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("msgId", message.getMsgid());
                values.put("cId", message.getCardId());
                values.put("content", message.getContent());

                values.put("syncState", message.getState());
                values.put("timestamp", System.currentTimeMillis());
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.insert(BoxContract.BraceletIm.CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the whole array as one JSON CardMessage; null or empty data and parse errors are
     * dropped. Only a message not yet stored under its msgId and cId is saved and forwarded, so a
     * repeated delivery sends no second UDP command.
     */
    public static void receiveSyncMessage(Context context, byte[] data) {
        if (data == null || data.length < 1) {
            return;
        }
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new ByteArrayInputStream(data));
            Gson gson = GsonUtils.getGson();
            CardMessage entity = gson.fromJson(reader, CardMessage.class);
            if (entity != null) {
                if (!isMessageExists(context, entity)) {
                    // Forcing state "0" makes loadUnsyncedMessages return the row until
                    // updateSyncState changes it.
                    entity.setState("0");
                    saveMessage(context, entity);
                    UdpCmdBaseEntity udpCmdBaseEntity = new UdpCmdBaseEntity();
                    udpCmdBaseEntity.setTopic("im/add");//im/add 接口
                    udpCmdBaseEntity.setContent(GsonUtils.getGson().toJson(entity));
                    NettyUdpClientManager.getInstance().sendUdp(udpCmdBaseEntity, null, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
        }

    }

    /**
     * Matches on msgId and cId together. A null entity or a failed query reports false.
     */
    public static boolean isMessageExists(Context context, CardMessage entity) {
        boolean flag = false;
        if (entity != null) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                String path = "msgId=? AND cId=?";
                cursor = contentResolver.query(BoxContract.BraceletIm.CONTENT_URI, null, path,
                        new String[]{String.valueOf(entity.getMsgid()), entity.getCardId()}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        flag = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                EntityBase.closeCursor(cursor);
            }
        }
        return flag;
    }

    /**
     * Changes only syncState on rows matching msgId and cId; all other columns keep their values.
     */
    public static void updateSyncState(Context context, CardMessage entity) {
        if (entity == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("syncState", entity.getState());
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.update(BoxContract.BraceletIm.CONTENT_URI, values, "msgId=? AND cId=?",
                    new String[]{String.valueOf(entity.getMsgid()), entity.getCardId()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
