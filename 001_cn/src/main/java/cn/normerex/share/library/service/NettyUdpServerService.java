/*
 * Runs a UDP listener as a sticky Android service. Each start command cancels the previous
 * listener task and submits a new one, which binds a Netty datagram channel on NetTool's server
 * port and blocks until that channel closes. Incoming datagrams from other hosts are dropped if
 * they repeat within 300 ms, then parsed as UdpCmdBaseEntity and dispatched by topic. Attendance
 * handlers answer the sender or change local records, and message handlers save or update
 * CardMessage entries. A connectivity receiver refreshes this device's IP list, which the handler
 * uses to ignore its own broadcasts.
 */
package cn.normerex.share.library.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import cn.normerex.share.library.NetTool;
import cn.normerex.share.library.UdpConstants;
import cn.normerex.share.library.UdpConstants.UdpAction;
import cn.normerex.share.library.UdpConstants.UdpTopic;
import cn.normerex.share.library.entity.UdpCmdBaseEntity;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.transport.data.CardMessage;
import cn.soldalix.groups.logic.transport.data.CardPunchRecord;
import cn.soldalix.groups.utils.AttendanceDataUtil;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.BraceletMessageHandler;
import cn.soldalix.groups.utils.GsonUtils;
import cn.soldalix.groups.utils.StringUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class NettyUdpServerService extends Service {
    private static final String TAG = "NettyUdpService";

    public static final int PORT = 2233;

    /**
     * Each start command submits a new listener task to this pool.
     */
    private ExecutorService mThreadPool = Executors.newCachedThreadPool();
    private Future<?> mUdpServerThread;
    /**
     * Held by a listener task for as long as its channel is bound. A new task waits here until the
     * cancelled one has shut its group down, so two listeners never bind the port at the same
     * time.
     */
    private final Object mServerLock = new Object();

    private Context mContext;

    private ConnectivityChangeReceiver mConnectivityChangeReceiver;

    /**
     * Re-reads the device IPs on every connectivity broadcast, so the self-filter in channelRead0
     * stays correct after a network change.
     */
    private class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetTool.getInstance().initCurrentDeviceIps();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

        // The IPs are loaded before the first start, so the self-filter works from the first
        // packet.
        NetTool.getInstance().initCurrentDeviceIps();

        IntentFilter filter = new IntentFilter();
        // 监听网络变化
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        registerReceiver(mConnectivityChangeReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the blocking await in the listener task, whose finally block
        // then shuts down its event loop group.
        if (mUdpServerThread != null && !mUdpServerThread.isCancelled()) {
            mUdpServerThread.cancel(true);
        }

        unregisterReceiver(mConnectivityChangeReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startUdpServer();
        // The system restarts the service after it is killed, which calls onStartCommand again and
        // so restarts the listener.
        return START_STICKY;
    }

    private void startUdpServer() {
        // Every start command restarts the listener, even if one is already running.
        if (mUdpServerThread != null && !mUdpServerThread.isCancelled()) {
            mUdpServerThread.cancel(true);
        }

        mUdpServerThread = mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (mServerLock) {
                    // A new group is made on every run, so the finally block must shut it down
                    // each time.
                    NioEventLoopGroup boosGroup = new NioEventLoopGroup();
                    try {
                        Bootstrap bootstrap = new Bootstrap();
                        bootstrap.group(boosGroup)
                                .channel(NioDatagramChannel.class)
                                .option(ChannelOption.SO_BROADCAST, true)
                                .option(ChannelOption.SO_RCVBUF, 2048 * 1024)
                                .option(ChannelOption.SO_SNDBUF, 1024 * 1024)
                                .handler(new UdpServerHandler());

                        // sync() returns once the port is bound. closeFuture().await() then holds
                        // this task and the lock until the channel closes or the thread is
                        // interrupted. If exceptionCaught closes the channel, the listener stays
                        // down until the next start command.
                        bootstrap.bind(NetTool.getInstance().getServerPort()).sync().channel().closeFuture().await();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        boosGroup.shutdownGracefully().awaitUninterruptibly();
                    }
                }
            }
        });
    }

    /**
     * Both reads and the scheduled duplicate removals run on ctx.executor(), the channel's event
     * loop, which is why a plain HashMap is used for the map.
     */
    public class UdpServerHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        /**
         * The key is the sender address joined with the raw content; the value is never read.
         */
        private Map<String, String> mHostHandlerMap = new HashMap<>();

        @Override
        protected void channelRead0(final ChannelHandlerContext ctx, final DatagramPacket packet) {
            InetAddress inetAddress = packet.sender().getAddress();

            // 排除自身发的udp广播
            if (!NetTool.getInstance().getCurrentHostIps().contains(inetAddress.getHostAddress())) {
                String content = packet.content().toString(CharsetUtil.UTF_8);
                // The client writes each message twice, so the second copy arrives with the same
                // key within 300 ms and is dropped below.
                final String key = inetAddress.getHostAddress() + content;

                AppLogger.writeInfo(TAG, "key:" + key);

                // 去除重复数据
                if (mHostHandlerMap.containsKey(key)) {
                    return;
                } else {
                    mHostHandlerMap.put(key, "1");
                }

                try {
                    // Without a stored school id nothing is handled, but the key still enters the
                    // duplicate map.
                    String schoolId = AppPreferences.getVboxSchoolId(mContext);
                    String serviceState = MGApp.getInstance().getState();

                    if (!StringUtils.isEmpty(schoolId)) {
                        UdpCmdBaseEntity entity = UdpCmdBaseEntity.fromJson(content, UdpCmdBaseEntity.class);
                        String topic = null;

                        if (entity != null) {
                            topic = entity.getTopic();

                            // Attendance topics need a non-empty service state. IM topics further
                            // down are handled whatever the state.
                            if (!StringUtils.isEmpty(serviceState)) {
                                if (UdpTopic.ATTENDANCE_ASK_IN.equals(topic)) {
                                    AppLogger.writeInfo(TAG, "attendance_ask_in");
                                    // ask_in is answered only when isNotNormal holds, and
                                    // record_out below is stored only in isNormalMode.
                                    if (MGApp.getInstance().isNotNormal()) {
                                        handleAttendanceAskInBox(ctx, packet);
                                    }
                                } else if (UdpTopic.ATTENDANCE_ASK_TIME.equals(topic)) {
                                    handleAttendanceAskTimeBox(ctx, packet);
                                } else if (UdpTopic.ATTENDANCE_RECORD_IN.equals(topic)) {

                                } else if (UdpTopic.ATTENDANCE_RECORD_OUT.equals(topic)) {
                                    AppLogger.writeInfo(TAG, "attendance_record_out");
                                    if (MGApp.getInstance().isNormalMode()) {
                                        handleAttendanceRecordOutBox(entity);
                                    }
                                }
                            }

                            if (UdpTopic.IM_MSG_UPDATE.equals(topic)) {
                                handleImMsgRecordUpdate(entity);
                            } else if (UdpTopic.IM_MSG_ADD.equals(topic)) {
                                handleImMsgRecordAdd(entity);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 延迟清除重复数据
                ctx.executor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        mHostHandlerMap.remove(key);
                    }
                }, 300, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Closing the channel ends closeFuture().await() in startUdpServer, so the listener
            // task exits.
            ctx.close();
        }

        /**
         * An added message is saved only if it is not already stored, so a repeated add makes no
         * duplicate.
         */
        private void handleImMsgRecordAdd(UdpCmdBaseEntity entity) {
            if (entity != null) {
                String content = entity.getContent();

                if (!StringUtils.isEmpty(content)) {
                    CardMessage card = CardMessage.fromJson(content);

                    if (!BraceletMessageHandler.isMessageExists(mContext, card)) {
                        BraceletMessageHandler.saveMessage(mContext, card);
                    }
                }
            }
        }

        /**
         * An update changes the sync state of a stored message; an unknown message is saved
         * instead.
         */
        private void handleImMsgRecordUpdate(UdpCmdBaseEntity entity) {
            if (entity != null) {
                String content = entity.getContent();

                if (!StringUtils.isEmpty(content)) {
                    CardMessage card = CardMessage.fromJson(content);

                    if (BraceletMessageHandler.isMessageExists(mContext, card)) {
                        BraceletMessageHandler.updateSyncState(mContext, card);
                    } else {
                        BraceletMessageHandler.saveMessage(mContext, card);
                    }
                }
            }
        }

        /**
         * Re-parses the packet and handles only action IN. If the entity is null, the exception is
         * caught and nothing is sent. Replies go to packet.sender(), the asking channel's own
         * port.
         */
        private void handleAttendanceAskInBox(final ChannelHandlerContext ctx, final DatagramPacket packet) {
            try {
                String content = packet.content().toString(CharsetUtil.UTF_8);
                UdpCmdBaseEntity entity = UdpCmdBaseEntity.fromJson(content, UdpCmdBaseEntity.class);
                CardPunchRecord record = CardPunchRecord.parseJson(entity.getContent());

                if (record == null) {
                    return;
                }

                if (UdpAction.IN.equals(entity.getAction())) {
                    // A record whose section is "100" (the value handleAttendanceRecordOutBox
                    // sets) is matched against a pending check-out. The handler replies with that
                    // record's timestamp, or sends nothing, so the asker times out.
                    if ("100".equals(record.getSection())) {
                        CardPunchRecord ret = AttendanceDataUtil.findPendingCheckOut(mContext, record);

                        if (ret == null) {
                            return;
                        }

                        UdpCmdBaseEntity ent = new UdpCmdBaseEntity();
                        ent.setTopic(UdpTopic.ATTENDANCE_REPLY);
                        ent.setAction(UdpAction.IN);
                        ent.setTimeStamp(ret.getTimeStamp());

                        String json = GsonUtils.getGson().toJson(ent);

                        ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(json, CharsetUtil.UTF_8),
                                packet.sender())).sync();
                    } else {
                        // If there is no earlier record, the asked record is stored locally as
                        // checked in and uploaded, inserted or updated depending on
                        // findCheckedInRecord, and no reply is sent. If an earlier record exists,
                        // its timestamp is sent back.
                        CardPunchRecord ret = AttendanceDataUtil.findEarlierRecord(mContext, record);

                        if (ret == null) {
                            CardPunchRecord card = AttendanceDataUtil.findCheckedInRecord(mContext, record);
                            record.setInState(UdpConstants.InOutState.YES);
                            record.setUpload(UdpConstants.UploadFlag.HAD_UPLOADED);

                            if (card == null) {
                                AttendanceDataUtil.insertRecord(mContext, record);
                            } else {
                                AttendanceDataUtil.updateAttendanceRecord(mContext, record);
                            }
                        } else {
                            UdpCmdBaseEntity ent = new UdpCmdBaseEntity();
                            ent.setTopic(UdpTopic.ATTENDANCE_REPLY);
                            ent.setAction(UdpAction.IN);
                            ent.setTimeStamp(ret.getTimeStamp());

                            String json = GsonUtils.getGson().toJson(ent);

                            ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(json, CharsetUtil.UTF_8),
                                    packet.sender())).sync();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * hasLaterCheckIn is checked first. The app mode picks which list is read; in neither mode
         * records stays null, so nothing is updated. Only the later-check-in case sends a reply.
         */
        private void handleAttendanceAskTimeBox(final ChannelHandlerContext ctx, final DatagramPacket packet) {
            try {
                String content = packet.content().toString(CharsetUtil.UTF_8);
                UdpCmdBaseEntity entity = UdpCmdBaseEntity.fromJson(content, UdpCmdBaseEntity.class);
                CardPunchRecord record = CardPunchRecord.parseJson(entity.getContent());
                boolean hadLater = AttendanceDataUtil.hasLaterCheckIn(mContext, record);
                List<CardPunchRecord> records = null;
                if (MGApp.getInstance().isNotNormal()) {
                    records = AttendanceDataUtil.listCheckInRecords(mContext, record);
                } else if (MGApp.getInstance().isNormalMode()) {
                    records = AttendanceDataUtil.listCheckedInPending(mContext, record);
                }

                if (hadLater) {
                    AppLogger.writeInfo(TAG, "有更晚的进校时间");
                    UdpCmdBaseEntity ent = new UdpCmdBaseEntity();
                    // The reply carries only the topic: action and content stay null and timeStamp
                    // stays 0.
                    ent.setTopic(UdpTopic.ATTENDANCE_REPLY_TIME);

                    String json = GsonUtils.getGson().toJson(ent);

                    ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(json, CharsetUtil.UTF_8),
                            packet.sender())).sync();
                } else if (records != null && !records.isEmpty()) {
                    AppLogger.writeInfo(TAG, "没有有更晚的进校时间，更新");
                    CardPunchRecord ret = records.get(0);
                    // The first matching record takes the asker's timestamp, and no reply is sent.
                    AttendanceDataUtil.updateTimestamp(mContext, ret, record.getTimeStamp());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Records from record_out are stamped with section "100" before any lookup. With IN, a
         * record is inserted when there is no pending check-out. With OUT, it is inserted when
         * nothing exists in that section. Otherwise the stored record is updated from the out-box.
         * Other actions are ignored.
         */
        private void handleAttendanceRecordOutBox(UdpCmdBaseEntity entity) {
            if (entity != null) {
                String content = entity.getContent();
                String action = entity.getAction();
                CardPunchRecord record = CardPunchRecord.parseJson(content);

                if (record != null) {
                    record.setSection("100");

                    if (UdpAction.IN.equals(action)) {
                        CardPunchRecord ret = AttendanceDataUtil.findPendingCheckOut(mContext, record);

                        if (ret == null) {
                            AttendanceDataUtil.insertRecord(mContext, record);
                        } else {
                            AttendanceDataUtil.updateRecordFromOutbox(mContext, record);
                        }
                    } else if (UdpAction.OUT.equals(action)) {
                        if (!AttendanceDataUtil.hasRecordInSection(mContext, record)) {
                            AttendanceDataUtil.insertRecord(mContext, record);
                        } else {
                            AttendanceDataUtil.updateRecordFromOutbox(mContext, record);
                        }
                    }
                }
            }
        }
    }
}
