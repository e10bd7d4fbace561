/*
 * Maps rows of several content-provider tables to plain entity objects and back, with shared
 * static helpers that query and update through the ContentResolver. Writes go through
 * toContentValues, where each entity puts only the fields that are set: non-null strings, and
 * numbers that differ from a per-field "unset" marker, which is usually -888. Reads go the other
 * way. A helper returns a Cursor whose columns follow a fixed projection array, a fillFromCursor
 * method copies columns by position into a new entity, and the same call closes the cursor.
 * Lookups of many ids go through queryByUserId and queryInBatches, which build an IN clause, split
 * the id list into batches of at most 900 and merge the first-column strings that each batch
 * returns. Most lookups also filter on a userId column.
 */
package cn.soldalix.groups.logic.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

/**
 * Base of the nested entities. It carries the provider row id and the owning user id. Its own
 * toContentValues adds nothing, so the super calls in subclasses contribute no columns, and each
 * subclass that stores a userId puts it from getUserId itself.
 */
public class EntityBase {
    /**
     * Filled from the _id column by the ChatMessageEntity, AttachmentEntity and ReplyEntity
     * fillFromCursor methods. No toContentValues in this file writes it, so it identifies a row
     * but is never sent as a column.
     */
    protected long rowId;
    public long getRowId() {
        return rowId;
    }

    /**
     * Public so that a static fillFromCursor can set the _id it reads and a caller can later pass
     * it to updateLs.
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * Private, with final accessors, so subclasses can reach it only through getUserId and cannot
     * change how it is stored or read.
     */
    private String userId;

    /**
     * Deliberately puts nothing. Subclass overrides that call super therefore start from whatever
     * the caller already placed in values.
     */
    public void toContentValues(ContentValues values) {
    }

    /**
     * Final, so every subclass shares this one storage slot. LoginAccountEntity.fillFromCursor is
     * the only code here that loads it from a cursor.
     */
    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getUserId() {
        return userId;
    }

    /**
     * Write-only row for a message status: it has setters and a toContentValues but no query or
     * fillFromCursor, so it only feeds inserts or updates.
     */
    public static class MessageStatusEntity extends EntityBase implements
            BoxContract.UrContract {
        /**
         * 消息Id
         */
        private String msgId;

        /**
         * 消息类型
         */
        private String type;

        /**
         * 消息引用id
         */
        private String refId;

        private String et;

        /**
         * Starts at the -888 marker. toContentValues leaves out the st column until setSt stores
         * any other value, so 0 is written but -888 never is.
         */
        private int st = -888;

        /**
         * 群标识号
         */
        private String gno;

        private String e1;

        private String e2;

        private String lv;

        /**
         * 创建一个默认 MessageStatusEntity。
         */
        public MessageStatusEntity() {
        }

        public void setEt(String et) {
            this.et = et;
        }

        public void setSt(int st) {
            this.st = st;
        }

        public void setE1(String e1) {
            this.e1 = e1;
        }

        public void setE2(String e2) {
            this.e2 = e2;
        }

        public void setGno(String gno) {
            this.gno = gno;
        }

        public void setLv(String lv) {
            this.lv = lv;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Builds the column set one field at a time. A null string or an st of -888 leaves that
         * column out, so an update through these values changes only the fields that were set. No
         * column is written for rowId.
         */
        @Override
        public void toContentValues(ContentValues values) {

            String v = msgId;
            if (v != null) {
                values.put("msgId", v);
            }
            v = type;
            if (v != null) {
                values.put("type", v);
            }
            v = refId;
            if (v != null) {
                values.put("refId", v);
            }
            // The int marker check differs from the string checks above it: st has no null state,
            // so -888 stands in for "not set".
            int iv = st;
            if (iv != -888) {
                values.put("st", iv);
            }
            v = gno;
            if (v != null) {
                values.put("gno", v);
            }
            v = e1;
            if (v != null) {
                values.put("e1", v);
            }
            v = e2;
            if (v != null) {
                values.put("e2", v);
            }
            v = et;
            if (v != null) {
                values.put("et", v);
            }
            v = lv;
            if (v != null) {
                values.put("lv", v);
            }

            // userId comes from the base class, through its accessor, because the field is private
            // there.
            v = getUserId();
            if (v != null) {
                values.put("userId", v);
            }
        }
    }

    /**
     * Member row attached to a message. It can be loaded by msgId through the fixed PROJECTION
     * with fillFromCursor, or written through toContentValues, which also covers columns that
     * PROJECTION does not read (status, cTime, mTime, gN).
     */
    public static class MemberEntity extends EntityBase implements BoxContract.MmPrContract {
        /**
         * 消息Id
         */
        private String msgId;

        /**
         * 成员id
         */
        private String mId;

        /**
         * 消息接收人用户id
         */
        private String muId;

        /**
         * 消息接收人用户名称
         */
        private String name;

        /**
         * 头像地址
         */
        private String avatar;

        /**
         * 状态
         */
        private String status;

        /**
         * 消息引用id
         */
        private String refId;

        /**
         * 消息引用信息类型
         */
        private String type;

        /**
         * 成员类型
         */
        private String uType;

        /**
         * 消息引用成员类型对应的id值
         */
        private String value;

        /**
         * 优先级
         */
        private int pr = -888;

        /**
         * Starts at the -888 marker, like pr, so toContentValues skips it until setFw or
         * fillFromCursor assigns another value.
         */
        private int fw = -888;

        /**
         * Written to a "gN" column by toContentValues but absent from PROJECTION, so entities
         * built by queryByMsgId always have it null.
         */
        private String gN;

        /**
         * 当前对象被创建时间
         */
        private long cTime = -888;

        /**
         * 当前对象最后被修改时间
         */
        private long mTime = -888;

        // msgId列
        private static int MSG_ID_INDEX = 0;

        // mId列
        private static int M_ID_INDEX = 1;

        // muId列
        private static int MU_ID_INDEX = 2;

        // name列
        private static int NAME_INDEX = 3;

        // avatar列
        private static int AVATAR_INDEX = 4;

        // 优先级
        private static int PR_INDEX = 5;

        // fw列
        private static int FW_INDEX = 6;

        // refId列
        private static int REF_ID_INDEX = 7;

        // type列
        private static int TYPE_INDEX = 8;

        // uType列
        private static int U_TYPE_INDEX = 9;

        // value列
        private static int VALUE_INDEX = 10;

        // 查询字段
        private static final String[] PROJECTION = new String[] {
            "msgId",
            "mId",
            "muId",
            "name",
            "avatar",
            "pr",
            "fw",
            "refId",
            "type",
            "uType",
            "value"
        };

        /**
         * One-column projection. readStrings collects the first column of each row, so this makes
         * the batched lookup return mId strings.
         */
        private static final String[] ID_PROJECTION = new String[] {
            "mId"
        };

        /**
         * 创建一个默认 MemberEntity。
         */
        public MemberEntity() {
        }

        public String getGN() {
            return gN;
        }

        public void setGN(String gN) {
            this.gN = gN;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setMId(String mId) {
            this.mId = mId;
        }

        public String getMuId() {
            return muId;
        }

        public void setMuId(String muId) {
            this.muId = muId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUType() {
            return uType;
        }

        public void setUType(String uType) {
            this.uType = uType;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setPr(int pr) {
            this.pr = pr;
        }

        public void setFw(int fw) {
            this.fw = fw;
        }

        public void setCTime(long time) {
            cTime = time;
        }

        public void setMTime(long time) {
            mTime = time;
        }

        /**
         * Matches every value of the array against the mId column, restricted to userId, and
         * returns the distinct mId strings found. It returns null when the array is null or empty
         * or no row matches, never an empty list. Arrays longer than 900 are split into several
         * queries by queryInBatches.
         */
        public static ArrayList<String> queryMIds(Context context, Uri uri, String[] msgIds, String userId) {
            return queryByUserId(context, uri, ID_PROJECTION, "mId", msgIds, "userId", userId);
        }

        /**
         * Unlike the other queryByMsgId methods in this file, the Uri comes before the Context
         * here, so the table to read is chosen by the caller.
         */
        public static ArrayList<MemberEntity> queryByMsgId(Uri uri, Context context, String msgId, String userId) {
            Cursor cursor = null;
            ArrayList<MemberEntity> list = null;
            try {
                // The selection arguments are ordered msgId then userId, matching the order of the
                // two placeholders.
                cursor = queryRows(context, uri, PROJECTION, "msgId=? AND userId=?", new String[] { msgId, userId });
                // The list is created only when the cursor has rows, so callers get null rather
                // than an empty list when nothing matches or the query returns no cursor.
                if (countRows(cursor) > 0) {
                    list = new ArrayList<MemberEntity>();
                    // A fresh cursor sits before the first row, so the first moveToNext lands on
                    // row 0 and the loop visits every row once.
                    while (cursor.moveToNext()) {
                        MemberEntity ent = new MemberEntity();
                        // The entity is added before it is filled. This is safe because the list
                        // holds the same reference that fillFromCursor then populates.
                        list.add(ent);
                        fillFromCursor(cursor, ent);
                    }
                }
            } finally {
                // The finally block closes the cursor even when filling throws. closeCursor
                // accepts a null cursor.
                closeCursor(cursor);
            }
            return list;
        }

        /**
         * Copies columns by position, so the cursor must have been built with PROJECTION, whose
         * order the index constants mirror (msgId 0 through value 10). The fields status, gN,
         * cTime, mTime and userId are not in that projection and keep their defaults.
         */
        public static void fillFromCursor(Cursor cursor, MemberEntity ent) {
            ent.setMsgId(cursor.getString(MSG_ID_INDEX));
            ent.setMId(cursor.getString(M_ID_INDEX));
            ent.setMuId(cursor.getString(MU_ID_INDEX));
            ent.setName(cursor.getString(NAME_INDEX));
            ent.setAvatar(cursor.getString(AVATAR_INDEX));

            // pr and fw are read as ints into fields that use -888 as "unset", so a loaded entity
            // always has them set and toContentValues will write them back.
            ent.setPr(cursor.getInt(PR_INDEX));
            ent.setFw(cursor.getInt(FW_INDEX));
            ent.setRefId(cursor.getString(REF_ID_INDEX));
            ent.setType(cursor.getString(TYPE_INDEX));
            ent.setUType(cursor.getString(U_TYPE_INDEX));
            ent.setValue(cursor.getString(VALUE_INDEX));
        }

        /**
         * Writes every non-null string and every number that is not -888. cTime and mTime keep
         * -888 on entities built by fillFromCursor, so writing back a loaded entity does not
         * overwrite the stored timestamps.
         */
        @Override
        public void toContentValues(ContentValues values) {
            // The base implementation adds nothing. The call only keeps the chain in place.
            super.toContentValues(values);
            String v = msgId;
            if (v != null) {
                values.put("msgId", v);
            }
            v = mId;
            if (v != null) {
                values.put("mId", v);
            }
            v = muId;
            if (v != null) {
                values.put("muId", v);
            }

            v = name;
            if (v != null) {
                values.put("name", v);
            }
            v = avatar;
            if (v != null) {
                values.put("avatar", v);
            }
            v = status;
            if (v != null) {
                values.put("status", v);
            }

            // userId goes in the middle of the column set here. ContentValues is keyed by column,
            // so the order of the put calls does not matter.
            v = getUserId();
            if (v != null) {
                values.put("userId", v);
            }

            int iv = pr;
            if (iv != -888) {
                values.put("pr", iv);
            }
            iv = fw;
            if (iv != -888) {
                values.put("fw", iv);
            }

            // A long local is used because cTime and mTime are long fields compared against the
            // same -888 marker as the ints.
            long lv = cTime;
            if (lv != -888) {
                values.put("cTime", lv);
            }
            lv = mTime;
            if (lv != -888) {
                values.put("mTime", lv);
            }

            v = refId;
            if (v != null) {
                values.put("refId", refId);
            }
            v = type;
            if (v != null) {
                values.put("type", type);
            }
            v = uType;
            if (v != null) {
                values.put("uType", uType);
            }
            v = value;
            if (v != null) {
                values.put("value", value);
            }
            v = gN;
            if (v != null) {
                values.put("gN", gN);
            }
        }
    }

    /**
     * Location row tied to a message. Its fields are all strings, so toContentValues filters only
     * on null. Every query here hides rows whose status is 'd', and always reads from the fixed Mp
     * content URI.
     */
    public static class LocationEntity extends EntityBase implements BoxContract.MpContract {
        /**
         * 坐标id
         */
        private String pId;

        /**
         * 消息Id
         */
        private String msgId;

        /**
         * 当前对象状态
         */
        private String status;

        /**
         * 坐标名称
         */
        private String name;

        /**
         * 经度
         */
        private String lon;

        /**
         * 纬度
         */
        private String lat;

        /**
         * 坐标类型
         */
        private String pType;

        /**
         * 创建时间
         */
        private String cTime;

        /**
         * 范围
         */
        private String range;

        /**
         * Fixed table for the queryBy methods. Only queryPIds takes its Uri from the caller.
         */
        private static final Uri CONTENT_URI = BoxContract.Mp.CONTENT_URI;

        // 查询字段
        private static final String[] PROJECTION = new String[] {
            "pId",
            "msgId",
            "status",
            "name",
            "lon",
            "lat",
            "pType",
            "cTime",
            "range"
        };

        // 查询字段
        private static final String[] PK_PROJECTION = new String[] {
            "pId"
        };

        /**
         * Empty constructor used by the query methods before fillFromCursor populates the fields.
         */
        public LocationEntity() {
        }

        /**
         * 获取纬度
         *
         * @return 返回纬度
         */
        public String getLat() {
            return lat;
        }

        public void setCTime(String cTime) {
            this.cTime = cTime;
        }

        public String getLon() {
            return lon;
        }

        /**
         * 设置纬度
         *
         * @param lat 纬度
         */
        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getName() {
            return name;
        }

        /**
         * 设置经度
         *
         * @param lon 经度
         */
        public void setLon(String lon) {
            this.lon = lon;
        }

        public String getPType() {
            return pType;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getStatus() {
            return status;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * 设置坐标id
         *
         * @param pId 坐标id
         */
        public void setPId(String pId) {
            this.pId = pId;
        }

        public void setPType(String pType) {
            this.pType = pType;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * Despite the plural parameter name, msgIds is bound to a single msgId placeholder. Only
         * the first matching row is turned into an entity, so with several matches the result is
         * whichever row the provider returns first, because queryRows passes no sort order.
         */
        public static LocationEntity queryByMsgId(Context context, String userId, String msgIds) {
            LocationEntity location = null;
            Cursor cursor = null;
            try {
                // In SQL, a NULL status makes "status NOT IN ('d')" evaluate to NULL, so rows with
                // no status are excluded along with the deleted ones.
                cursor = queryRows(context, CONTENT_URI, PROJECTION, "msgId=? AND userId=? AND status NOT IN ('d')",
                        new String[] {msgIds, userId});
                // moveToFirstRow returns false both for a null cursor and for an empty one, so in
                // either case the method returns null.
                if (moveToFirstRow(cursor)) {
                    location = new LocationEntity();
                    fillFromCursor(cursor, location);
                }
            } finally {
                closeCursor(cursor);
            }
            return location;
        }

        /**
         * The arguments are ordered userId then pId, which is the reverse of queryByMsgId but
         * matches this selection's placeholder order.
         */
        public static LocationEntity queryByPId(Context context, String userId, String pId) {
            LocationEntity location = null;
            Cursor cursor = null;
            try {
                cursor = queryRows(context, CONTENT_URI, PROJECTION,
                        "userId=? AND pId=? AND status NOT IN ('d')", new String[] {userId, pId});
                if (moveToFirstRow(cursor)) {
                    location = new LocationEntity();
                    fillFromCursor(cursor, location);
                }
            } finally {
                closeCursor(cursor);
            }
            return location;
        }

        /**
         * Same filter as queryByMsgId, but it keeps every matching row. It returns null, not an
         * empty list, when there are no rows.
         */
        public static ArrayList<LocationEntity> queryListByMsgId(Context context, String userId, String msgId) {
            ArrayList<LocationEntity> entities = null;
            Cursor cursor = null;
            try {
                cursor = queryRows(context, CONTENT_URI, PROJECTION, "msgId=? AND userId=? AND status NOT IN ('d')",
                        new String[] {msgId, userId});
                if (countRows(cursor) > 0) {
                    entities = new ArrayList<LocationEntity>();
                    while(cursor.moveToNext()) {
                        LocationEntity entity = new LocationEntity();
                        fillFromCursor(cursor, entity);
                        entities.add(entity);
                    }
                }
            } finally {
                closeCursor(cursor);
            }
            return entities;
        }

        /**
         * Batched lookup of pId values against the caller's Uri. Unlike the other queries of this
         * class, it does not filter out status 'd'.
         */
        public static ArrayList<String> queryPIds(Context context, Uri uri, String[] ids, String userId) {
            return queryByUserId(context, uri, PK_PROJECTION, "pId", ids, "userId", userId);
        }

        /**
         * Reads by position, so the cursor must use PROJECTION. Positions 0 to 5 are pId, msgId,
         * status, name, lon and lat, 7 is cTime and 8 is range.
         */
        public static void fillFromCursor(Cursor cursor, LocationEntity ent) {
            ent.setPId(cursor.getString(0));
            ent.setMsgId(cursor.getString(1));
            ent.setStatus(cursor.getString(2));
            ent.setName(cursor.getString(3));
            ent.setLon(cursor.getString(4));
            ent.setLat(cursor.getString(5));
            ent.setCTime(cursor.getString(7));
            ent.setRange(cursor.getString(8));
        }

        /**
         * Does not call super, which the base class makes harmless. Every field is a string, so a
         * column is written only when its field is non-null.
         */
        @Override
        public void toContentValues(ContentValues values) {
            String v = pId;
            if (v != null) {
                values.put("pId", v);
            }
            v = msgId;
            if (v != null) {
                values.put("msgId", v);
            }
            v = status;
            if (v != null) {
                values.put("status", v);
            }

            v = name;
            if (v != null) {
                values.put("name", v);
            }
            v = lon;
            if (v != null) {
                values.put("lon", v);
            }
            v = lat;
            if (v != null) {
                values.put("lat", v);
            }
            v = pType;
            if (v != null) {
                values.put("pType", v);
            }

            v = cTime;
            if (v != null) {
                values.put("cTime", v);
            }

            v = getUserId();
            if (v != null) {
                values.put("userId", v);
            }
            v = range;
            if (v != null) {
                values.put("range", v);
            }
        }
    }

    /**
     * Time entry tied to a message. queryByMsgId loads only the five ALL_PROJECTION columns, while
     * toContentValues can also write msgId, cT, mT and timestamp.
     */
    public static class TimeEntity extends EntityBase implements BoxContract.MtiContract {
        /**
         * 时间id
         */
        private String timeId;

        /**
         * 消息id
         */
        private String msgId;

        /**
         * 时间
         */
        private String time;

        /**
         * 标题
         */
        private String title;

        /**
         * 时间类型
         */
        private String type;

        /**
         * 当前对象创建时间
         */
        private String cT;

        /**
         * 当前对象状态
         */
        private String status;

        /**
         * 当前对象最后修改时间
         */
        private String mT;

        /**
         * Starts at 0, not at the -888 marker that toContentValues tests. The timestamp column is
         * therefore written, as 0, unless setTimestamp(-888) was called.
         */
        private long timestamp;

        /**
         * Table read by queryByMsgId. queryByTimeId ignores it and queries the Uri it is given.
         */
        public static Uri CONTENT_URI = BoxContract.Mti.CONTENT_URI;

        // 查询字段
        private static final String[] TIME_ID_PROJECTION = new String[] {
            "timeId"
        };

        // 查询字段
        private static final String[] ALL_PROJECTION = new String[] {
            "timeId",
            "time",
            "title",
            "type",
            "status"
        };

        public void setTimeId(String timeId) {
            this.timeId = timeId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setCT(String cT) {
            this.cT = cT;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setMT(String mT) {
            this.mT = mT;
        }

        public void setTimestamp(long timestamp) {
           this.timestamp = timestamp;
        }

        /**
         * Returns the distinct timeId strings, among the given ones, that exist for userId. It
         * returns null for a null or empty array or when nothing matches, and splits arrays larger
         * than 900.
         */
        public static ArrayList<String> queryByTimeId(Context context, Uri uri, String[] timeIds, String userId) {
            return queryByUserId(context, uri, TIME_ID_PROJECTION, "timeId", timeIds, "userId", userId);
        }


        /**
         * Parameter msgIds is bound to one msgId placeholder. Because ALL_PROJECTION leaves out
         * msgId, cT, mT and timestamp, the returned entities carry none of those.
         */
        public static ArrayList<TimeEntity> queryByMsgId(Context context, String userId, String msgIds) {
            Cursor cursor = null;
            ArrayList<TimeEntity> timeEntities = null;
            try {
                cursor = queryRows(context, CONTENT_URI, ALL_PROJECTION,
                        "msgId=? AND userId=? AND status NOT IN ('d')",new String[] {msgIds, userId});
                // Returns null rather than an empty list when nothing matches or the cursor is
                // null.
                if(countRows(cursor) > 0) {
                    timeEntities = new ArrayList<TimeEntity>();
                    while(cursor.moveToNext()) {
                        TimeEntity entity = new TimeEntity();
                        fillFromCursor(cursor,entity);
                        timeEntities.add(entity);
                    }
                }
            } finally {
                closeCursor(cursor);
            }
            return timeEntities;
        }

        /**
         * The IDX constants follow ALL_PROJECTION: timeId 0, time 1, title 2, type 3, status 4.
         * They are declared below this method, but static fields are initialised when the class
         * loads, before any call can run.
         */
        public static void fillFromCursor(Cursor cursor, TimeEntity ent) {
            ent.setTimeId(cursor.getString(IDX_TIME_ID));
            ent.setTitle(cursor.getString(IDX_TITLE));
            ent.setType(cursor.getString(IDX_TYPE));
            ent.setTime(cursor.getString(IDX_TIME));
            ent.setStatus(cursor.getString(IDX_STATUS));
        }

        private static int IDX_TIME_ID = 0;
        private static int IDX_TIME = 1;
        private static int IDX_TITLE = 2;
        private static int IDX_TYPE = 3;
        private static int IDX_STATUS = 4;

        public void toContentValues(ContentValues values) {
            super.toContentValues(values);
            String v = timeId;
            if (v != null) {
                values.put("timeId",v);
            }
            v = msgId;
            if (v != null) {
                values.put("msgId", v);
            }
            v = type;
            if (v != null) {
                values.put("type",v);
            }
            v = title;
            if (v != null) {
                values.put("title",v);
            }
            v = time;
            if (v != null) {
                values.put("time",v);
            }
            // Held in a long local because timestamp is a long. Any value except -888, including
            // the default 0, is written.
            long lv = timestamp;
            if(lv != -888) {
                values.put("timestamp", lv);
            }
            v = cT;
            if (v != null) {
                values.put("cT",v);
            }
            v = status;
            if (v != null) {
                values.put("status",v);
            }
            v = mT;
            if (v != null) {
                values.put("mT",v);
            }

            v = getUserId();
            if (v != null) {
                values.put("userId", v);
            }

        }

    }

    /**
     * Contact row read by userId from the fixed User table. The class has no toContentValues of
     * its own, so the inherited one adds no columns.
     */
    public static class ContactEntity extends EntityBase implements BoxContract.UserContract {
        /**
         * 用户名
         */
        private String name;

        /**
         * 头像
         */
        private String avatar;

        /**
         * 类型
         */
        private String type;

        /**
         * 手机号
         */
        private String mobile;

        /**
         * Fixed table for queryByUserId.
         */
        private static final Uri CONTENT_URI = BoxContract.User.CONTENT_URI;

        /**
         * fillFromCursor reads these ten columns by position, so their order here fixes the
         * indices it uses, from type at 0 to sId at 9.
         */
        private static final String[] PROJECTION = new String[] {
                "type",
                "name",
                "mobile",
                "phone",
                "email",
                "qq",
                "avatar",
                "status",
                "accountType",
                "sId"
        };


        /**
         * Each column is handed to the setter for the same position in PROJECTION. Index 8,
         * accountType, is read with getInt, and the others are read as strings.
         */
        private static void fillFromCursor(Cursor cursor, ContactEntity ent) {
            ent.setType(cursor.getString(0));
            ent.setName(cursor.getString(1));
            ent.setMobile(cursor.getString(2));
            ent.setPhone(cursor.getString(3));
            ent.setEmail(cursor.getString(4));
            ent.setQq(cursor.getString(5));
            ent.setAvatar(cursor.getString(6));
            ent.setStatus(cursor.getString(7));
            ent.setAccountType(cursor.getInt(8));
            ent.setSId(cursor.getString(9));
        }

        public void setAccountType(int atype) {
        }

        /**
         * 创建一个默认 ContactEntity。
         */
        public ContactEntity() {
        }

        /**
         * 获取用户名
         *
         * @return 返回用户名
         */
        public String getName() {
            return name;
        }

        /**
         * 设置用户名
         *
         * @param name 用户名
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * 获取类型
         *
         * @return 返回类型
         */
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setEmail(String email) {

        }

        /**
         * 获取头像
         *
         * @return 返回头像
         */
        public String getAvatar() {
            return avatar;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setPhone(String phone) {

        }

        /**
         * 设置头像
         *
         * @param avatar 头像
         */
        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setQq(String qq) {

        }

        public void setStatus(String status) {
        }

        /**
         * An empty userId returns null before any query. Otherwise the first row matching the
         * userId column is loaded, and the cursor is closed before the method returns.
         */
        public static ContactEntity queryByUserId(Context context, String userId) {
            if (StringUtils.isEmpty(userId)) {
                return null;
            }
            // No try/finally wraps this read. The cursor is closed only by the closeCursor call
            // below, after fillFromCursor has returned.
            Cursor cursor = queryRows(context, CONTENT_URI, PROJECTION, "userId=?", new String[] {userId});
            ContactEntity entity = null;
            // Covers both a null cursor and an empty result, and in both cases the method returns
            // null.
            if (moveToFirstRow(cursor)) {
                entity = new ContactEntity();
                fillFromCursor(cursor, entity);
            }
            closeCursor(cursor);
            return entity;

        }
        public void setSId(String sId) {
        }
    }

    /**
     * Account row read from the fixed Label table by its autoLogin value. It loads the userId
     * column into the base class, and it has no toContentValues override, so it is used for
     * reading only.
     */
    public static class LoginAccountEntity extends EntityBase implements BoxContract.LabelContract {

        /**
         * 账号名称
         */
        private String accountName;

        private String token;
        /**
         * 颜色
         */
        private String color;

        private String csv;

        /**
         * Fixed table for queryByAutoLogin.
         */
        private static final Uri CONTENT_URI = BoxContract.Label.CONTENT_URI;
        /**
         * fillFromCursor uses these positions directly: accountName 0, password 1, token 2,
         * autoLogin 3, userId 4, lastLoginTime 5, csv 6, fsv 7, bsv 8, sId 9, pasv 10, and the
         * four colours 11 to 14. Reordering this array requires changing those indices.
         */
        private static final String[] PROJECTION = new String[] {
            "accountName",
            "password",
            "token",
                "autoLogin",
            "userId",
                "lastLoginTime",
            "csv",
                "fsv",
            "bsv",
                "sId",
                "pasv",
                "color",
                "fColor",
                "pColor",
                "tColor"
        };

        /**
         * 获取账号名称
         *
         * @return 返回账号名称
         */
        public String getAccountName() {
            return accountName;
        }

        /**
         * 设置账号名称
         * @param accountName 账号名称
         */
        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public String getBsv() {
            return bsv;
        }

        public String getToken() {
            return token;
        }

        public void setCsv(String csv) {
            this.csv = csv;
        }

        public String getCsv() {
            return csv;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }

        public void setFsv(String fsv) {
            this.fsv = fsv;
        }

        public String getFsv() {
            return fsv;
        }

        public void setFColor(String fColor) {
            this.fColor = fColor;
        }

        public String getPasv() {
            return pasv;
        }

        public void setPasv(String pasv) {
            this.pasv = pasv;
        }

        public String getFColor() {
            return fColor;
        }

        public void setPassword(String password) {

        }

        public String getPColor() {
            return pColor;
        }

        public void setPColor(String pColor) {
            this.pColor = pColor;
        }
        public String getTColor() {
            return tColor;
        }
        public void setSId(String sid) {
        }
        public void setTColor(String tColor) {
            this.tColor = tColor;
        }
        public void setLastLoginTime(long lastLoginTime) {
        }

        public void setToken(String token) {
            this.token = token;
        }

        /**
         * Maps the cursor by position in PROJECTION. autoLogin is read with getInt and
         * lastLoginTime with getLong, and the rest are strings.
         */
        private static void fillFromCursor(Cursor cursor, LoginAccountEntity ent) {
            ent.setAccountName(cursor.getString(0));
            ent.setPassword(cursor.getString(1));
            ent.setToken(cursor.getString(2));
            ent.setAutoLogin(cursor.getInt(3));
            // The only place in this file where the base userId is loaded from a cursor column.
            ent.setUserId(cursor.getString(4));
            ent.setLastLoginTime(cursor.getLong(5));
            ent.setCsv(cursor.getString(6));
            ent.setFsv(cursor.getString(7));
            ent.setSId(cursor.getString(9));
            ent.setPasv(cursor.getString(10));
            ent.setColor(cursor.getString(11));
            ent.setFColor(cursor.getString(12));
            ent.setPColor(cursor.getString(13));
            ent.setTColor(cursor.getString(14));
        }

        public void setAutoLogin(int autoLogin) {
        }

        /**
         * Takes ownership of the cursor. It reads at most the first row, then closes the cursor
         * whether or not a row was found, so callers must not use the cursor afterwards. It
         * returns null for a null or empty cursor.
         */
        private static LoginAccountEntity readAccount(Cursor cursor) {
            LoginAccountEntity entity = null;
            if (moveToFirstRow(cursor)) {
                entity = new LoginAccountEntity();
                fillFromCursor(cursor, entity);
            }
            closeCursor(cursor);
            return entity;
        }


        /**
         * Looks up the account whose autoLogin column equals 2, returning the first such row or
         * null.
         */
        public static LoginAccountEntity queryAutoLogin(Context context) {
            return queryByAutoLogin(context, 2);
        }

        /**
         * The int is passed as a bound string argument rather than written into the selection
         * text.
         */
        private static LoginAccountEntity queryByAutoLogin(Context context, int autoLogin) {

            return readAccount(queryRows(context, CONTENT_URI, PROJECTION,
                "autoLogin=?", new String[] {String.valueOf(autoLogin)}));
        }

        /**
         * Declared after the methods that use it, which is allowed because field order does not
         * affect access inside a class.
         */
        private String fsv;

        private String bsv;

        private String pasv;

        private String fColor;

        private String pColor;

        private String tColor;
    }

    /**
     * Message row, and the widest entity in this file. fillFromCursor loads 43 of the 44
     * PROJECTION columns by position. queryByMsgIdAndUser adds title, and toContentValues writes
     * every set field, including several, such as shc, tName, lv, bh, smName and issCount, that
     * PROJECTION does not read.
     */
    public static class ChatMessageEntity extends EntityBase implements BoxContract.MessageContract {
        /**
         * 消息 Id
         */
        private String msgId;

        /**
         * 消息父Id
         */
        private String pMsgId;
        /**
         * 群组号
         */
        private String gNo;

        /**
         * 消息类型
         */
        private String type;

        /**
         * 创建时间
         */
        private long cTime = -888;

        /**
         * 最后修改时间
         */
        private long mTime = -888;

        /**
         * 引用的消息Id
         */
        private String refId;

        /**
         * 发送的消息体
         *
         * @see #type
         */
        private String content;

        /**
         * 本地标志位
         */
        private int ls = -888;

        /**
         * 消息发送者id
         */
        private String fuId;

        /**
         * 消息发送者名称
         */
        private String fun;

        /**
         * 发送者的头像地址
         */
        private String fua;

        /**
         * Read from PROJECTION index 13 and written under the same column name.
         */
        private String fcId;

        /**
         * 群名称
         */
        private String gName;

        /**
         * 课程名称
         */
        private String cName;

        /**
         * 课程id
         */
        private String cId;

        private String nScore;

        private String isc;

        /**
         * lc and cc use the -888 marker. Once fillFromCursor reads them as ints they count as set
         * and are written back.
         */
        private int lc = -888;

        private int cc = -888;

        /**
         * 状态
         */
        private String status;

        /**
         * 扩展字段
         */
        private String ex;

        /**
         * 接收人列表
         */
        private String nuIds;

        /**
         * 消息标签
         */
        private String tags;

        private String et;

        private String rcm;

        private String isP;

        /**
         * 消息类型名称
         */
        private String tName;

        /**
         * Not in PROJECTION, so it stays -888 on loaded entities and toContentValues leaves it
         * out.
         */
        private int shc = -888;

        /**
         * 已读状态
         */
        private int readed;

        /**
         * -888 means "not set". fillFromCursor overwrites it from index 24.
         */
        private int rc = -888;

        private String mJson;

        /**
         * Shares its name with the long local in toContentValues, which is why that method reads
         * it as this.lv.
         */
        private String lv;

        private String re;

        private String smId;

        private String mType;

        private String hC;

        private String bh;

        /**
         * Set through setRevC, and both read and written under the column name "revC".
         */
        private int revCount = -888;

        /**
         * Set through setIss and written under the column name "iss". It is not in PROJECTION, so
         * loaded entities keep -888 and omit it.
         */
        private int issCount = -888;

        /**
         * Starts at 0, while toContentValues compares it with -888, so the cCount column is
         * written, as 0, unless it was explicitly set to -888.
         */
        private int cCount;

        /**
         * 消息标题
         */
        private String title;

        private String clientId;

        private String smName;

        /**
         * 置顶
         */
        private int isTop;

        private String topTime;

        private String topType;

        private String mainDisplay;

        private String parentType;

        public String getRcm() {
            return rcm;
        }

        public String getNScore() {
            return nScore;
        }

        public String getMsgId() {
            return msgId;
        }

        public String getPMsgId() {
            return pMsgId;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getEt() {
            return et;
        }

        public String getEx() {
            return ex;
        }

        public String getStatus() {
            return status;
        }

        public String getIsP() {
            return isP;
        }

        public int getReaded() {
            return readed;
        }

        public String getGNo() {
            return gNo;
        }

        public String getRefId() {
            return refId;
        }

        public String getContent() {
            return content;
        }

        public String getFuId() {
            return fuId;
        }

        public String getFun() {
            return fun;
        }

        public String getFua() {
            return fua;
        }

        public String getFcId() {
            return fcId;
        }

        public String getIsc() {
            return isc;
        }

        public String getNuIds() {
            return nuIds;
        }

        public String getRe() {
            return re;
        }

        public String getTags() {
            return tags;
        }

        public String getMType() {
            return mType;
        }

        public String getCId() {
            return cId;
        }

        public String getCName() {
            return cName;
        }

        public String getMJson() {
            return mJson;
        }

        public void setRcm(String rcm) {
            this.rcm = rcm;
        }

        public void setNScore(String nScore) {
            this.nScore = nScore;
        }

        public void setBh(String bh) {
            this.bh = bh;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setPMsgId(String pMsgId) {
            this.pMsgId = pMsgId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setRc(int rc) {
            this.rc = rc;
        }

        public void setEt(String et) {
            this.et = et;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setIsP(String isP) {
            this.isP = isP;
        }

        public void setReaded(int readed) {
            this.readed = readed;
        }

        public void setGNo(String gNo) {
            this.gNo = gNo;
        }

        public void setMainDisplay(String mainDisplay) {
            this.mainDisplay = mainDisplay;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setLv(String lv) {
            this.lv = lv;
        }

        public void setFuId(String fuId) {
            this.fuId = fuId;
        }

        public void setFun(String fun) {
            this.fun = fun;
        }

        public void setFua(String fua) {
            this.fua = fua;
        }

        public void setFcId(String fcId) {
            this.fcId = fcId;
        }

        public void setIsc(String isc) {
            this.isc = isc;
        }

        public void setNuIds(String nuIds) {
            this.nuIds = nuIds;
        }

        public void setGName(String gName) {
            this.gName = gName;
        }

        public void setRe(String re) {
            this.re = re;
        }

        public void setSmId(String smId) {
            this.smId = smId;
        }

        public void setSmName(String smName) {
            this.smName = smName;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public void setMType(String mType) {
            this.mType = mType;
        }

        public void setTName(String tName) {
            this.tName = tName;
        }

        public void setMJson(String mJson) {
            this.mJson = mJson;
        }

        public void setHC(String hC) {
            this.hC = hC;
        }

        /**
         * Stored as given. It is read from PROJECTION index 43 and written to the parentType
         * column.
         */
        public void setParentType(String parentType) { this.parentType = parentType;}
        public void setTopTime(String topTime) {
            this.topTime = topTime;
        }
        public void setTopType(String topType) {
            this.topType = topType;
        }
        public void setCCount(int cCount) {
            this.cCount = cCount;
        }


        public void setCTime(long time) {
            cTime = time;
        }

        public void setMTime(long time) {
            mTime = time;
        }

        /**
         * The setter name and the column name ("iss") differ from the field name issCount.
         */
        public void setIss(int iss) {
            this.issCount = iss;
        }

        public void setShc(int shc) {
            this.shc = shc;
        }

        public void setCId(String cId) {
            this.cId = cId;
        }

        public void setIsTop(int isTop) {
            this.isTop = isTop;
        }

        public void setCName(String cName) {
            this.cName = cName;
        }

        public void setLc(int lc) {
            this.lc = lc;
        }

        public void setLs(int ls) {
            this.ls = ls;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setCc(int cc) {
            this.cc = cc;
        }

        /**
         * Stores into revCount, which toContentValues writes under the column "revC".
         */
        public void setRevC(int revC) {
            this.revCount = revC;
        }

        /**
         * fillFromCursor relies on this exact order. _id is 0 and parentType is 43, and index 20
         * (title) is skipped there and read by queryByMsgIdAndUser. A new column must be appended,
         * or every index after it shifts.
         */
        private static final String[] PROJECTION = new String[] {
            "_id",
            "msgId",
            "pMsgId",
            "gNo",
            "type",
            "cTime",
            "mTime",
            "refId",
            "content",
            "ls",
            "fuId",
            "fun",
            "fua",
            "fcId",
            "lc",
            "cc",
            "status",
            "ex",
            "nuIds",
            "tags",
            "title",
            "et",
            "isP",
            "readed",
            "rc",
            "gName",
            "cId",
            "cName",
            "nScore",
            "smId",
            "isc",
            "mType",
            "mJson",
            "hC",
            "cCount",
            "rcm",
            "clientId",
                "isTop",
                "topTime",
                "topType",
            "revC",
            "re",
            "mainDisplay",
                "parentType"
        };

        /**
         * One-column projection so that the batched lookup returns msgId strings.
         */
        private static final String[] MSG_ID_PROJECTION = new String[] {
            "msgId"
        };

        /**
         * One-column projection so that the batched lookup returns refId strings.
         */
        private static final String[] REF_ID_PROJECTION = new String[] {
            "refId"
        };

        /**
         * Returns the type column of the first row for msgId and userId, or null when there is
         * none. readFirstString closes the cursor, so the caller holds no resource.
         */
        public static String queryTypeByMsgId(Context context, Uri uri, String msgId, String userId) {
            Cursor cursor = queryRows(context, uri,
                    new String[] { "type" }, "msgId=? AND userId=?", new String[] {msgId, userId });
            return readFirstString(cursor);
        }

        /**
         * Returns the distinct msgId strings from the array that exist for userId, querying at
         * most 900 per batch. It returns null for an empty array or no match.
         */
        public static ArrayList<String> queryMsgIds(Context context, Uri uri, String[] msgIds, String userId) {
            return queryByUserId(context, uri, MSG_ID_PROJECTION, "msgId", msgIds, "userId", userId);
        }

        /**
         * Maps by PROJECTION position. The mapping jumps from index 19 (tags) to 21 (et), because
         * title at 20 is set by queryByMsgIdAndUser. cCount (34) is read before hC (33), which has
         * no effect since each read uses an explicit index.
         */
        private static void fillFromCursor(Cursor cursor, ChatMessageEntity ent) {
            // _id lands in the base rowId, which AttachmentEntity-style updates by _id would need.
            // Nothing here writes it back.
            ent.setRowId(cursor.getLong(0));
            ent.setMsgId(cursor.getString(1));
            ent.setPMsgId(cursor.getString(2));
            ent.setGNo(cursor.getString(3));
            ent.setType(cursor.getString(4));
            ent.setCTime(cursor.getLong(5));
            ent.setMTime(cursor.getLong(6));
            ent.setRefId(cursor.getString(7));
            ent.setContent(cursor.getString(8));
            ent.setLs(cursor.getInt(9));
            ent.setFuId(cursor.getString(10));
            ent.setFun(cursor.getString(11));
            ent.setFua(cursor.getString(12));
            ent.setFcId(cursor.getString(13));

            ent.setLc(cursor.getInt(14));
            ent.setCc(cursor.getInt(15));

            ent.setStatus(cursor.getString(16));
            ent.setEx(cursor.getString(17));
            ent.setNuIds(cursor.getString(18));
            ent.setTags(cursor.getString(19));

            // Index 21 is et. Index 20 is title, and this method does not read it.
            ent.setEt(cursor.getString(21));
            ent.setIsP(cursor.getString(22));
            ent.setReaded(cursor.getInt(23));
            ent.setRc(cursor.getInt(24));
            ent.setGName(cursor.getString(25));
            ent.setCId(cursor.getString(26));
            ent.setCName(cursor.getString(27));
            ent.setNScore(cursor.getString(28));
            ent.setSmId(cursor.getString(29));
            ent.setIsc(cursor.getString(30));
            ent.setMType(cursor.getString(31));
            ent.setMJson(cursor.getString(32));
            ent.setCCount(cursor.getInt(34));
            ent.setHC(cursor.getString(33));
            ent.setRcm(cursor.getString(35));
            ent.setClientId(cursor.getString(36));
            ent.setIsTop(cursor.getInt(37));
            ent.setTopTime(cursor.getString(38));
            ent.setTopType(cursor.getString(39));
            ent.setRevC(cursor.getInt(40));
            ent.setRe(cursor.getString(41));
            ent.setMainDisplay(cursor.getString(42));
            ent.setParentType(cursor.getString(43));
        }

        /**
         * Loads the first row for msgId and userId from the caller's Uri with the full projection,
         * or returns null. The finally block closes the cursor even if filling fails.
         */
        public static ChatMessageEntity queryByMsgIdAndUser(Context context,Uri uri, String msgId, String userId) {
            ChatMessageEntity entity = null;
            Cursor cursor = null;
            try {
                cursor = queryRows(context, uri, PROJECTION, "msgId=? AND userId=?", new String[] {msgId, userId });
                if (moveToFirstRow(cursor)) {
                    entity = new ChatMessageEntity();
                    fillFromCursor(cursor, entity);
                    // title sits at PROJECTION index 20, which fillFromCursor skips, so it is read
                    // here while the cursor is still on the same row.
                    entity.setTitle(cursor.getString(20));
                }
            } finally {
                closeCursor(cursor);
            }
            return entity;
        }

        /**
         * Batched lookup of the refId values, among the given ones, that exist for userId.
         * Duplicate rows collapse within one batch only.
         */
        public static ArrayList<String> queryRefIds(Context context, Uri uri, String[] refIds, String userId) {
            return queryByUserId(context, uri, REF_ID_PROJECTION, "refId", refIds, "userId", userId);
        }


        /**
         * Puts each field whose value differs from its marker. Strings use null, most numbers use
         * -888, and readed and isTop use -1. The method writes no _id, so callers pass a separate
         * selection when updating.
         */
        public void toContentValues(ContentValues values) {

            String v = getUserId();
            if (v != null) {
                values.put("userId", v);
            }

            v = msgId;
            if (v != null) {
                values.put("msgId", v);
            }
            v = pMsgId;
            if (v != null) {
                values.put("pMsgId", v);
            }
            v = gNo;
            if (v != null) {
                values.put("gNo", v);
            }
            v = type;
            if (v != null) {
                values.put("type", v);
            }
            // A long local named lv is declared here, and it hides the String field lv for the
            // rest of the method.
            long lv = cTime;
            if (lv != -888) {
                values.put("cTime", lv);
            }
            lv = mTime;
            if (lv != -888) {
                values.put("mTime", lv);
            }
            v = refId;
            if (v != null) {
                values.put("refId", v);
            }

            v = content;
            if (v != null) {
                values.put("content", v);
            }
            int iv = ls;
            if (iv != -888) {
                values.put("ls", iv);
            }
            v = fuId;
            if (v != null) {
                values.put("fuId", v);
            }
            v = fun;
            if (v != null) {
                values.put("fun", v);
            }
            v = fua;
            if (v != null) {
                values.put("fua", v);
            }
            v = fcId;
            if (v != null) {
                values.put("fcId", v);
            }

            iv = lc;
            if (iv != -888) {
                values.put("lc", iv);
            }
            iv = cc;
            if (iv != -888) {
                values.put("cc", iv);
            }

            v = status;
            if (v != null) {
                values.put("status", v);
            }
            v = ex;
            if (v != null) {
                values.put("ex", v);
            }
            v = title;
            if (v != null) {
                values.put("title", v);
            }
            v = nuIds;
            if (v != null) {
                values.put("nuIds", v);
            }
            v = tags;
            if (v != null) {
                values.put("tags", v);
            }
            v = et;
            if (v != null) {
                values.put("et", v);
            }
            v = tName;
            if (v != null) {
                values.put("tName", v);
            }

            iv = shc;
            if (iv != -888) {
                values.put("shc", iv);
            }

            v = isP;
            if (v != null) {
                values.put("isP", v);
            }
            // readed is tested against -1 rather than -888. Its field starts at 0, so the readed
            // column is written as 0 unless set to -1.
            iv = readed;
            if (iv != -1) {
                values.put("readed", iv);
            }
            iv = rc;
            if (iv != -888) {
                values.put("rc", iv);
            }
            v = gName;
            if (v != null) {
                values.put("gName", v);
            }
            v = cId;
            if (v != null) {
                values.put("cId", v);
            }
            v = cName;
            if (v != null) {
                values.put("cName", v);
            }
            // The field revCount goes to the column "revC", the same name PROJECTION reads it
            // from.
            iv = revCount;
            if (iv != -888) {
                values.put("revC", iv);
            }
            v = nScore;
            if (v != null) {
                values.put("nScore", v);
            }
            // The field issCount is written under the column "iss".
            iv = issCount;
            if (iv != -888) {
                values.put("iss", iv);
            }
            v = bh;
            if (v != null) {
                values.put("bh", v);
            }

            v = smId;
            if (v != null) {
                values.put("smId", v);
            }

            v = smName;
            if (v != null) {
                values.put("smName", v);
            }

            // The this. prefix is required here because the long local lv hides the String field.
            v = this.lv;
            if (v != null) {
                values.put("lv", v);
            }
            v = isc;
            if (v != null) {
                values.put("isc", v);
            }

            v = mType;
            if (v != null) {
                values.put("mType", v);
            }
            v = mJson;
            if (v != null) {
                values.put("mJson", v);
            }
            iv = cCount;
            if (iv != -888) {
                values.put("cCount", iv);
            }
            v = hC;
            if (v != null) {
                values.put("hC", v);
            }
            v = rcm;
            if (v != null) {
                values.put("rcm", v);
            }
            v = clientId;
            if (v != null) {
                values.put("clientId", v);
            }

            // Like readed, isTop defaults to 0 and is skipped only when it is -1.
            iv = isTop;
            if(iv != -1) {
                values.put("isTop", iv);
            }
            v = topTime;
            if(v != null) {
                values.put("topTime", v);
            }
            v = topType;
            if(v != null) {
                values.put("topType",v);
            }

            v = re;
            if (v!= null) {
                values.put("re",v);
            }

            v = mainDisplay;
            if (v != null) {
                values.put("mainDisplay",v);
            }

            v = parentType;
            if (v != null) {
                values.put("parentType",v);
            }
        }
    }

    //===================================
    //  自定义方法
    //===================================

    // 单次 IN 查询允许的最大参数个数，超过时分批查询
    private static final int IN_PERFORMANCE_THRESHOLD = 900;

    /**
     * Reads column 0 of the first row, or returns null for a null or empty cursor. The finally
     * block always closes the cursor, so callers pass it in and must not use it again.
     */
    public static String readFirstString(Cursor cursor) {
        try {
            return moveToFirstRow(cursor) ? cursor.getString(0) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * In String.format, "%%" produces a literal percent sign. A key "abc" becomes "%abc%", a LIKE
     * pattern matching any text that contains it. Percent and underscore characters inside key are
     * not escaped and act as LIKE wildcards.
     */
    public static String toLikePattern(String key) {
        return String.format("%%%s%%", key);
    }

    /**
     * Null-safe. It returns false both for a null cursor and for an empty result, which lets the
     * callers treat "no cursor" and "no rows" alike.
     */
    public static boolean moveToFirstRow(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * A null cursor counts as zero rows, which lets the list queries fall through and return null.
     */
    public static int countRows(Cursor cursor) {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Skips null and already closed cursors, so it can be called unconditionally in finally blocks
     * and after readers that have closed their cursor already.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Appends one placeholder per value, with a leading space. A count of 3 gives " (?,?,?)". Any
     * count of 1 or less still yields " (?)", so callers must match that with exactly one
     * argument.
     */
    public static void appendPlaceholders(int count, StringBuilder sb) {
        sb.append(" (?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        sb.append(')');
    }

    /**
     * Returns the number of rows the provider reports as changed, which updateLs turns into a
     * boolean.
     */
    public static int updateRows(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        return context.getContentResolver().update(uri, values, where, selectionArgs);
    }

    /**
     * Passes no sort order, so row order is up to the provider. ContentResolver.query may return
     * null, which is why every reader here checks for a null cursor.
     */
    public static Cursor queryRows(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
    }

    /**
     * Builds the common case of queryInBatches: no prefix selection, the key column matched
     * against values, and one extra "userIdColumn=?" condition bound to userId. A null or empty
     * values array returns null without any query.
     */
    public static ArrayList<String> queryByUserId(Context context, Uri uri, String[] projection, String column,
                                                  String[] values, String userIdColumn, String userId) {
        return values != null && values.length >= 1 ? queryInBatches(context, uri, projection, null, null, column,
                values, new String[] { userIdColumn }, new String[] { userId }) : null;
    }

    /**
     * Values up to 900 become one query. Larger arrays are split into consecutive slices, and the
     * method calls itself on each slice so that every slice takes the single-query path. It
     * returns null when values is empty or no batch finds anything. Duplicates are removed within
     * a batch only, so the same value can appear once per batch.
     */
    public static ArrayList<String> queryInBatches(Context context, Uri uri, String[] projection, StringBuilder selection,
                                                   String[] selectionArgs, String column, String[] values, String[] andColumns,String[] andValues) {
        if (values == null || values.length < 1) {
            return null;
        }
        int valuesLength = values.length;
        // For 900 or fewer values one query suffices, so the selection and its argument array are
        // built once and read with duplicate filtering on.
        if (valuesLength <= IN_PERFORMANCE_THRESHOLD) {
            StringBuilder newSelection = new StringBuilder();
            // The caller's selection text becomes the prefix, and buildSelectionArgs appends the
            // key column directly after it. A non-null selection must therefore end with its own
            // connector, such as " AND ".
            if (selection != null) {
                newSelection.append(selection);
            }
            String[] newSelectArgs = buildSelectionArgs(newSelection, selectionArgs, column, values,
                    andColumns, andValues);
            // readStrings keeps only column 0 and drops repeated values. The projection's first
            // column decides what is returned.
            return readStrings(queryRows(context, uri, projection, newSelection.toString(), newSelectArgs), true);
        }
        // Float division rounded up gives the number of slices. For 2000 values, 2000 / 900 = 2.22
        // rounds up to 3 runs.
        int runs = (int) Math.ceil(valuesLength / (float) IN_PERFORMANCE_THRESHOLD);
        ArrayList<String> results = null;
        for (int i = 0; i < runs; i++) {
            String[] selectArgs;
            // The last slice takes the remainder. With 2000 values, slices 0 and 1 hold 900 each
            // and slice 2 holds 2000 - 1800 = 200.
            if (i == runs - 1) {
                selectArgs = new String[valuesLength - (i * IN_PERFORMANCE_THRESHOLD)];
            } else {
                selectArgs = new String[IN_PERFORMANCE_THRESHOLD];
            }
            // Copies the slice starting at i * 900, so with 2000 values the copies start at 0, 900
            // and 1800.
            System.arraycopy(values, i * IN_PERFORMANCE_THRESHOLD, selectArgs, 0, selectArgs.length);
            // Each slice has at most 900 values, so the recursive call never splits again. The
            // caller's selection and arguments are reused unchanged for every slice.
            ArrayList<String> queried = queryInBatches(context, uri, projection, selection, selectionArgs, column,
                    selectArgs, andColumns, andValues);
            // Batches with no matches are skipped, so results stays null if every batch comes back
            // empty.
            if (queried == null || queried.isEmpty()) {
                continue;
            }
            if (results == null) {
                results = new ArrayList<String>();
            }
            results.addAll(queried);
            // Clearing the batch list after copying releases its references. The results list
            // keeps its own copies of the references.
            queried.clear();
        }
        return results;
    }

    /**
     * A single value gives "=?", and more give " IN (?,...)". For 1 id the clause reads "mId=?".
     * For 3 it reads "mId IN (?,?,?)".
     */
    public static void appendInClause(int propertyCount, StringBuilder selection) {
        if (propertyCount == 1) {
            selection.append("=?");
        } else {
            selection.append(" IN");
            appendPlaceholders(propertyCount, selection);
        }
    }

    /**
     * Appends keyColumn, its equality or IN clause, and one " AND col=?" per extra column, and
     * returns the arguments in placeholder order: existing, ids, then andValues. For example,
     * "mId", ids ["a","b"], andColumns ["userId"] and andValues ["u"] give the selection "mId IN
     * (?,?) AND userId=?" with arguments ["a","b","u"].
     */
    public static String[] buildSelectionArgs(StringBuilder selection, String[] existingSelectionArgs, String keyColumn,
            String[] ids, String[] andColumns, String[] andValues) {
        int existingArgsCount = existingSelectionArgs != null ? existingSelectionArgs.length : 0;
        int idsCount = ids.length;
        int andColumnsCount = andColumns != null ? andColumns.length : 0;
        selection.append(keyColumn);
        // The array is sized for all three groups. The existing arguments come first because the
        // caller's selection text precedes the key column.
        String[] newSelectArgs = new String[existingArgsCount + idsCount + andColumnsCount];
        appendInClause(idsCount, selection);
        if (existingArgsCount > 0) {
            System.arraycopy(existingSelectionArgs, 0, newSelectArgs, 0, existingArgsCount);
        }
        System.arraycopy(ids, 0, newSelectArgs, existingArgsCount, idsCount);
        if (andColumnsCount > 0) {
            for (int i = 0; i < andColumnsCount; i++) {
                selection.append(" AND ").append(andColumns[i]).append("=?");
            }
            // Copies as many andValues as there are andColumns, so andValues must be at least that
            // long or arraycopy throws.
            System.arraycopy(andValues, 0, newSelectArgs, existingArgsCount + idsCount, andColumnsCount);
        }
        return newSelectArgs;
    }

    /**
     * Collects column 0 of every row. When isDistrinct is true, values already in the list are
     * skipped, using a linear contains scan per row. It returns null rather than an empty list for
     * a null or empty cursor, and always closes the cursor.
     */
    public static ArrayList<String> readStrings(Cursor cursor, boolean isDistrinct) {
        try {
            if (countRows(cursor) > 0) {
                ArrayList<String> values = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    // Only the first column is read, whatever the projection holds beyond it.
                    String value = cursor.getString(0);
                    // 过滤重复值
                    if (isDistrinct && values.contains(value)) {
                        continue;
                    }
                    values.add(value);
                }
                return values;
            }
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Notice row that can be written through toContentValues and looked up in batches by msgId.
     * The batched lookup checks only which msgIds already exist and loads no full entity.
     */
    public static class NoticeEntity extends EntityBase implements BoxContract.SmsgContract {

        /**
         * id
         */
        private String msgId;

        /**
         * 标题
         */
        private String title;

        /**
         * 消息内容
         */
        private String content;

        private String ex;

        /**
         * Written under the column "gNO", with its capitalisation kept, although the setter is
         * setGNo.
         */
        private String gNO;

        /**
         * 开始时间
         */
        private long sTime;

        private String iAction;

        /**
         * 结束时间
         */
        private long eTime;

        /**
         * 创建时间
         */
        private long cTime;

        /**
         *  最后修改时间
         */
        private long modifyTime;

        /**
         * 状态
         */
        private String status;

        /**
         * Fixed table, so the queryMsgIds of this class needs no Uri parameter.
         */
        public static final Uri CONTENT_URI = BoxContract.Smsg.CONTENT_URI;

        /**
         * A single msgId column, so the batched lookup returns msgId strings.
         */
        public static final String[] PROJECTION = new String[] {
                "msgId"
        };

        public NoticeEntity() {
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setGNo(String gNO) {
            this.gNO = gNO;
        }

        public void setIAction(String iAction) {
            this.iAction = iAction;
        }

        public void setCTime(long cTime) {
            this.cTime = cTime;
        }

        public void setETime(long eTime) {
            this.eTime = eTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setSTime(long sTime) {
            this.sTime = sTime;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        /**
         * Returns the distinct msgIds from the array that exist for userId in the Smsg table, or
         * null for an empty array or no match.
         */
        public static ArrayList<String> queryMsgIds(Context context, String[] msgIds, String userId) {
            return queryByUserId(context, CONTENT_URI, PROJECTION, "msgId", msgIds, "userId", userId);
        }

        /**
         * Strings are written when non-null. The long fields start at 0 but are compared with
         * -888, so sTime, eTime, cTime and modifyTime are written, as 0 when never set, unless
         * they were set to -888.
         */
        public void toContentValues(ContentValues values) {
            String v = msgId;
            if (v != null) {
                values.put("msgId",v);
            }
            v = title;
            if (v != null) {
                values.put("title",v);
            }
            v = content;
            if (v != null) {
                values.put("content",v);
            }
            v = ex;
            if (v != null) {
                values.put("ex",v);
            }
            v = gNO;
            if (v != null) {
                values.put("gNO",v);
            }
            v = iAction;
            if (v != null) {
                values.put("iAction",v);
            }
            // A long local reused for all four timestamps, checked against the same -888 marker.
            long l = sTime;
            if (l != -888) {
                values.put("sTime",l);
            }
            l = eTime;
            if(l != -888) {
                values.put("eTime",l);
            }
            l = cTime;
            if(l != -888) {
                values.put("cTime",l);
            }
            l = modifyTime;
            if(l != -888) {
                values.put("modifyTime",l);
            }
            v = status;
            if(v != null) {
                values.put("status",v);
            }

            v = getUserId();
            if (v != null) {
                values.put("userId",v);
            }


        }
    }

    /**
     * Row written through toContentValues and checked for existence by rId in batches. Two fields
     * are stored under shorter column names: startTime as "sT" and endTime as "eT".
     */
    public static class ReceiptEntity extends EntityBase implements BoxContract.AdContract {

        private String rId;

        private String mId;

        private String aId;

        /**
         * 地址
         */
        private String address;

        /**
         * 开始时间
         */
        private String startTime;

        /**
         * 结束时间
         */
        private String endTime;

        /**
         * 状态
         */
        private String status;

        /**
         * One-column projection so that the batched lookup returns rId strings.
         */
        private static final String[] ROW_PROJECTION = new String[] {
                "rId"
        };

        /**
         * 创建一个默认 ReceiptEntity。
         */
        public ReceiptEntity() {
        }

        public String getStatus() {
            return status;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setRId(String rId) {
            this.rId = rId;
        }

        public void setAId(String aId) {
            this.aId = aId;
        }

        public void setMId(String mId) {
            this.mId = mId;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        /**
         * Batched existence check of the given rIds for userId against the caller's Uri. It
         * returns null for an empty array or no match.
         */
        public static ArrayList<String> queryByRId(Context context, Uri uri, String[] rIds, String userId) {
            return queryByUserId(context, uri, ROW_PROJECTION, "rId", rIds, "userId", userId);
        }

        /**
         * Calls the no-op base method, then writes every non-null string field. Only startTime and
         * endTime use column names that differ from their field names.
         */
        public void toContentValues(ContentValues values) {
            super.toContentValues(values);

            String v = rId;
            if (v != null) {
                values.put("rId", v);
            }
            v = mId;
            if (v != null) {
                values.put("mId", v);
            }
            v = aId;
            if (v != null) {
                values.put("aId", v);
            }
            v = address;
            if (v != null) {
                values.put("address", v);
            }
            // startTime is written under the column "sT", not "startTime".
            v = startTime;
            if (v != null) {
                values.put("sT", v);
            }
            v = endTime;
            if (v != null) {
                values.put("eT", v);
            }
            v = status;
            if (v != null) {
                values.put("status", v);
            }

            v = getUserId();
            if (v != null) {
                values.put("userId", v);
            }
        }
    }

    /**
     * Attachment of a message. Entities are loaded by msgId, optionally limited to rows with no
     * remote uri yet, and the ls column can be changed on its own by row id through updateLs.
     */
    public static class AttachmentEntity extends EntityBase implements BoxContract.AttachmentContract {
        /**
         * 消息 id
         */
        private String msgId;

        /**
         * 本地uri
         */
        private String lUri;

        /**
         * 远程uri
         */
        private String rUri;

        /**
         * 附件文件名
         */
        private String name;

        /**
         * 附件大小
         */
        private String size;

        /**
         * 附件类型
         */
        private String type;

        /**
         * 附件id
         */
        private String aId;

        private String rm;

        /**
         * 扩展字段
         */
        private String ex;

        /**
         * 当前对象被创建时间
         */
        private long cTime = -888;

        /**
         * 当前对象最后一次被修改时间
         */
        private long mTime = -888;

        /**
         * wTime uses the -888 marker. fillFromCursor reads it as a long, after which it counts as
         * set.
         */
        private long wTime = -888;

        /**
         * dr is declared long, while fillFromCursor reads it with getInt and widens the value.
         */
        private long dr = -888;

        /**
         * 当前对象状态
         */
        private String status;

        /**
         * 描述
         */
        private String desc;

        /**
         * Starts at 0, and toContentValues skips ls only when it is 0. A value of 0 can therefore
         * only be stored through updateLs.
         */
        private int ls;

        /**
         * Positions used by fillFromCursor: _id 0, aId 1, msgId 2, type 3, lUri 4, rUri 5, name 6,
         * size 7, ls 8, rm 9, ex 10, wTime 11, dr 12, status 13, desc 14, cTime 15. mTime is
         * written by toContentValues but never read.
         */
        public static final String[] PROJECTION = new String[] {
                "_id",
                "aId",
                "msgId",
                "type",
                "lUri",
                "rUri",
                "name",
                "size",
                "ls",
                "rm",
                "ex",
                "wTime",
                "dr",
                "status",
                "desc",
                "cTime"
        };

        /**
         * One-column projection so that the batched lookup returns aId strings.
         */
        private static final String[] ID_PROJECTION = new String[] {
                "aId"
        };

        public void setLs(int ls) {
            this.ls = ls;
        }

        public String getLUri() {
            return lUri;
        }

        public String getStatus() {
            return status;
        }

        public long getDr() {
            return dr;
        }

        public int getLs() {
            return ls;
        }

        public String getRm() {
            return rm;
        }

        public String getSize() {
            return size;
        }

        public String getRUri() {
            return rUri;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public AttachmentEntity() {
        }

        public void setRm(String rm) {
            this.rm = rm;
        }

        public void setCTime(long time) {
            cTime = time;
        }

        public void setAId(String aId) {
            this.aId = aId;
        }

        public void setDr(long dr) {
            this.dr = dr;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public void setWTime(long time) {
            wTime = time;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setLUri(String lUri) {
            this.lUri = lUri;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setMTime(long time) {
            mTime = time;
        }

        public void setRUri(String rUri) {
            this.rUri = rUri;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * The array is matched against the aId column, despite its msgIds name. The method returns
         * the distinct aIds found for userId, or null.
         */
        public static ArrayList<String> queryAIds(Context context, Uri uri, String[] msgIds, String userId) {
            return queryByUserId(context, uri, ID_PROJECTION, "aId", msgIds, "userId", userId);
        }

        /**
         * Loads every attachment row for msgId and userId, or returns null when there are none.
         */
        public static ArrayList<AttachmentEntity> queryByMsgId(Context context, Uri uri, String msgId, String userId) {
            Cursor cursor = null;
            ArrayList<AttachmentEntity> entities = null;
            try {
                cursor = queryRows(context, uri, PROJECTION,
                        "msgId=? AND userId=?", new String[] {msgId, userId });
                if(countRows(cursor) > 0) {
                    entities = new ArrayList<AttachmentEntity>();
                    while(cursor.moveToNext()) {
                        AttachmentEntity entity = new AttachmentEntity();
                        entities.add(entity);
                        fillFromCursor(cursor, entity);
                    }
                }
            } finally {
                closeCursor(cursor);
            }
            return entities;
        }

        /**
         * Maps PROJECTION by position and stores _id in rowId, which can later be passed to
         * updateLs.
         */
        public static void fillFromCursor(Cursor cursor, AttachmentEntity ent) {
            ent.setRowId(cursor.getLong(0));
            ent.setAId(cursor.getString(1));
            ent.setMsgId(cursor.getString(2));
            ent.setType(cursor.getString(3));
            ent.setLUri(cursor.getString(4));
            ent.setRUri(cursor.getString(5));

            ent.setName(cursor.getString(6));
            ent.setSize(cursor.getString(7));
            ent.setLs(cursor.getInt(8));
            ent.setRm(cursor.getString(9));
            ent.setEx(cursor.getString(10));
            ent.setWTime(cursor.getLong(11));

            // dr is read as an int, so a value outside int range would not survive the read even
            // though the field is a long.
            ent.setDr(cursor.getInt(12));
            ent.setStatus(cursor.getString(13));
            ent.setDesc(cursor.getString(14));
            ent.setCTime(cursor.getLong(15));
        }

        /**
         * Sets only the ls column of the row whose _id equals rowId. It returns true when the
         * provider reports at least one changed row and false otherwise, including when no row has
         * that id.
         */
        public static boolean updateLs(Context context, Uri uri, long rowId, int number) {
            ContentValues values = new ContentValues(1);
            values.put("ls", number);
            // rowId is bound as a string argument to match _id, which identifies at most one row.
            int count = updateRows(context, uri, values, "_id=?", new String[] { String.valueOf(rowId ) });
            if (count > 0) {
                return true;
            }
            return false;
        }

        /**
         * Returns the attachments of msgId and userId that still have no remote uri, or null when
         * none are pending.
         */
        public static ArrayList<AttachmentEntity> queryPendingUpload(Context context, Uri uri, String msgId, String userId) {
            Cursor cursor = null;
            ArrayList<AttachmentEntity> entities = null;
            try {
                // Both tests are needed: in SQL, rUri='' does not match a NULL rUri, so the NULL
                // case is checked separately.
                cursor = queryRows(context, uri, PROJECTION, "msgId=? AND userId=? AND (rUri='' OR rUri IS NULL)",
                        new String[] {msgId, userId });
                if(countRows(cursor) > 0) {
                    entities = new ArrayList<AttachmentEntity>();
                    while(cursor.moveToNext()) {
                        AttachmentEntity entity = new AttachmentEntity();
                        entities.add(entity);
                        fillFromCursor(cursor, entity);
                    }
                }
            } finally {
                closeCursor(cursor);
            }
            return entities;
        }

        /**
         * Writes userId first and then every set field. ls is skipped only at 0, and the long
         * fields are skipped at -888. No _id is written, so updates of a single row rely on a
         * selection such as the one in updateLs.
         */
        @Override
        public void toContentValues(ContentValues values) {
            String v = getUserId();
            if (v != null) {
                values.put("userId", v);
            }
            v = aId;
            if (v != null) {
                values.put("aId", v);
            }
            v = msgId;
            if (v != null) {
                values.put("msgId", v);
            }
            v = type;
            if (v != null) {
                values.put("type", v);
            }
            v = lUri;
            if (v != null) {
                values.put("lUri", v);
            }
            v = rUri;
            if (v != null) {
                values.put("rUri", v);
            }

            v = name;
            if (v != null) {
                values.put("name", v);
            }
            v = size;
            if (v != null) {
                values.put("size", v);
            }

            // 0 is both the default of ls and its skip value, so an unset ls leaves any stored
            // value untouched.
            int iv = ls;
            if (iv != 0) {
                values.put("ls", iv);
            }
            v = status;
            if (v != null) {
                values.put("status", v);
            }

            // A loaded entity carries dr from the cursor, so it no longer equals -888 and is
            // written back.
            long lv = dr;
            if (lv != -888) {
                values.put("dr", lv);
            }
            lv = cTime;
            if (lv != -888) {
                values.put("cTime", lv);
            }
            lv = mTime;
            if (lv != -888) {
                values.put("mTime", lv);
            }

            v = rm;
            if (v != null) {
                values.put("rm", v);
            }
            v = ex;
            if (v != null) {
                values.put("ex", v);
            }
            lv = wTime;
            if (lv != -888) {
                values.put("wTime", lv);
            }
            v = desc;
            if (v != null) {
                values.put("desc", v);
            }
        }
    }

    /**
     * Reply row. It is loaded by rId through FULL_PROJECTION and written through toContentValues,
     * and batched lookups check which rIds or refIds exist for a user.
     */
    public static class ReplyEntity extends EntityBase implements BoxContract.RecordContract {
        /**
         * 回复id
         */
        private String rId;

        /**
         * 消息Id
         */
        private String mId;

        /**
         * 群组号
         */
        private String gNo;

        /**
         * 消息发送者id
         */
        private String fuId;

        /**
         * 消息发送者名称
         */
        private String fun;

        /**
         * 发送者的头像地址
         */
        private String fua;

        /**
         * 发送的消息体
         */
        private String content;

        /**
         * 本地标志位
         */
        private int ls = -888;

        /**
         * 当前对象被创建时间
         */
        private long cTime = -888;

        /**
         * 当前对象最后一次修改时间
         */
        private long mTime = -888;

        /**
         * 引用的消息Id
         */
        private String refId;

        /**
         * 状态
         */
        private String status;

        private String fcId;

        /**
         * 接收人列表
         */
        private String nuIds;

        private String tuId;

        private String tuName;

        private String tuAvatar;

        /**
         * fillFromCursor reads these fifteen columns by position, from _id at 0 to nuIds at 14.
         * status, cTime and mTime are not included, so loaded replies keep their defaults for
         * them.
         */
        private static final String[] FULL_PROJECTION = new String[] {
            "_id",
            "rId",
            "mId",
            "gNo",
            "fuId",
            "fun",
            "fua",
            "content",
            "ls",
            "refId",
            "fcId",
            "tuId",
            "tuName",
            "tuAvatar",
            "nuIds"
        };

        /**
         * One-column projection so that the batched lookup returns rId strings.
         */
        private final static String[] RID_PROJECTION = new String[] {
            "rId"
        };

        /**
         * One-column projection so that the batched lookup returns refId strings.
         */
        private static final String[] REF_ID_PROJECTION = new String[] {
            "refId"
        };

        /**
         * 创建一个默认 ReplyEntity。
         */
        public ReplyEntity() {
        }

        public String getTuId() {
            return tuId;
        }

        public String getContent() {
            return content;
        }

        public String getStatus() {
            return status;
        }

        public String getFuId() {
            return fuId;
        }

        public String getFun() {
            return fun;
        }

        public String getFcId() {
            return fcId;
        }

        public String getRefId() {
            return refId;
        }

        public String getTuName() {
            return tuName;
        }

        public String getFua() {
            return fua;
        }

        public String getRId() {
            return rId;
        }

        public String getNuIds() {
            return nuIds;
        }

        public String getMId() {
            return mId;
        }

        public String getTuAvatar() {
            return tuAvatar;
        }

        public void setCTime(long time) {
            cTime = time;
        }

        public void setLs(int ls) {
            this.ls = ls;
        }

        public void setMTime(long time) {
            mTime = time;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setRId(String rId) {
            this.rId = rId;
        }

        public void setFuId(String fuId) {
            this.fuId = fuId;
        }

        public void setFun(String fun) {
            this.fun = fun;
        }

        public void setFua(String fua) {
            this.fua = fua;
        }

        public void setFcId(String fcId) {
            this.fcId = fcId;
        }

        public void setNuIds(String nuIds) {
            this.nuIds = nuIds;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setMId(String mId) {
            this.mId = mId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setGNo(String gNo) {
            this.gNo = gNo;
        }

        public void setTuAvatar(String tuA) {
            this.tuAvatar = tuA;
        }

        public void setTuId(String tuId) {
            this.tuId = tuId;
        }

        public void setTuName(String tuName) {
            this.tuName = tuName;
        }

        /**
         * Returns the first row whose rId and userId match, or null. The finally block closes the
         * cursor even if filling throws.
         */
        public static ReplyEntity queryByRId(Context context, Uri uri, String RId, String userId) {
            Cursor cursor = null;
            ReplyEntity entity = null;
            try {
                cursor = queryRows(context, uri, FULL_PROJECTION,
                        "rId=? AND userId=?", new String[] { RId, userId});
                if (moveToFirstRow(cursor)) {
                    entity = new ReplyEntity();
                    fillFromCursor(cursor, entity);
                }
            } finally {
                closeCursor(cursor);
            }
            return entity;
        }

        /**
         * Batched check of which of the given rIds exist for userId. It returns null for an empty
         * array or no match.
         */
        public static ArrayList<String> queryRIds(Context context, Uri uri, String[] rIds, String userId) {
            return queryByUserId(context, uri, RID_PROJECTION, "rId", rIds,
                    "userId", userId);
        }

        /**
         * Maps FULL_PROJECTION by position. _id goes to rowId, and ls is read as an int, so a
         * loaded entity no longer holds the -888 marker for ls.
         */
        private static void fillFromCursor(Cursor cursor, ReplyEntity ent) {
            ent.setRowId(cursor.getLong(0));
            ent.setRId(cursor.getString(1));
            ent.setMId(cursor.getString(2));
            ent.setGNo(cursor.getString(3));
            ent.setFuId(cursor.getString(4));
            ent.setFun(cursor.getString(5));
            ent.setFua(cursor.getString(6));
            ent.setContent(cursor.getString(7));
            ent.setLs(cursor.getInt(8));
            ent.setRefId(cursor.getString(9));
            ent.setFcId(cursor.getString(10));
            ent.setTuId(cursor.getString(11));
            ent.setTuName(cursor.getString(12));
            ent.setTuAvatar(cursor.getString(13));
            ent.setNuIds(cursor.getString(14));

        }

        /**
         * Same batched lookup as queryRIds, but against the refId column.
         */
        public static ArrayList<String> queryRefIds(Context context, Uri uri, String[] refIds, String userId) {
            return queryByUserId(context, uri, REF_ID_PROJECTION, "refId", refIds,
                    "userId", userId);
        }

        /**
         * Writes each non-null string and each number that is not -888. Loaded entities keep -888
         * for cTime and mTime, so writing one back leaves those columns untouched.
         */
        @Override
        public void toContentValues(ContentValues values) {
            String v = rId;
            if (v != null) {
                values.put("rId", v);
            }
            v = mId;
            if (v != null) {
                values.put("mId", v);
            }
            v = gNo;
            if (v != null) {
                values.put("gNo", v);
            }
            v = fuId;
            if (v != null) {
                values.put("fuId", v);
            }
            v = fun;
            if (v != null) {
                values.put("fun", v);
            }
            v = fua;
            if (v != null) {
                values.put("fua", v);
            }
            v = content;
            if (v != null) {
                values.put("content", v);
            }

            long lv = cTime;
            if (lv != -888) {
                values.put("cTime", lv);
            }
            lv = mTime;
            if (lv != -888) {
                values.put("mTime", lv);
            }

            // ls shares the -888 marker with cTime and mTime, but it is an int.
            int iv = ls;
            if (iv != -888) {
                values.put("ls", iv);
            }
            v = status;
            if (v != null) {
                values.put("status", v);
            }
            v = refId;
            if (v != null) {
                values.put("refId", v);
            }
            v = fcId;
            if (v != null) {
                values.put("fcId", v);
            }
            v = tuId;
            if (v != null) {
                values.put("tuId", v);
            }
            v = tuName;
            if (v != null) {
                values.put("tuName", v);
            }
            v = tuAvatar;
            if (v != null) {
                values.put("tuAvatar", v);
            }
            v = nuIds;
            if (v != null) {
                values.put("nuIds", v);
            }

            v = getUserId();
            if (v != null) {
                values.put("userId", v);
            }
        }
    }

    /**
     * Holds only a lookup of a group's type. It defines no fields of its own.
     */
    public static class GroupEntity extends EntityBase implements BoxContract.GroupContract {

        /**
         * Returns the type column of the first row whose number and userId match, or null.
         * readFirstString closes the cursor.
         */
        public static String queryTypeByNumber(Context context, Uri uri, String number, String userId) {
            return readFirstString(queryRows(context, uri, new String[] { "type" }, "number=? AND userId=?",
                    new String[] { number, userId }));
        }
    }

    /**
     * Reuses every field, projection and method of ChatMessageEntity unchanged, adding only the
     * NtfContract interface.
     */
    public static class SecondaryMessageEntity extends ChatMessageEntity
            implements BoxContract.NtfContract {
    }
}
