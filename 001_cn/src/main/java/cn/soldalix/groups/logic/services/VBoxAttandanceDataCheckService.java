/*
 * Turns BLE box sightings into attendance records in the local database and exchanges them with
 * peers over UDP. Two HandlerThreads run repeating loops that onStartCommand starts. Message 1 on
 * inOutHandler polls the BLEServices scan results every 10 s and passes them to handleBoxList.
 * Message 2 on sendHandler runs processPendingList every 10 s. In normal mode, boxes that vanish
 * between two polls go into the shared pendingList, and the second loop settles them through UDP
 * queries or, after three minutes, by recording a departure; otherwise each box inside a
 * configured attendance section becomes an entry record.
 */
package cn.soldalix.groups.logic.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.normerex.share.library.NettyUdpClientManager;
import cn.normerex.share.library.entity.UdpCmdBaseEntity;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.transport.data.BleDevice;
import cn.soldalix.groups.logic.transport.data.CardPunchRecord;
import cn.soldalix.groups.logic.transport.data.ListWorkAttendanceSettingResp;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.AttendanceDataUtil;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.StringUtils;

import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 处理蓝牙扫描到的Box，产生的记录会存到本地数据库，并在本地库中查询是否有满足条件的记录
 */
public class VBoxAttandanceDataCheckService extends Service {

    /**
     * Application context, assigned in onCreate before either handler exists, so every handler
     * callback can use it for preferences and database calls.
     */
    private Context context;
    /**
     * Thread and handler for the scan-polling loop (message 1); onCreate creates both, and Android
     * runs onCreate before onStartCommand posts the first message.
     */
    private HandlerThread inOutThread;
    private Handler inOutHandler;

    /**
     * Runs on inOutThread and handles only what == 1. It always reposts itself 10 s later, even
     * when the school id or class state is missing, so polling continues until onDestroy clears
     * the queue.
     */
    private class BleScanCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                String vboxSchoolId = AppPreferences.getVboxSchoolId(context);
                String vboxClassId = MGApp.getInstance().getState();
                if (!StringUtils.isEmpty(vboxSchoolId) && !StringUtils.isEmpty(vboxClassId)) {
                    BLEServices bleServices = MGApp.getInstance().bleService;
                    if (bleServices != null) {
                        // Scan results are copied into a separate list, so the list that
                        // handleBoxList keeps as lastBoxList is not the one clearScanResults
                        // empties afterwards.
                        List<BleDevice> checkBLESize = new ArrayList<>();
                        if(!bleServices.getScanResults().isEmpty() ){
                            checkBLESize.addAll(bleServices.getScanResults());
                        }
                        AppLogger.writeInfo("VBoxAttandanceData", "checkBLESize:" + checkBLESize.size());
                        if (!checkBLESize.isEmpty()) {
                            handleBoxList(checkBLESize);
                            // Results are cleared only after a non-empty batch was handled; an
                            // empty batch leaves BLEServices untouched.
                            bleServices.clearScanResults();
                        }
                    }
                }
                inOutHandler.sendEmptyMessageDelayed(1, 10000L);
            }
            return true;
        }
    }

    /**
     * 校外Box：与上次获取的box-list取差集，放入待检查队列，并更新已有记录的进校时间
     * 校内Box：按考勤时段处理进校记录
     */
    private void handleBoxList(List<BleDevice> boxList) {
        // handleInSchoolBox and processPendingList below are both synchronized on the service, so
        // this thread and sendThread never run them at the same time.
        Log.i("xxa", "isOutSchoolBox:" + MGApp.getInstance().isNormalMode());
        AppLogger.writeInfo("VBoxAttandanceData", "isOutSchoolBox:" + MGApp.getInstance().isNormalMode());
        if (MGApp.getInstance().isNormalMode()) {
            if (boxList != null) {
                //离校标记 -和上个box-list取差集
                if (lastBoxList != null) {
                    // After removeAll, lastBoxList holds the boxes seen in the last poll but not
                    // in this one, matched through BleDevice.equals. Example: last {A,B,C} and now
                    // {B,C,D} leaves {A}, which then joins pendingList.
                    lastBoxList.removeAll(boxList);
                    if (!lastBoxList.isEmpty()) {
                        pendingList.addAll(lastBoxList);
                    }
                    if (!pendingList.isEmpty()) {
                        // A queued box that shows up again in this poll is dropped from
                        // pendingList, so a box missing from a single scan is not checked for
                        // leaving.
                        pendingList.removeAll(boxList);
                    }

                    AppLogger.writeInfo("VBoxAttandanceDataCheckService", "取差集的队列size：" + pendingList.size());
                }
                //学校box配对
                for (BleDevice bleDevice : boxList) {
                    Log.i("xxa", "bleDevice:" + bleDevice.mac);
                    // Section 100 is used for every box here and in processPendingList, so both
                    // branches pass the same section value to findPendingCheckOut.
                    CardPunchRecord cardPunchRecord = buildAttendanceRecord(bleDevice, 100);
                    CardPunchRecord pendingCheckOut = AttendanceDataUtil.findPendingCheckOut(context, cardPunchRecord);
                    //Update mUpLoad
                    if (pendingCheckOut != null) {
                        Log.i("xxa", "外Box Update 进校时间");
                        AppLogger.writeInfo("VBoxAttandanceDataCheckService", "外Box Update 进校时间");
                        cardPunchRecord.setUpload("1");
                        cardPunchRecord.setInState("1");
                        AttendanceDataUtil.updateRecordFromOutbox(context, cardPunchRecord);
                    }
                }
            }
            // Stored by reference, and the next poll's removeAll edits this list in place. A null
            // boxList sets it to null, so the following poll computes no difference.
            lastBoxList = boxList;
        } else {
            //只处理在考勤时段内的box
            for (BleDevice bleDevice : boxList) {
                // Boxes that fall outside every configured section (result -1) are skipped.
                int attendanceType = getAttendanceType(bleDevice.time);
                if (attendanceType == -1) {
                    continue;
                }
                AppLogger.writeInfo("VBoxAttandanceDataCheckService", "handleInSchoolBox:" + bleDevice.mac);
                Log.i("xxa", "handleInSchoolBox:" + bleDevice.mac);
                handleInSchoolBox(bleDevice, attendanceType);
                try {
                    // A 100 ms pause between boxes spaces out the ask_in requests that
                    // handleInSchoolBox may send.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    //进校的box
    private synchronized void handleInSchoolBox(BleDevice bleDevice, int attendanceType) {
        // Builds an entry record for one box in section attendanceType, with its time set 1200 ms
        // after the sighting; that offset timestamp is what gets saved, queried and broadcast. If
        // the database already has an earlier record, only that record's timestamp is updated.
        // Otherwise peers are asked over UDP with a 3 s timeout, and the record is saved whether a
        // reply arrives or not.
        long offsetTime = bleDevice.time + 1200L;
        Date date = new Date(offsetTime);
        // The first two characters of formatDay's result are dropped before the value is stored as
        // the date; buildAttendanceRecord does the same, so both kinds of record share one date
        // form.
        String day = DateUtil.formatDay(date).substring(2);
        String time = DateUtil.formatTime(date);
        final CardPunchRecord record = new CardPunchRecord();
        record.setCardId(bleDevice.mac);
        record.setPunchType("3");
        record.setDate(day);
        record.setTime(time);
        record.setTimeStamp(offsetTime);
        record.setInState("1");
        record.setOutState("0");
        record.setSection(String.valueOf(attendanceType));

        CardPunchRecord earlier = AttendanceDataUtil.findEarlierRecord(context, record);
        if (earlier != null) {
            //update timestamp wait request
            AppLogger.writeInfo("VBoxAttandanceDataCheckService", bleDevice.mac + " Has earlier record");
            AttendanceDataUtil.updateTimestamp(context, earlier, record.getTimeStamp());
        } else {
            AppLogger.writeInfo("VBoxAttandanceDataCheckService", "start query in school record");
            String content = GsonUtils.getGson().toJson(record);
            UdpCmdBaseEntity baseEntity = new UdpCmdBaseEntity();
            baseEntity.setTopic("attendance/ask_in");
            baseEntity.setAction("0");
            baseEntity.setContent(content);
            NettyUdpClientManager.getInstance().sendUdp(baseEntity, new NettyUdpClientManager.UdpBroadcastListener() {
                @Override
                public void onReceive(List<DatagramPacket> packets) {
                    if (packets != null && !packets.isEmpty()) {
                        // Only the first packet is read, and it is used only when it parses and
                        // its topic is attendance/reply; any other packet leaves nothing saved for
                        // this sighting.
                        String data = packets.get(0).content().toString(CharsetUtil.UTF_8);
                        UdpCmdBaseEntity udpCmdBaseEntity = UdpCmdBaseEntity.fromJson(data, UdpCmdBaseEntity.class);
                        AppLogger.writeInfo("VBoxAttandanceDataCheckService", "udp has earlier ：" + data);
                        if (udpCmdBaseEntity != null && "attendance/reply".equals(udpCmdBaseEntity.getTopic())) {
                            record.setUpload("1");
                            long timeStamp = udpCmdBaseEntity.getTimeStamp();
                            // A positive reply timestamp replaces the local offset time; zero or a
                            // negative value keeps it.
                            if (timeStamp > 0) {
                                record.setTimeStamp(timeStamp);
                            }
                            // Inserts only when no matching checked-in record exists and updates
                            // that record otherwise, so repeated sightings do not add rows.
                            if (AttendanceDataUtil.findCheckedInRecord(context, record) == null) {
                                AttendanceDataUtil.insertRecord(context, record);
                            } else {
                                AttendanceDataUtil.updateAttendanceRecord(context, record);
                            }

                        }
                    }
                }

                @Override
                public void onReceiveTimeOut() {
                    AppLogger.writeInfo("VBoxAttandanceDataCheckService", "sendUdp TimeOut");
                    // On timeout the record is saved with upload 0 and then broadcast on
                    // attendance/record_out. The flag is set to 1 only after the save call, so the
                    // broadcast JSON carries 1 while the save call received 0.
                    record.setUpload("0");
                    if (AttendanceDataUtil.findCheckedInRecord(context, record) == null) {
                        AttendanceDataUtil.insertRecord(context, record);
                    } else {
                        AttendanceDataUtil.updateAttendanceRecord(context, record);
                    }

                    //超时自动发送udp过去-记录离校机制
                    UdpCmdBaseEntity sendRecord = new UdpCmdBaseEntity();
                    sendRecord.setTopic("attendance/record_out");
                    sendRecord.setAction("0");
                    record.setUpload("1");
                    sendRecord.setContent(GsonUtils.getGson().toJson(record));
                    // No listener and a 0 timeout: the packet is sent and no reply is awaited.
                    NettyUdpClientManager.getInstance().sendUdp(sendRecord, null, 0L);
                }
            }, 3000L);
        }

    }

    /**
     * Returns the section of the first configured entry whose window contains the given time, or
     * -1. Each bound is an hour:minute string converted by DateUtil.getTimeOfDayMillis. The window
     * is open at the start and closed at the end, so for 08:00–09:00 a value equal to 08:00 misses
     * and a value equal to 09:00 matches. Entries with empty or unparsable bounds are skipped.
     */
    private int getAttendanceType(long timeOfDay) {
        List<ListWorkAttendanceSettingResp.AttendanceSection> results = MGApp.getInstance().getAttendanceSettings();
        if (results != null && !results.isEmpty()) {
            for (ListWorkAttendanceSettingResp.AttendanceSection item : results) {
                try {
                    String startTime = item.getStartTime();
                    String endTime = item.getEndTime();
                    if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
                        continue;
                    }

                    String[] startTimeArray = startTime.split(":");
                    long startTimeMillis = DateUtil.getTimeOfDayMillis(Integer.parseInt(startTimeArray[0]), Integer.parseInt(startTimeArray[1]));

                    String[] endTimeArray = endTime.split(":");
                    long endTimeMillis = DateUtil.getTimeOfDayMillis(Integer.parseInt(endTimeArray[0]), Integer.parseInt(endTimeArray[1]));

                    if (timeOfDay > startTimeMillis && timeOfDay <= endTimeMillis) {
                        return item.getSection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Builds a record at the box's raw scan time with in and out flags of 0; used for the
     * normal-mode match and for the pendingList checks.
     */
    private CardPunchRecord buildAttendanceRecord(BleDevice bleDevice, int attendanceType) {
        long timeMillis = bleDevice.time;
        Date rawDate = new Date(timeMillis);
        String day = DateUtil.formatDay(rawDate).substring(2);
        String time = DateUtil.formatTime(rawDate);
        CardPunchRecord cardPunchRecord = new CardPunchRecord();
        cardPunchRecord.setCardId(bleDevice.mac);
        cardPunchRecord.setPunchType("3");
        cardPunchRecord.setDate(day);
        cardPunchRecord.setTime(time);
        cardPunchRecord.setTimeStamp(timeMillis);
        cardPunchRecord.setInState("0");
        cardPunchRecord.setOutState("0");
        cardPunchRecord.setSection(String.valueOf(attendanceType));
        return cardPunchRecord;
    }

    private HandlerThread sendThread;
    private Handler sendHandler;
    /**
     * Boxes that dropped out of a scan and wait for a leave decision. inOutThread adds to it,
     * while sendThread and the UDP reply callbacks read and remove entries, which is why the list
     * is a synchronized wrapper.
     */
    private List<BleDevice> pendingList = Collections.synchronizedList(new ArrayList<BleDevice>());

    /**
     * 检查差集数据是否 要离校
     */

    private class DifferenceCheckCallback implements Handler.Callback {

        /**
         * Runs on sendThread and handles only what == 2. It acts only in normal mode but reposts
         * itself every 10 s in either mode.
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 2) {
                if (MGApp.getInstance().isNormalMode()) {
                    AppLogger.writeInfo("VBoxAttandanceDataCheckService", "检查差集队列的数据 是否可以离校");
                    processPendingList();
                }
                sendHandler.sendEmptyMessageDelayed(2, 10*1000L);
            }
            return true;
        }
    }

    /**
     * Iterates over a copy of pendingList, because entries are removed during the loop, both here
     * and from UDP callbacks. A box queued for more than three minutes, counted from its scan
     * time, is settled and removed. Younger boxes trigger queries and stay in the queue until an
     * attendance/reply_time reply removes them.
     */
    private synchronized void processPendingList() {
        //check record_out
        //1.检查在队列里面存在3分钟box 判断 存不存在离校的box
        //2.不在队列的同时 向服务器请求 box的具体数据
        if (pendingList == null || pendingList.isEmpty()) {
            return;
        }
        List<BleDevice> differenceCheckList = new ArrayList<>();
        differenceCheckList.addAll(pendingList);
        for (BleDevice differenceCheckDevice : differenceCheckList) {
            long timeMillis = differenceCheckDevice.time;
            // Age in ms from the box's last sighting to now. Example: seen at T and checked at
            // T+200000 gives 200000, which is above the 180000 limit.
            long time = System.currentTimeMillis() - timeMillis;
            CardPunchRecord cardPunchRecord = buildAttendanceRecord(differenceCheckDevice, 100);
            CardPunchRecord pendingCheckOut = AttendanceDataUtil.findPendingCheckOut(context, cardPunchRecord);
            AppLogger.writeInfo("VBoxAttandanceDataCheckService", "差集："+differenceCheckDevice.mac+ " dTime: "+time+ " result:"+ pendingCheckOut);
            if (time > 3 * 60 * 1000L) {  //队列里面的数据超过3分钟自动上传离校
                AppLogger.writeInfo("VBoxAttandanceData", "在队列里存在3分钟：" + differenceCheckDevice.mac);
                // A departure is recorded only when a pending check-out exists with a timestamp
                // later than this sighting. The box leaves the queue below in every case, so it is
                // not checked again.
                if (pendingCheckOut != null && pendingCheckOut.getTimeStamp() > timeMillis) {
                    AppLogger.writeInfo("VBoxAttandanceData", "离校：" + differenceCheckDevice.mac);
                    Log.i("xxa", "离校：" + differenceCheckDevice.mac);
                    // The record is saved locally with upload 0 and both flags set to 1, then
                    // broadcast on attendance/record_out with action 1 and upload 1, with no reply
                    // awaited.
                    cardPunchRecord.setUpload("0");
                    cardPunchRecord.setInState("1");
                    cardPunchRecord.setOutState("1");
                    AttendanceDataUtil.updateRecordFromOutbox(context, cardPunchRecord);

                    //send record
                    UdpCmdBaseEntity toRecordReq = new UdpCmdBaseEntity();
                    toRecordReq.setTopic("attendance/record_out");
                    toRecordReq.setAction("1");
                    cardPunchRecord.setUpload("1");
                    toRecordReq.setContent(GsonUtils.getGson().toJson(cardPunchRecord));
                    NettyUdpClientManager.getInstance().sendUdp(toRecordReq, null, 0L);
                }
                pendingList.remove(differenceCheckDevice);
                continue;
            }
            String vboxReqContent = GsonUtils.getGson().toJson(cardPunchRecord);
            //如果找不到 发送两次 进校时间request+-出校时间request 如果找到 只发送 出校时间request 或剔除队列

            if (pendingCheckOut == null) {
                // With no local pending check-out, peers are asked for the entry record. A reply's
                // content is parsed as a record, tagged with section 100 and upload 1, and
                // inserted only if a fresh lookup still finds no pending check-out, so a record
                // created in the meantime is not duplicated.
                UdpCmdBaseEntity ask2Req = new UdpCmdBaseEntity();
                ask2Req.setTopic("attendance/ask_in");
                ask2Req.setAction("0");
                ask2Req.setContent(vboxReqContent);
                NettyUdpClientManager.getInstance().sendUdp(ask2Req, new NettyUdpClientManager.UdpBroadcastListener() {
                    @Override
                    public void onReceive(List<DatagramPacket> packets) {
                        if (packets != null && !packets.isEmpty()) {
                            String content = packets.get(0).content().toString(CharsetUtil.UTF_8);
                            UdpCmdBaseEntity udpCmdBaseEntity = UdpCmdBaseEntity.fromJson(content, UdpCmdBaseEntity.class);
                            if (udpCmdBaseEntity != null && "attendance/reply".equals(udpCmdBaseEntity.getTopic())) {
                                AppLogger.writeInfo("VBoxAttandanceDataCheckService", "询问进校记录收到回应:" + differenceCheckDevice.mac);
                                String result = udpCmdBaseEntity.getContent();
                                if (!StringUtils.isEmpty(result)) {
                                    CardPunchRecord backRecord = CardPunchRecord.parseJson(result);
                                    if (backRecord != null) {
                                        backRecord.setUpload("1");
                                        backRecord.setSection("100");
                                        CardPunchRecord pendingCheckOut = AttendanceDataUtil.findPendingCheckOut(context, backRecord);
                                        if (pendingCheckOut == null) {
                                            AttendanceDataUtil.insertRecord(context, backRecord);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onReceiveTimeOut() {
                        AppLogger.writeInfo("VBoxAttandanceDataCheckService", "询问进校记录超时：" + differenceCheckDevice.mac);
                        //队列没有剔除 下次检查时会再次发送
                    }
                }, 2000L);
            }

            //2.有效时间request
            UdpCmdBaseEntity askReq = new UdpCmdBaseEntity();
            // The time query is sent for every young box, whether or not a record was found. Only
            // a reply on attendance/reply_time removes the box from the queue, so a timeout leaves
            // it for the next 10 s pass.
            askReq.setTopic("attendance/ask_time");
            askReq.setAction("1");
            askReq.setContent(vboxReqContent);
            NettyUdpClientManager.getInstance().sendUdp(askReq, new NettyUdpClientManager.UdpBroadcastListener() {
                @Override
                public void onReceive(List<DatagramPacket> packets) {
                    if (packets != null && !packets.isEmpty()) {
                        String contentData = packets.get(0).content().toString(CharsetUtil.UTF_8);
                        UdpCmdBaseEntity udpCmdBaseEntity = UdpCmdBaseEntity.fromJson(contentData, UdpCmdBaseEntity.class);
                        if (udpCmdBaseEntity != null && "attendance/reply_time".equals(udpCmdBaseEntity.getTopic())) {
                            AppLogger.writeInfo("VBoxAttandanceDataCheckService", "询问时间的回应:" + differenceCheckDevice.mac);
                            pendingList.remove(differenceCheckDevice);
                        }
                    }
                }

                @Override
                public void onReceiveTimeOut() {
                    AppLogger.writeInfo("VBoxAttandanceDataCheckService", "查询更晚时间超时：" + differenceCheckDevice.mac);
                }
            }, 2000L);
            try {
                // 100 ms between boxes spaces out the UDP requests that each box sends.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The previous poll's box list, used only on inOutThread. It is null until the first
     * normal-mode poll, so that poll queues nothing.
     */
    private List<BleDevice> lastBoxList;//判断box-离校的标记

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Each loop has its own HandlerThread, so the sleeps and database work of one loop do not
        // delay the other.
        inOutThread = new HandlerThread("attendance_inout_check_thread");
        inOutThread.start();
        inOutHandler = new Handler(inOutThread.getLooper(), new BleScanCallback());

        sendThread = new HandlerThread("attendance_check_send_thread");
        sendThread.start();
        sendHandler = new Handler(sendThread.getLooper(), new DifferenceCheckCallback());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued messages are removed before the loopers quit, which ends both repeating loops.
        if (inOutHandler != null) {
            inOutHandler.removeCallbacksAndMessages(null);
        }

        if (inOutThread != null) {
            inOutThread.quit();
        }

        if (sendHandler != null) {
            sendHandler.removeCallbacksAndMessages(null);
        }

        if (sendThread != null) {
            sendThread.quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.writeInfo("VBoxAttandanceDataCheckService", "start AttandanceDataCheckService");
        // Existing messages are removed first, so repeated start commands restart each loop once
        // instead of running parallel chains. The first scan poll comes after 6 s and the first
        // pending check after 8 s.
        inOutHandler.removeMessages(1);
        inOutHandler.sendEmptyMessageDelayed(1, 6 * 1000L);

        sendHandler.removeMessages(2);
        sendHandler.sendEmptyMessageDelayed(2, 8 * 1000L);
        // START_STICKY makes Android recreate the service after it is killed. The intent is not
        // read here, so a restart with a null intent still schedules both loops.
        return START_STICKY;
    }
}
