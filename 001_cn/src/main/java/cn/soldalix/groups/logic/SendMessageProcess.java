/*
 * Queues outgoing work on a shared bounded thread pool and, on worker threads, turns locally
 * stored messages, replies and read receipts into outbound payloads. A message or reply send first
 * looks for attachments still pending upload, hands each such row to the file uploader with this
 * object as progress listener, marks it as started, and builds the body only on a later call that
 * finds none pending. Read receipts are read from a content provider, grouped into batches by
 * effective type, and published over MQTT with this object as the publish callback. Upload
 * progress is recorded per attachment row in a shared map and forwarded to the core service
 * listener when one is set, otherwise to the application object. The MQTT manager must be set
 * through setMqttManager before read receipts can go out.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.content.EntityBase;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.GroupMessage;
import cn.soldalix.groups.logic.transport.data.Location;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.logic.transport.data.Praise;
import cn.soldalix.groups.logic.transport.data.StatusMessage;
import cn.soldalix.groups.logic.transport.data.TimeItem;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One process-wide instance, obtained through getInstance, serves as its own HTTP response
 * listener, MQTT publish callback and upload progress listener, so callbacks for work it started
 * come back to the same object.
 */
public class SendMessageProcess implements Response.ResponseListener, MqttManager.PublishCallback,
        FileTransferManager.ProgressListener {

    /**
     * Volatile so the double-checked locking in getInstance never lets another thread see a
     * reference to a half-built instance.
     */
    private static volatile SendMessageProcess sInstance;

    /**
     * Created lazily the first time sendAttachmentsIfNeeded finds a row with ls equal to -1.
     */
    private FileTransferManager mAttachmentUploader;
    /**
     * Maps an attachment row id to the latest time value reported for it by onProgress; created
     * lazily in sendAttachmentsIfNeeded only when an upload registers a progress listener, and
     * read by getSentTime.
     */
    private HashMap<Long, Long> mSentTimes;
    private Context mContext;
    private MqttManager mMqttManager;
    /**
     * When null, onProgress posts progress through MGApp instead.
     */
    private CoreService.CallbackInvoker mCoreServiceListener;

    /**
     * Numbers threads "SendMessageProcess #1", "#2" and so on; the counter is shared by every
     * thread the pool creates.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "SendMessageProcess #" + mCount.getAndIncrement());
        }
    };
    /**
     * Holds at most 10 waiting tasks. With the executor below, tasks queue once 5 core threads are
     * busy, extra threads up to 20 start only when this queue is full, and beyond that execute
     * throws RejectedExecutionException under the default policy.
     */
    private static final BlockingQueue<Runnable> sSendQueue = new LinkedBlockingQueue<>(10);
    /**
     * Static, so every send, reply and read-receipt task shares these threads; idle threads above
     * the 5 core ones end after 20 seconds.
     */
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
            5, 20, 20, TimeUnit.SECONDS, sSendQueue, sThreadFactory);

    /**
     * Column order is relied on by sendReadedMessages: index 0 is the message id, 1 the type, 2
     * the task title, 3 the extension type.
     */
    private static final String[] PROJECTION = {"msgId", "type", "e1", "et"};

    /**
     * Keeps only the application context, so the long-lived singleton does not hold the caller's
     * context; MessageManager is initialised with it before any send work runs.
     */
    private SendMessageProcess(Context context) {
        mContext = context.getApplicationContext();
        MessageManager.getInstance(mContext);
    }

    /**
     * Only the first caller's context is used; contexts passed in later calls are ignored once the
     * instance exists.
     */
    public static SendMessageProcess getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SendMessageProcess.class) {
                if (sInstance == null) {
                    sInstance = new SendMessageProcess(context);
                }
            }
        }
        return sInstance;
    }

    public void reset() {

    }

    /**
     * Tag handed to the uploader with each attachment and given back as the request in onProgress,
     * which reads msgId, time, flag and type from it.
     */
    private class AttachmentSendInfo {
        /**
         * Holds the attachment row id, not a timestamp; it is the key used in mSentTimes and
         * getSentTime.
         */
        private long time;
        /**
         * True when the attachment was taken from the comment attachment URI.
         */
        private boolean flag;
        private String msgId;
        private String type;

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setSendTime(long sendTime) {
        }

        public void setGroupId(String groupId) {
        }

        public void setUserId(String userId) {
        }

        public void setParentMsgId(String parentMsgId) {
        }

        public void setRefId(String parentRefId) {
        }

        public void setReply(boolean reply) {
        }
    }

    /**
     * Carries the arguments of submitSendMessage onto a pool thread.
     */
    private class SendMessageTask implements Runnable {
        private long sendTime;
        private String msgId;
        private String groupId;
        private String userId;
        private String parentMsgId;
        private String refId;
        private boolean isReply;

        public SendMessageTask(long sendTime, String msgId, String groupId, String userId,
                               String parentMsgId, String refId, boolean isReply) {
            this.sendTime = sendTime;
            this.msgId = msgId;
            this.groupId = groupId;
            this.userId = userId;
            this.parentMsgId = parentMsgId;
            this.refId = refId;
            this.isReply = isReply;
        }

        @Override
        public void run() {
            // doSendMessage is synchronized on the singleton, so tasks from several pool threads
            // run it one at a time.
            doSendMessage(sendTime, msgId, groupId, userId, parentMsgId, refId, isReply);
        }
    }

    // Returns true when no attachment is pending; otherwise starts the pending uploads and returns false
    private boolean sendAttachmentsIfNeeded(String groupMsgId, long sendTime,
                                            boolean isCommentOrNot, String userId, String groupNumber,
                                            String parentMsgId, String refId, boolean isReply) {
        // The same URI is used both to find pending rows and to mark them started, so comment
        // attachments and plain ones are tracked apart.
        Uri attachmentUri = isCommentOrNot ? BoxContract.Attachment.IATTACHMENT_URI
                : BoxContract.Attachment.ATTACHMENT_URI;
        ArrayList<EntityBase.AttachmentEntity> result = EntityBase.AttachmentEntity.queryPendingUpload(mContext,
                attachmentUri, groupMsgId, userId);
        // Null and empty results both mean no upload is outstanding, so the caller can build the
        // body straight away.
        if (result == null || result.isEmpty()) {
            // Has been sent all the attachment
            AppLogger.writeInfo("SendMessageProcess", String.format("checkIfAllAttachmentsSent %s: true", groupMsgId));
            return true;
        }

        String groupType = null;
        boolean isSchoolTribe = false;
        HashMap<String, String> extra = null;
        // Only rows with ls equal to -1 get an upload started, and each is then set to 1 so a
        // repeat call for the same message does not upload it again; rows with any other ls still
        // make this call return false.
        for (EntityBase.AttachmentEntity att : result) {
            // send out
            if (att.getLs() == -1) {
                if (mAttachmentUploader == null) {
                    mAttachmentUploader = FileTransferManager.getInstance(mContext);
                }
                AttachmentSendInfo ati = new AttachmentSendInfo();
                ati.setMsgId(groupMsgId);
                ati.setSendTime(sendTime);
                ati.setUserId(userId);
                ati.setGroupId(groupNumber);
                ati.setTime(att.getRowId());
                ati.setParentMsgId(parentMsgId);
                ati.setRefId(refId);
                ati.setFlag(isCommentOrNot);
                String type = att.getType();
                ati.setType(type);
                ati.setReply(isReply);
                // A progress listener, and so the time map, is needed only for comment uploads and
                // for file or video types; a plain photo on a normal message uploads with no
                // listener.
                boolean createMap = isCommentOrNot || "file".equals(type) || "video".equals(type);
                if (createMap && mSentTimes == null) {
                    mSentTimes = new HashMap<>();
                }

                // Photos of a group whose type is "5" are uploaded with the cover flag
                if (groupType == null && "photo".equals(type)) {
                    // Looked up once per call, at the first photo; the empty-string fallback keeps
                    // this block from running again for later photos in the same loop, so the
                    // cover decision holds for the whole message.
                    groupType = EntityBase.ChatMessageEntity.queryTypeByMsgId(mContext, MessageManager.memberUri(groupNumber),
                            groupMsgId, userId);
                    if (groupType == null) {
                        groupType = "";
                    }
                    String n = EntityBase.GroupEntity.queryTypeByNumber(mContext, BoxContract.Group.CONTENT_URI, groupNumber, userId);
                    // Only a group whose type is exactly "5" gets the cover extra; any other
                    // value, or null, leaves isSchoolTribe false.
                    if ("5".equals(n)) {
                        isSchoolTribe = true;
                        if (extra == null) {
                            extra = new HashMap<>();
                        }
                        extra.put("cover", "1");
                    }
                }
                // The extra map is passed only for photos in such a group; a video in the same
                // message gets null even when isSchoolTribe is true.
                mAttachmentUploader.uploadFileWithOptions(att.getLUri(), att.getName(), ati,
                        768,
                        createMap ? this : null, this, true, false, "photo".equals(type) && isSchoolTribe ? extra : null);

                // The row is marked as started right after the upload is requested, without
                // waiting for it to finish.
                EntityBase.AttachmentEntity.updateLs(mContext, attachmentUri, att.getRowId(),1);
            }
        }
        // Returning false here means the body is not built in this call; it is built by a later
        // call whose query finds nothing pending.
        result.clear();
        AppLogger.writeInfo("SendMessageProcess", String.format("checkIfAllAttachmentsSent %s: false", groupMsgId));
        return false;
    }

    /**
     * Synchronized on the same lock as onResponse, so a running send and a response callback never
     * overlap.
     */
    private synchronized void doSendMessage(long sendTime, String groupMsgId,
                                            String groupNumber, String userId,
                                            String parentGroupMsgId, String parentRefId, boolean isComment) {
    }

    /**
     * Builds a Message2 from the stored chat row of this user and group plus its attachments,
     * locations, recipients and time items; returns early when the row is not found.
     */
    private void sendMessageBody(String groupMsgId, String groupNumber, String userId) {
        EntityBase.ChatMessageEntity entity = EntityBase.ChatMessageEntity.queryByMsgIdAndUser(mContext,
                MessageManager.memberUri(groupNumber), groupMsgId, userId);
        if (entity == null) {
            return;
        }
        ArrayList<EntityBase.AttachmentEntity> fileAttachments = EntityBase
                .AttachmentEntity.queryByMsgId(mContext, BoxContract.Attachment.ATTACHMENT_URI, groupMsgId, userId);

        Message2 msg = new Message2();
        String groupTypeStr = entity.getType();
        msg.setGroupId(entity.getGNo());
        msg.setRefId(entity.getRefId());
        String fuid = entity.getFuId();
        // The sender id must be a numeric string; parseLong throws NumberFormatException for null
        // or non-numeric values and ends this task.
        msg.setFromUserId(Long.valueOf(Long.parseLong(fuid)));

        // Sender name and avatar are copied only for types Utility.isSpecialCode accepts.
        if (Utility.isSpecialCode(groupTypeStr)) {
            msg.setFromUserName(entity.getFun());
            msg.setFromUserAvatar(entity.getFua());
        }
        msg.setFromClientId(entity.getFcId());
        msg.setType(groupTypeStr);
        msg.setTitle(entity.getTitle());
        msg.setExtension(entity.getEx());
        msg.setExtensionType(entity.getEt());
        String pmsgId = entity.getPMsgId();
        if (!StringUtils.isEmpty(pmsgId)) {
            msg.setParentId(Long.valueOf(Long.parseLong(pmsgId)));
        }
        String ctId = entity.getCId();
        // When non-null the category id must be numeric for parseLong to succeed.
        if (ctId != null) {
            msg.setCategoryId(Long.valueOf(Long.parseLong(ctId)));
        }
        String score = entity.getNScore();
        if (!StringUtils.isEmpty(score)) {
            msg.setScore(Float.valueOf(Float.parseFloat(score)));
        }
        msg.setCategoryName(entity.getCName());

        String notifyUserIds = entity.getNuIds();
        if (!StringUtils.isEmpty(notifyUserIds)) {
            try {
                // Notify ids are stored as a JSON array of strings; a parse failure is logged,
                // notify stays unset and the rest of the message is still built.
                List<String> array = GsonUtils.getGson().fromJson(notifyUserIds,
                        new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
                        }.getType());
                msg.setNotify(array);
            } catch (Exception e) {
                AppLogger.logError("SendMessageProcess", "sendMessageBody fromJson notifyUserIds error", e);
            }
        }

        String tags = entity.getTags();
        if (!StringUtils.isEmpty(tags)) {
            try {
                List<String> array = GsonUtils.getGson().fromJson(tags,
                        new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
                        }.getType());
                msg.setTagging(array);
            } catch (Exception e) {
                AppLogger.logError("SendMessageProcess", "sendMessageBody fromJson tags error", e);
            }
        }
        //Add private or public tags
        String isPublic = entity.getIsP();
        if (!StringUtils.isEmpty(isPublic)) {
            msg.setIsPrivate(isPublic);
        }

        // The read flag is copied only when it is not 1, so a row with 0 sends 0 and a row with 1
        // leaves the field unset.
        int readed = entity.getReaded();
        if (readed != 1) {
            msg.setReaded(Integer.valueOf(readed));
        }
        msg.setIsComment(entity.getIsc());
        HashMap<String, String> urlMap = null;
        // Each attachment becomes a Media whose file id is the remote URI; photos are also mapped
        // from local to remote URI in urlMap.
        if (fileAttachments != null && !fileAttachments.isEmpty()) {
            ArrayList<Media> medias = new ArrayList<Media>();
            for (EntityBase.AttachmentEntity entity1 : fileAttachments) {
                Media media = new Media();
                String type = entity1.getType();
                media.setType(type);
                media.setFileId(entity1.getRUri());
                media.setFileName(entity1.getName());
                media.setSize(entity1.getSize());
                media.setRemark(entity1.getRm());
                // The attachment status is copied; the duration is set from dr only when dr is
                // positive.
                media.setStatus(entity1.getStatus());
                // Zero or negative durations leave the Media duration unset.
                long duration = entity1.getDr();
                if (duration > 0) {
                    media.setDuration(duration);
                }
                medias.add(media);
                if ("photo".equals(type)) {
                    if (urlMap == null) {
                        urlMap = new HashMap<>();
                    }
                    urlMap.put(entity1.getLUri(), entity1.getRUri());
                }
            }
            msg.setMedias(medias);
            fileAttachments.clear();
        }
        String content = entity.getContent();
        if (content != null && content.length() > 0) {
        }
		// Content is copied as stored, null included.
		msg.setContent(content);
        if (urlMap != null) {
            urlMap.clear();
        }
        ArrayList<EntityBase.LocationEntity> locations = EntityBase.LocationEntity
                .queryListByMsgId(mContext, userId, groupMsgId);
        if (locations != null && !locations.isEmpty()) {
            ArrayList<Location> l = new ArrayList<Location>();
            for (EntityBase.LocationEntity entity1 : locations) {
                Location location = new Location();
                location.setName(entity1.getName());
                location.setLatitude(entity1.getLat());
                location.setLongitude(entity1.getLon());
                String type = entity1.getPType();
                if (!StringUtils.isEmpty(type)) {
                    location.setType(type);
                }
                l.add(location);
            }
            msg.setPositions(l);
            locations.clear();
        }
        // Recipients are read only when the message type is non-empty; each member id must be
        // numeric for parseLong.
        if (!StringUtils.isEmpty(groupTypeStr)) {
            ArrayList<EntityBase.MemberEntity> members = EntityBase.MemberEntity.
                    queryByMsgId(MessageManager.attachmentUri(groupNumber), mContext, groupMsgId, userId);
            if (members != null && !members.isEmpty()) {
                ArrayList<Praise> praises = new ArrayList<Praise>();
                for (EntityBase.MemberEntity m : members) {
                    Praise praise = new Praise();
                    praises.add(praise);
                    praise.setUserId(Long.valueOf(Long.parseLong(m.getMuId())));
                    praise.setName(m.getName());
                    praise.setStatus(m.getStatus());
                    praise.setAvatar(m.getAvatar());
                    praise.setType(m.getType());
                    praise.setUserType(m.getUType());
                    praise.setGroupId(m.getGN());
                }
                msg.setToUsers(praises);
                members.clear();
            }
        }

        // Each stored time row becomes a TimeItem with its type and set time.
        ArrayList<EntityBase.TimeEntity> times = EntityBase.TimeEntity.
                queryByMsgId(mContext, userId, groupMsgId);
        if (times != null && !times.isEmpty()) {
            List<TimeItem> timeItems = new ArrayList<TimeItem>();
            for (EntityBase.TimeEntity timeEntity : times) {
                TimeItem time = new TimeItem();
                timeItems.add(time);
                time.setType(timeEntity.getType());
                time.setSetTime(timeEntity.getTime());
            }
            msg.setTimes(timeItems);
            times.clear();
        }
        msg.setMsgJson(entity.getMJson());
        msg.setMsgType(entity.getMType());

        // The stored recommend JSON is parsed, its status forced to "1" and written back as JSON;
        // when fromJson yields null the field is left unset.
        String recommend = entity.getRcm();
        if (!StringUtils.isEmpty(recommend)) {
            StatusMessage status = StatusMessage.fromJson(recommend);
            if (status != null) {
                status.setStatus("1");
                msg.setRecommend(status.toJson());
            }
        }

        String remark = entity.getRe();
        if (!StringUtils.isEmpty(remark)) {
            msg.setRemark(remark);
        }
    }

    /**
     * True when no login info is present or the logged-in user id differs from the one the work
     * was queued for, so work started for one account stops after a switch.
     */
    private boolean isUserIdChanged(String userId) {
        UserInfo ui = UserInfo.getInstance();
        boolean notChanged = ui.getLoginInfo() != null && StringUtils.isEqual(ui.getUserId(), userId);
        if (!notChanged) {
            AppLogger.logWarning("SendMessageProcess", "checkIfUserIdChanged userId not equals.");
            return true;
        }
        return false;
    }

    /**
     * Reads this user's rows with st 1 and type 1, 2 or 3003, groups consecutive rows of the same
     * effective type into batches, and publishes one message per batch.
     */
    private void sendReadedMessages(String userId) {

        if (isUserIdChanged(userId)) {
            return;
        }

        // When not connected the rows are left untouched, so a later call can still send them.
        if (mMqttManager == null || !mMqttManager.isConnected()) {
            return;
        }

        ArrayList<Message2> messageList = null;
        ArrayList<ArrayList<String>> msgIdsArray = null;
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            // Sorting by type, then extension type, then task title keeps rows of one effective
            // type adjacent and puts equal titles next to each other, which both the batching and
            // the title de-duplication below depend on.
            cursor = resolver.query(BoxContract.Ur.CONTENT_URI, PROJECTION,
                    "userId=? AND st=? AND type IN (?,?,?)", new String[]{userId, String.valueOf(1),
                            "1", "2", "3003"}
                    , "type ASC,et ASC,e1 ASC");
            if (cursor != null && cursor.getCount() > 0) {
                messageList = new ArrayList<Message2>();
                msgIdsArray = new ArrayList<ArrayList<String>>();
                StringBuilder sb = null;
                Message2 msg = null;
                ArrayList<String> msgIds = null;
                String currentType = null;
                String currentTaskTitle = null;
                int currentCount = 0;
                while (cursor.moveToNext()) {
                    String type = cursor.getString(1);
                    // For 3003 rows the effective type becomes the et column when it is non-null,
                    // otherwise it stays "3003".
                    boolean isTaskNotice = "3003".equals(type);
                    if (isTaskNotice) {
                        String exType = cursor.getString(3);
                        if (exType != null) {
                            type = exType;
                        }
                    }
                    // A non-task row whose type is neither 1 nor 2 becomes "", which starts a
                    // batch with no extension type.
                    if (!"1".equals(type)
                            && !"2".equals(type)
                            && !isTaskNotice) {
                        type = "";
                    }

                    // A new batch begins when the effective type differs from the current one or
                    // 800 ids are already in it; for example rows of type 1, 1, 2 give two
                    // batches, holding two ids and one id.
                    if (!type.equals(currentType) || currentCount >= 800) {
                        // Where is a new type, or a piece of content is already greater than 800
                        if (sb != null && sb.length() > 0) { //In the case of 800, you need to make up for the task title data
                            sb.deleteCharAt(sb.length() - 1);
                            msg.setTitle(sb.toString());
                        }
                        msg = new Message2();
                        if (!"".equals(type)) {
                            msg.setExtensionType(type);
                        }
                        messageList.add(msg);
                        msgIds = new ArrayList<String>();
                        msgIdsArray.add(msgIds);

                        currentType = type;
                        if (currentCount >= 800) {
                            currentType = null;
                        }
                        currentCount = 0;
                        currentTaskTitle = null;
                        // Only a batch started by a task notice row collects titles; other batches
                        // get no title.
                        if (isTaskNotice) {
                            sb = new StringBuilder();
                        } else {
                            sb = null;
                        }
                    }
                    String msgId = cursor.getString(0);
                    msgIds.add(msgId);
                    if (isTaskNotice) {
                        String taskTitle = cursor.getString(2);
                        // A title equal to the one just added is skipped, so sorted titles A, A, B
                        // are appended as "A,B,".
                        if (!StringUtils.isEmpty(taskTitle) && !taskTitle.equals(currentTaskTitle) && sb != null) {
                            sb.append(taskTitle);
                            sb.append(',');
                            currentTaskTitle = taskTitle;
                        }
                    }
                    currentCount++;
                }

                // Closes the title of the last batch, which the loop above never reaches.
                if (sb != null && sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    msg.setTitle(sb.toString());
                }
            }
        } finally {
            // The cursor is closed even when the query or loop throws.
            EntityBase.closeCursor(cursor);
        }

        if (messageList == null || messageList.isEmpty()) {
            return;
        }
        int count = messageList.size();
        // The account is checked again before each publish, so a switch part way through stops the
        // remaining batches.
        for (int i = 0; i < count; i++) {
            if (isUserIdChanged(userId)) {
                break;
            }
            Message2 msg = messageList.get(i);
            // Each batch goes out as a type "1000" message with a fresh refId and its ids joined
            // by commas, e.g. ids 11 and 12 become "11,12"; every batch holds at least one id, so
            // the comma removal below always has one to remove.
            msg.setType("1000");
            Utility.fillSenderInfo(msg);
            msg.setRefId(MessageManager.generateUuid());
            ArrayList<String> msgIds = msgIdsArray.get(i);
            StringBuilder sb = new StringBuilder();
            for (String s : msgIds) {
                sb.append(s);
                sb.append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            msg.setContent(sb.toString());

            ReadedRequest request = new ReadedRequest();
            request.setMessage(msg);
            request.setMsgIds(msgIds);

            // The refId identifies this publish, and the request goes along with it so this
            // object, as callback, receives it for that publish.
            mMqttManager.publish("sys/readed", msg.toJsonString().getBytes(), msg.getRefId(), request, this);
        }
        messageList.clear();
        if (msgIdsArray != null) {
            msgIdsArray.clear();
        }
    }

    /**
     * Request object passed to the publish call for each read-receipt batch.
     */
    private class ReadedRequest {

        public void setMsgIds(ArrayList<String> msgIds) {
        }

        public void setMessage(Message2 message2) {
        }
    }

    /**
     * Order matters: the account check, then the attachment step, and the body only when no
     * attachment is pending.
     */
    private void sendMessage(String groupMsgId, String groupNumber, String userId) {
        AppLogger.writeInfo("SendMessageProcess", "sendMessage " + groupMsgId);

        if (isUserIdChanged(userId)) {
            return;
        }

        if (!sendAttachmentsIfNeeded(groupMsgId, 0, false, userId, groupNumber, null, null, false)) {
            return;
        }

        sendMessageBody(groupMsgId, groupNumber,userId);
    }

    /**
     * Builds a GroupMessage from the stored reply row and its attachments; returns early when the
     * reply is not found.
     */
    private void sendReplyBody(String positionMsgId, String groupNumber, String userId) {

        EntityBase.ReplyEntity reply = EntityBase.ReplyEntity.
                queryByRId(mContext, MessageManager.positionUri(groupNumber), positionMsgId, userId);
        if (reply == null) {
            return;
        }

        ArrayList<EntityBase.AttachmentEntity> fileAttachments = EntityBase
                .AttachmentEntity.queryByMsgId(mContext, BoxContract.Attachment.ATTACHMENT_URI, positionMsgId, userId);

        GroupMessage msg = new GroupMessage();
        msg.setContent(reply.getContent());
        msg.setFromClientId(reply.getFcId());
        // The sender id must be numeric for parseLong.
        msg.setFromUserId(Long.valueOf(Long.parseLong(reply.getFuId())));
        msg.setFromUserName(reply.getFun());
        msg.setFromUserAvatar(reply.getFua());
        msg.setGroupId(groupNumber);
        String mid = reply.getMId();
        if (!StringUtils.isEmpty(mid)) {
            msg.setParentId(Long.valueOf(Long.parseLong(mid)));
        }
        msg.setRefId(reply.getRefId());
        // Target user id, name and avatar are copied only when a target user id is stored, and
        // that id must be numeric.
        String tuId = reply.getTuId();
        if (!StringUtils.isEmpty(tuId)) {
            msg.setUserId(Long.valueOf(Long.parseLong(tuId)));
            msg.setUserName(reply.getTuName());
            msg.setAvatar(reply.getTuAvatar());
        }

        String notifyUserIds = reply.getNuIds();
        if (!StringUtils.isEmpty(notifyUserIds)) {
            try {
                List<String> array = GsonUtils.getGson().fromJson(notifyUserIds,
                        new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
                        }.getType());
                msg.setNotify(array);
            } catch (Exception e) {
                AppLogger.logError("SendMessageProcess", "sendReplyBody fromJson notifyUserIds error", e);
            }
        }

        //Add files
        if (fileAttachments != null && !fileAttachments.isEmpty()) {
            ArrayList<Media> medias = new ArrayList<Media>();
            for (EntityBase.AttachmentEntity entity : fileAttachments) {
                Media media = new Media();
                media.setType(entity.getType());
                media.setFileId(entity.getRUri());
                media.setFileName(entity.getName());
                media.setSize(entity.getSize());
                media.setRemark(entity.getRm());
                long duration = entity.getDr();
                if (duration > 0) {
                    media.setDuration(duration);
                }
                medias.add(media);
            }
            msg.setMedias(medias);
            fileAttachments.clear();
        }
    }

    private void sendReply(String replyMsgId, String groupNumber, String userId) {
        AppLogger.writeInfo("SendMessageProcess", "sendReply " + replyMsgId);

        if (isUserIdChanged(userId)) {
            return;
        }

        // Replies are flagged as replies but not as comments, so their attachments come from the
        // regular attachment URI.
        if (!sendAttachmentsIfNeeded(replyMsgId, 0, false, userId, groupNumber, null, null, true)) {
            return;
        }

        sendReplyBody(replyMsgId, groupNumber, userId);
    }

    @Override
    public synchronized void onResponse(Response response) {
    }

    /**
     * Returns the time last recorded by onProgress for an attachment row id, or 0 when nothing was
     * recorded or the map was never created, e.g. 0 for a row with no progress yet.
     */
    public long getSentTime(long time) {
        long timekey = 0;
        if (mSentTimes != null) {
            Long entry = mSentTimes.get(time);
            if (entry != null) {
                timekey = entry;
            }
        }
        return timekey;
    }

    /**
     * Runs sendReply or sendMessage on a pool thread depending on isReply.
     */
    private class SendReplyOrMessageTask implements Runnable {
        private String msgId;
        private String groupId;
        private String userId;
        private boolean isReply;

        public SendReplyOrMessageTask(String msgId, String groupId, String userId, boolean isReply) {
            this.msgId = msgId;
            this.groupId = groupId;
            this.userId = userId;
            this.isReply = isReply;
        }

        @Override
        public void run() {
            if (isReply) {
                sendReply(msgId, groupId, userId);
            } else {
                sendMessage(msgId, groupId, userId);
            }
        }
    }

    /**
     * Runs sendReadedMessages on a pool thread for the given user.
     */
    private class ReadedTask implements Runnable {
        private String userId;

        public ReadedTask(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            sendReadedMessages(userId);
        }
    }

    /**
     * Returns at once; the work runs later on a pool thread, subject to the queue and thread
     * limits of sExecutor.
     */
    public void submitSendMessage(long sendTime, String groupMsgId,
                                  String groupNumber, String userId,
                                  String parentGroupMsgId, String parentRefId, boolean isComment) {
        sExecutor.execute(new SendMessageTask(
                sendTime, groupMsgId, groupNumber, userId, parentGroupMsgId, parentRefId, isComment));
    }

    public void setCoreServiceListener(CoreService.CallbackInvoker coreServiceListener) {
        mCoreServiceListener = coreServiceListener;
    }

    public void setMqttManager(MqttManager mqttManager) {
        mMqttManager = mqttManager;
    }

    @Override
    public void onProgress(Object request, long time, int progress, long size) {
        // The request must be the AttachmentSendInfo built in sendAttachmentsIfNeeded; any other
        // object makes this cast throw.
        AttachmentSendInfo ati = (AttachmentSendInfo) request;
        // Times are recorded only for comment uploads and file types.
        if (ati.isFlag() || "file".equals(ati.getType())) {
            mSentTimes.put(ati.getTime(), time);
        }
        // The core service listener is used when set; otherwise the application object receives
        // the progress.
        if (mCoreServiceListener != null) {
            mCoreServiceListener.notifyProgressChanged(ati.getMsgId(), ati.getTime(), time, size);
        } else {
            MGApp.getInstance().postProgress(ati.getMsgId(), ati.getTime(), time, size);
        }
    }

    /**
     * Connection is checked here and again on the worker thread, since it can change before the
     * task runs.
     */
    public void sendReaded(String userId) {
        if (mMqttManager != null && mMqttManager.isConnected()) {
            sExecutor.execute(new ReadedTask(userId));
        }
    }

	public void sendReplyAsync(String replyMsgId, String groupNumber, String userId) {
        sExecutor.execute(new SendReplyOrMessageTask(replyMsgId, groupNumber, userId, true));
    }

    /**
     * Only a null commentOriginIds queues a send; any non-null value, empty included, returns at
     * once.
     */
    public void sendMessageAsync(String msgId, String groupNumber, String userId, String commentOriginIds) {
        if (commentOriginIds != null) {
            return;

        }
        sExecutor.execute(new SendReplyOrMessageTask(msgId, groupNumber, userId, false));
    }
}
