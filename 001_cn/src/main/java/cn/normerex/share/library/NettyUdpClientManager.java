/*
 * Sends one UdpCmdBaseEntity as JSON in UDP datagrams to the address and port NetTool supplies,
 * and optionally waits for a reply. It uses a process-wide instance built on a single Netty event
 * loop group. A call without a listener reuses one channel. A call with a listener binds a fresh
 * channel whose handler passes the first reply it reads to that listener and then closes it. A
 * task scheduled on the same group after estimateWaitMillis reports a timeout if nothing arrived,
 * and closes that channel. mChannel and mChannelAsked are shared between calls without locking.
 */
package cn.normerex.share.library;

import android.text.TextUtils;

import com.google.gson.Gson;

import cn.normerex.share.library.entity.UdpCmdBaseEntity;
import cn.normerex.share.library.service.NettyUdpServerService;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.GsonUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NettyUdpClientManager {
    public static final String TAG = "NettyUdpClientManager";

    /**
     * Every message is written this many times, as UDP may drop a datagram; the server drops the
     * second copy through its 300 ms duplicate map.
     */
    private static final int REPEAT_SEND_NUM = 2;
    private static volatile NettyUdpClientManager instance;

    private Bootstrap mBootstrap;
    private Channel mChannel;
    /**
     * True when mChannel was bound for a call with a listener; the next call then leaves that
     * channel open for its own scheduled task to close.
     */
    private boolean mChannelAsked;
    /**
     * This one group runs every client channel and every timeout task.
     */
    private EventLoopGroup mEventLoopGroup;

    public interface UdpBroadcastListener {
        void onReceive(List<DatagramPacket> msgList);
        void onReceiveTimeOut();
    }

    /**
     * The bootstrap options are set once: broadcast on, a 2 MB receive buffer and a 1 MB send
     * buffer. The handler is replaced on every rebind in sendUdp.
     */
    public NettyUdpClientManager() {
        mEventLoopGroup = new NioEventLoopGroup();
        mBootstrap = new Bootstrap();
        mBootstrap.group(mEventLoopGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .option(ChannelOption.SO_RCVBUF, 2048 * 1024)
                .option(ChannelOption.SO_SNDBUF, 1024 * 1024);
    }

    /**
     * Double-checked locking; the volatile field makes sure a second thread never sees a
     * half-built instance.
     */
    public static NettyUdpClientManager getInstance() {
        if (instance == null) {
            synchronized (NettyUdpClientManager.class) {
                if (instance == null) {
                    instance = new NettyUdpClientManager();
                }
            }
        }

        return instance;
    }

    /**
     * Only a non-null UdpCmdBaseEntity is sent; any other object leaves msg null, and the method
     * returns without sending or notifying the listener. The caller's thread blocks on the bind
     * and on each write.
     */
    public void sendUdp(Object object, final UdpBroadcastListener listener, final long estimateWaitMillis) {
        final List<DatagramPacket> msgList = new ArrayList<>();
        String msg = null;
        if (object != null && object instanceof UdpCmdBaseEntity) {
            Gson gson = GsonUtils.getGson();
            msg = gson.toJson(object);
        }

        if (TextUtils.isEmpty(msg)) {
            return;
        }

        Channel asked = null;
        try {
            // A question (a call with a listener) gets a channel of its own, so that the replies
            // to it reach its listener and not the listener of a question still waiting.
            if (listener != null || mChannel == null || !mChannel.isActive() || !mChannel.isOpen()) {
                // A previous fire-and-forget channel is closed here. A previous question's channel
                // stays open, so its reply can still reach its own listener.
                if (mChannel != null && !mChannelAsked) {
                    mChannel.close();
                }

                // The handler only affects channels bound after this line, and it captures this
                // call's msgList and listener. It closes the channel after the first datagram it
                // reads.
                mBootstrap.handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
                        msgList.add(msg);
                        if (listener != null) {
                            listener.onReceive(msgList);
                        }
                        ctx.close();
                    }

                    @Override
                    public void channelReadComplete(ChannelHandlerContext ctx) {
                        ctx.flush();
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                        ctx.close();
                    }
                });

                // Port 0 lets the system choose a free local port; the server answers to
                // packet.sender(), so the reply comes back to this channel.
                mChannel = mBootstrap.bind(0).sync().channel();
                mChannelAsked = listener != null;
            }
            // Keeps this call's channel for the timeout task, even if a later call replaces
            // mChannel.
            asked = mChannel;

            AppLogger.writeInfo(TAG, "send udp ");

            if (mChannel != null && mChannel.isActive() && mChannel.isOpen()) {
                for (int i = 0; i < REPEAT_SEND_NUM; i++) {
                    mChannel.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(msg, CharsetUtil.UTF_8),
                            new InetSocketAddress(NetTool.getInstance().getLocalSegmentAddress(), NetTool.getInstance().getTargetPort())))
                            .sync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            AppLogger.writeInfo(TAG, "send udp Exception:" + e.getMessage());

            // After a failure the shared channel is dropped, so the next call binds a new one.
            if (mChannel != null) {
                mChannel.disconnect();
                mChannel.closeFuture();
                mChannel = null;
            }
        } finally {
            try {
                // The timeout is scheduled only for a question, and it is scheduled even when
                // sending failed. If the bind threw, asked is still null, and the listener still
                // gets onReceiveTimeOut.
                if (listener != null && !mEventLoopGroup.isShutdown()
                        && !mEventLoopGroup.isShuttingDown()) {
                    final Channel askedChannel = asked;
                    mEventLoopGroup.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // If estimateWaitMillis is 500 and no reply has come, msgList is still
                            // empty, so onReceiveTimeOut fires once. If a reply did come,
                            // onReceive has already run and nothing more is reported.
                            if (listener != null && msgList.isEmpty()) {
                                listener.onReceiveTimeOut();
                            }
                            // The question's wait is over: its channel goes.
                            if (askedChannel != null) {
                                askedChannel.close();
                            }
                        }
                    }, estimateWaitMillis, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
