/*
 * Runs a local control server on TCP port 20006 that records, pushes and plays live streams in
 * response to line-based JSON commands from one client at a time. A server thread accepts
 * connections, a client thread reads and dispatches commands through handleCommand, and a send
 * thread writes JSON replies; all three are HandlerThreads whose handlers pass this as callback,
 * so their messages land in handleMessage. Most commands first try to bind a remote player
 * service; when that works they drive it over IPC, otherwise they start and kill local worker
 * processes through the attached VLiveWorkerService. Recorded segments collect in recordedFiles,
 * are merged or copied into one file, and are uploaded, and failed uploads are re-queued. attach
 * must run before any command arrives, because it supplies the worker service and mainHandler.
 */
package app.vlive.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import app.base.core.AppPreferences;
import app.sydavik.debug.LiveLogger;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.services.VLiveWorkerService;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.IoUtils;
import cn.soldalix.groups.utils.StorageUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;
import cn.soldalix.vlive.provider.SydaVikRemoteService;
import cn.soldalix.vlive.provider.callback.ISydaVikCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vlive本地直播服务
 */
public class LiveServer implements Handler.Callback, Response.ResponseListener, ServiceConnection {

    /**
     * Follows MGApp.isDemoPackage(); when true, the process handlers below also write every output
     * string and return code they receive to the debug log.
     */
    public static final boolean DEBUG = MGApp.isDemoPackage();

    /**
     * One minute in milliseconds, 60000; the -1 command multiplies it by ten, giving a 600000 ms
     * delay.
     */
    private  static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    /**
     * Each thread is created lazily and paired with one handler below; because those handlers are
     * built with this as callback, their messages run handleMessage on that thread.
     */
    private HandlerThread clientThread;
    private HandlerThread sendThread;
    private HandlerThread serverThread;
    private Handler serverHandler;
    private Handler clientHandler;
    private Handler sendHandler;
    /**
     * Created in attach on the thread that calls it; onResponse uses it only as a presence check
     * before it re-queues an upload.
     */
    private Handler mainHandler;

    /**
     * Status flags written by the mark/clear/set helpers near the end of the class; startLiveBoth
     * and the public is* accessors read them.
     */
    private boolean streamActive;
    private boolean remotePlaying;
    private boolean recording;
    private boolean remotePushing;
    /**
     * Reset to false before each start and set to true by the first progress line, so a start
     * sends only one OK although progress lines keep arriving.
     */
    private AtomicBoolean recordStarted = new AtomicBoolean(false);
    private AtomicBoolean pushStarted = new AtomicBoolean(false);
    /**
     * Result of the latest ensurePlayer call; nearly every command overwrites it before choosing
     * the remote or local branch.
     */
    private boolean playerBound;

    /**
     * Incremented on each local startRecord, so each new segment gets a new file name in the
     * recording directory; e.g. 0 becomes 1 and the file is named 1.
     */
    private int recordIndex = 0;
    // Remote Record 的ID
    private String recordId;
    // Local Pusher 的Url
    private String pushUrl;
    // Local Player 的Url
    private String playUrl;
     // Remote Player 的Url
    private String recordPlayUrl;
    /**
     * Push target for commands 13 and 14, kept apart from pushUrl so the two pushes start and stop
     * independently.
     */
    private String remotePushUrl;

    /**
     * Output of the latest merge or single-segment copy; finishMerge uploads whatever file this
     * field names at that time.
     */
    private File mergedFile;
    private File recordFile;

    /**
     * Volatile because destroy closes it from another thread while runServerSocket is blocked in
     * accept on the server thread.
     */
    private volatile ServerSocket serverSocket = null;
    // 流类型的TCP
    private Socket clientSocket;
    private BufferedSink clientSink;
    private BufferedSource clientSource;
    /**
     * Loop condition of the accept loop; destroy clears it together with closing the socket.
     */
    private volatile boolean serverRunning;

    private VLiveWorkerService workerService;

    /**
     * Instances built in startRecording and startRemotePush and passed to the worker service; set
     * back to null whenever their processes are killed.
     */
    private org.ffmpeg.android.b_2.a_2 recordTask;
    private org.ffmpeg.android.b_2.a_2 pushTask;

    /**
     * Absolute paths of segments waiting to be merged; created lazily by the two start-record
     * paths, guarded against duplicates with contains, and emptied by deleteFiles.
     */
    private List<String> recordedFiles;

    /**
     * Each array is passed to a worker service call and read back here as a Process at index 0 and
     * a Future at index 1; the code here only kills, cancels or nulls those entries.
     */
    private final Object[] recordArgs = new Object[2];
    private final Object[] mergeArgs = new Object[2];
    private final Object[] pushArgs = new Object[2];
    private final Object[] playerArgs = new Object[2];
    private JSONObject liveConfig;

    /**
     * Remote player IPC interface refreshed by ensurePlayer; the remote branches of handleCommand
     * use it only after ensurePlayer returned true.
     */
    private SydaVikRemoteService playerService;

    // 录制指令
    private int recordCmd = 4;

    /**
     * Live command that sendStatus reports as live_cmd, stored through setLiveCmd; recordCmd above
     * is the record counterpart, stored through setRecordCmd.
     */
    private int liveCmd = 8;

    /**
     * Set by commands 2 and 4 on the remote path and cleared by 1 and 3; handleRecordedFile merges
     * the collected segments only while this is set.
     */
    private boolean mergePending;

    /**
     * Wrapped with Collections.synchronizedSet; commands add URLs on the client thread and the
     * stop paths iterate them. Nothing here removes entries, so each stop calls stopPushStream for
     * every URL added so far.
     */
    private Set<String> pushedPlayUrls = Collections.synchronizedSet(new HashSet<String>());
    private Set<String> remotePlayUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Recording start in epoch milliseconds; finishMerge subtracts it from the current time for
     * the duration and then sets it to 0, and the player callback refills it only while it is 0.
     */
    private long startTime;

    public LiveServer() {
    }

    /**
     * Tears down in order: stop the accept loop, close the listening socket so the blocked accept
     * throws, drop queued messages and quit each looper, then unregister from the screen helper.
     */
    public void destroy() {
        AppLogger.logInfo("VLiveServer", "destroy");
        serverRunning = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                AppLogger.reportError("VLiveServer", "closeServerSocket err " + e.getMessage());
            }
        }
        // serverHandler is non-null whenever serverThread is, because startServer assigns both
        // together.
        if (serverThread != null) {
            serverHandler.removeCallbacksAndMessages(null);
            serverThread.quit();
        }

        if (clientHandler != null) {
            clientHandler.removeCallbacksAndMessages(null);
        }
        if (clientThread != null) {
            clientThread.quit();
        }

        if (sendThread != null) {
            sendHandler.removeCallbacksAndMessages(null);
            sendThread.quit();
        }

        if (MGApp.getInstance().screenHelper != null) {
            MGApp.getInstance().screenHelper.removeConnectionListener(this);
        }
    }


    /**
     * Must run before startServer or any command: it supplies the worker service used by every
     * local path, and new Handler() binds mainHandler to the calling thread, which therefore needs
     * a Looper.
     */
    public void attach(VLiveWorkerService service) {
        workerService = service;
        mainHandler = new Handler();
        if (MGApp.getInstance().screenHelper != null) {
            MGApp.getInstance().screenHelper.addConnectionListener(this);
        }
    }

    /**
     * Queues the reply as message 3 on the send thread, creating that thread on first use, so
     * socket writes never run on the caller's thread; writeToClient later drops it if no client is
     * connected.
     */
    public void sendToClient(String param) {
        Message msg = Message.obtain();
        msg.obj = param;
        msg.what = 3;

        if (sendThread == null) {
            sendThread = new HandlerThread("SendDataThread");
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper(), this);
        }

        if (sendHandler != null) {
            sendHandler.sendMessage(msg);
        }
    }

    public SydaVikRemoteService getPlayerService() {
        return playerService;
    }

    public boolean isRemotePlaying() {
        return remotePlaying;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isRemotePushing() {
        return remotePushing;
    }

    /**
     * Private accessor used only by startLiveBoth.
     */
    private boolean isStreamActive() {
        return streamActive;
    }

    /**
     * Posting message 1 makes handleMessage run runServerSocket on the server thread, and the
     * accept loop then holds that looper until it ends; a second call queues another run behind
     * the first.
     */
    public void startServer() {
        AppLogger.logInfo("VLiveServer", "setupServer");
        if (serverThread == null) {
            serverThread = new HandlerThread("ServerSocket");
            serverThread.start();
            serverHandler = new Handler(serverThread.getLooper(), this);
        }
        serverHandler.sendEmptyMessage(1);
    }


    /**
     * Fetches the player interface from the screen helper; if absent it requests a bind, sleeps
     * 300 ms on the main thread or 2000 ms elsewhere, and asks once more. Returns true only when
     * an interface was obtained, and false when there is no screen helper. Since commands call it
     * on the client thread, a missing service delays each such command by 2000 ms.
     */
    public boolean ensurePlayer() {
        boolean bound = false;
        if (MGApp.getInstance().screenHelper != null) {
            playerService = MGApp.getInstance().screenHelper.getRemoteService();
            if (playerService == null) {
                MGApp.getInstance().screenHelper.bindService(MGApp.getInstance());
                try {
                    if (TaskExecutor.isMainThread()) {
                        Thread.sleep(300);
                    } else {
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playerService = MGApp.getInstance().screenHelper.getRemoteService();
            }
            bound = playerService != null;
        }
        return bound;
    }

    /**
     * Dispatches by message code: 1 runs the accept loop on the server thread, 2 the blocking read
     * loop on the client thread, 3 a socket write and 4 an upload retry on the send thread.
     * Returning false lets the Handler also run its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                runServerSocket();
                break;
            case 2:
                readClientMessages();
                break;
            case 3:
                writeToClient((String)msg.obj);
                break;
            // msg.obj must be a three-element array: upload URL at index 0, local file path at 1
            // and a parameter map at 2, the same array onResponse re-posts, so each retry sends
            // the same file with the same parameters.
            case 4:
                Object[] data = (Object[]) msg.obj;
                String filePath = (String) data[0];
                String newFilePath = (String) data[1];
                HashMap<String, String> params = (HashMap<String, String>) data[2];

                AppLogger.logInfo("File_Action", "" + params.toString() + " name= " + newFilePath + " url= " + filePath);
                FileTransferManager ftm = FileTransferManager.getInstance(MGApp.getInstance());
                // Passes the same array again as tag and this as listener, so the result of the
                // retry comes back through onResponse.
                ftm.uploadNamedFileDefault(filePath, newFilePath, null, new Object[]{filePath, newFilePath, params}, params, null, this);

                break;
        }
        return false;
    }

    /**
     * Handles only requests with id 770, whose data is cast to UploadParams carrying the tag array
     * built in finishMerge. A response with code OK and a non-empty file id ends the cycle; any
     * other result re-posts the tag as message 4 after 1000 ms, so the upload repeats once a
     * second until it succeeds.
     */
    @Override
    public void onResponse(Response data) {
        final Request request = data.getRequestInfo();
        if (request.getRequestId() == 770) {
            FileTransferManager.UploadParams params = (FileTransferManager.UploadParams) request.getData();
            Object[] param = (Object[]) params.getTag();

            FileResponse response = (FileResponse) data.getData();
            if (response != null && response.getCode() == BaseResponse.OK) {
                FileResponse.FileInfo file = response.getFile();
                if (file != null && !StringUtils.isEmpty(file.getId())) {
                    String filename = params.getFilePath();
                    File file1 = new File(filename);
                    if (file1.exists()) {
                        String newFilename = filename.replace("", "");
                        file1.renameTo(new File(newFilename));
                    }
                    AppLogger.logInfo("VLiveServer", "update video successful " + file1.getName());
                    return;
                }
            }
            // mainHandler is null until attach runs, so before attach a failed upload is not
            // re-queued; the retry itself goes through sendHandler.
            if (mainHandler == null) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = 4;
            msg.obj = param;
            // The re-posted message carries the original tag array, which case 4 of handleMessage
            // unpacks.
            sendHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * On each bind, releases any current remote player, applies the PCM audio preference,
     * registers playerCallback and sets the recorder directory with the value 500. The two try
     * blocks are separate, so a failed release still lets setup continue.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        playerBound = ensurePlayer();
        if (playerBound) {
            try {
                playerService.releasePlayer();
                AppLogger.logInfo("VLiveServer", "release SydaVik ");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                // The flag comes straight from AppPreferences, so the stored preference takes
                // effect at the next bind.
                if (AppPreferences.isVlivePcm(MGApp.getInstance())) {
                    playerService.setAudioOpt(true);
                } else {
                    playerService.setAudioOpt(false);
                }
                playerService.registerCallback(playerCallback);
                File videoDir = MGApp.getRecordingVideoDir();
                if (videoDir != null) {
                    playerService.setRecorderFileDirectory(videoDir.getAbsolutePath(), 500);
                }
                AppLogger.logInfo("VLiveServer", "register SydaVik Callback");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }

    /**
     * SydaVik Callback
     */
    private ISydaVikCallback playerCallback = new ISydaVikCallback.Stub() {
        // Only logs events, except in two cases: one stores the first start time in startTime
        // while it is 0, and one hands eventMsg to handleRecordedFile as a file path. Every call
        // ends at LiveLogger.log, with log still null for IDs whose case sets no text.
        @Override
        public void onPlayerEvent(String playUrl, long tag, int eventID, long param1, long param2, String eventMsg, String param4) {

            String log = null;
            switch (eventID) {
                case 16777217:
                    log = "[SmartPlayer]开始。。" + "playUrl=" + playUrl;
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777218:
                    log = "[SmartPlayer]连接中。。" + "playUrl=" + playUrl;
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777219:
                    log = "" + playUrl;
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777220:
                    log = "[SmartPlayer]连接成功。。" + "playUrl=" + playUrl;
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777221:
                    log = "[SmartPlayer]连接断开。。" + "playUrl=" + playUrl;
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777222:
                    log = "" + playUrl;
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777223:
                    log = "" + param1 + ", height: " + param2;
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777224:
                    log = "";
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777225:
                    log = "" + playUrl;
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777226:
                    String sn = "[SydaVik]快照: " + param1 + "" + eventMsg;
                    Log.i("Remote_Player_Event", sn);
                    if (param1 == 0) {
                        log = "";
                    } else {
                        log = "";
                    }
                    Log.i("Remote_Player_Event", log);
                    break;
                case 16777227:
                    log = "" + param1;
                    Log.e("Remote_Player_Event", log);
                    break;
                case 16777249:
                    log = "" + eventMsg;
                    Log.i("Remote_Player_Event", log);
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    break;
                case 16777250:
                    log = "" + eventMsg;
                    Log.i("Remote_Player_Event", log);
                    handleRecordedFile(eventMsg);
                    break;
                case 16777345:
                    Log.i("Remote_Player_Event", "[SydaVik]Start_Buffering, playUrl=" + playUrl);
                    break;
                case 16777346:
                    Log.i("Remote_Player_Event", "[SydaVik]Buffering:" + param1 + "");
                    break;
                case 16777347:
                    Log.i("Remote_Player_Event", "[SydaVik]Stop_Buffering");
                    break;
                case 16777361:
                    // Integer arithmetic on a bytes-per-second value; e.g. 128000 gives
                    // 128000*8/1000 = 1024 and 128000/1024 = 125.
                    Log.i("Remote_Player_Event", "[SydaVik]download_speed:" + param1 + "Byte/s, " + param1 * 8 / 1000 + "" + param1 / 1024 + "");
                    break;
                default:
                    break;
            }

            LiveLogger.log(log);
        }

        // Builds a text for known publisher event IDs, appends the local and remote URLs as
        // "[playUrl a >> b]" and logs it; it changes no state.
        @Override
        public void onPublisherEvent(String localStreamUrl, String remoteStreamUrl, long tag, int eventID, long param1, long param2, String param3, String param4) {

            String log = "";
            switch (eventID) {
                case 33554433:
                    log = "[SmartPublisher]开始。。";
                    break;
                case 33554434:
                    log = "";
                    break;
                case 33554435:
                    log = "";
                    break;
                case 33554436:
                    log = "[SmartPublisher]连接成功。。";
                    break;
                case 33554437:
                    log = "[SmartPublisher]连接断开。。";
                    break;
                case 33554438:
                    log = "[SmartPublisher]关闭。。";
                    break;
                case 33554442:
                    Log.i("Remote_Pusher_Event", "[SmartPublisher]快照: " + param1 + "" + param3);
                    if (param1 == 0) {
                        log = "[SmartPublisher]截取快照成功。.";
                    }
                    break;
                case 33554439:
                    Log.i("Remote_Pusher_Event", "[SmartPublisher]开始一个新的录像文件 : " + param3);
                    log = "[SmartPublisher]开始一个新的录像文件。。";
                    break;
                case 33554440:
                    Log.i("Remote_Pusher_Event", "[SmartPublisher]已生成一个录像文件 : " + param3);
                    log = "[SmartPublisher]已生成一个录像文件。。";
                    break;
                case 33554441:
                    Log.i("Remote_Pusher_Event", "[SmartPublisher]发送时延: " + param1 + "" + param2);
                    log = "[SmartPublisher]收到发送时延..";
                    break;
                default:
                    break;
            }

            log += " [playUrl " + localStreamUrl + " >> " + remoteStreamUrl + "]";
            Log.i("Remote_Pusher_Event", log);
            LiveLogger.log(log);
        }
    };

    /**
     * Runs on the worker service executor rather than on the IPC callback thread. Adds an existing
     * segment path that is not yet listed; then, if a stop has set mergePending, merges using
     * command 4 and the stored recordId: one segment is copied to a timestamp-named file in the
     * record directory, two or more are listed in filelist.txt and merged.
     */
    private void handleRecordedFile(final String path) {
        workerService.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                recordFile = new File(path);
                // contains guards against the same path being reported twice, which would
                // otherwise list the segment twice in the merge.
                if (recordFile.exists() && !recordedFiles.contains(path)) {
                    AppLogger.logInfo("VLive_Action", recordFile.getName() + "");
                    recordedFiles.add(path);
                    if (recordedFiles.isEmpty()) {
                        startTime = System.currentTimeMillis();
                    }
                }
                // Clearing mergePending before the work means segment paths arriving during the
                // merge do not start a second one.
                if (mergePending && recordedFiles != null && !recordedFiles.isEmpty()) {
                    mergePending = false;
                    AppLogger.logInfo("VLive_Action", "开始合成视频文件..");
                    // A single segment is copied instead of merged; finishMerge runs only if the
                    // copy succeeds.
                    if (recordedFiles.size() == 1) {
                        String filename = recordedFiles.get(0);
                        File file1 = new File(filename);
                        if (file1.exists()) {
                            mergedFile = new File(MGApp.getRecordVideoDir(), System.currentTimeMillis() + "");
                            if (IoUtils.copyFile(file1, mergedFile)) {
                                finishMerge(4, recordId, new ArrayList<>(recordedFiles));
                            }
                        }
                        // Returns whether or not the copy worked, so a failed copy sends no reply.
                        return;
                    }
                    try {
                        // The list file is deleted and recreated in the recording directory so it
                        // holds only this merge's entries; each existing segment adds a line of
                        // the form "file <path>", and missing segments are skipped.
                        File file = new File(MGApp.getRecordingVideoDir(), "filelist.txt");
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));

                        for (String recordedFile : recordedFiles) {
                            File file1 = new File(recordedFile);
                            if (file1.exists()) {
                                AppLogger.logInfo("VLive_Action", "合成视频文件 Item= " + file1.getName());
                                bufferedSink.writeUtf8("file " + recordedFile + "\n");
                            }
                        }
                        bufferedSink.flush();
                        bufferedSink.close();

                        // Passes a copy of the list, because finishMerge deletes those files and
                        // deleteFiles then clears the shared list.
                        mergeRecordings(4, recordId, file, new ArrayList<>(recordedFiles));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Binds port 20006 and loops on accept, serving one client at a time. For each new connection,
     * an older client is sent a JSON line with cmd -1 and code 1, then its socket is closed and
     * its reader thread quit before the new socket is installed and a fresh reader started with
     * message 2. Any IOException from bind or accept, including the one destroy causes, ends the
     * loop.
     */
    private void runServerSocket() {
        AppLogger.logInfo("VLiveServer", "setupServerSocket");
        try {
            // If the port is already bound, the constructor throws and the catch below only logs
            // it; no client can connect then.
            serverSocket = new ServerSocket(20006);
            serverRunning = true;
            LiveLogger.appendLog("服务端 PORT:20006已启动,等待新的客户端连接");
            while (serverRunning) {
                Socket newClient = serverSocket.accept();
                String newClientAddress = newClient.getInetAddress().getHostAddress();
                AppLogger.logInfo("VLiveServer", "accept new ClientSocket " + newClientAddress);
                LiveLogger.appendLog("" + newClientAddress + "");

                // Socket.isConnected stays true once a socket has connected, even after close, so
                // this test mainly means a previous client exists; a failed write below is only
                // logged.
                if (clientSocket != null && clientSocket.isConnected()) {
                    String remoteAddress = clientSocket.getInetAddress().getHostAddress();
                    AppLogger.logInfo("VLiveServer", "handle last ClientSocket " + remoteAddress);

                    BufferedSink sink = Okio.buffer(Okio.sink(clientSocket));
                    try {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("cmd", -1);
                            obj.put("code", 1);
                            obj.put("msg", "has new client " + remoteAddress + " access");
                        } catch (JSONException e) {
                        }

                        sink.writeUtf8(obj.toString());
                        sink.writeUtf8("\n");
                        sink.flush();

                        AppLogger.logInfo("VLiveServer", "last ClientSocket remote connect status " +
                                "" + remoteAddress + " is connected");
                    } catch (Exception e) {
                        AppLogger.logInfo("VLiveServer", "last ClientSocket remote connect status " +
                                "" + remoteAddress + " isn't connected");
                    }
                }
                // Closing the socket first makes the old reader's blocked readUtf8Line throw, so
                // its handleMessage returns and the quit in releaseClientThread can take effect;
                // quit alone does not stop a running message.
                closeClientSocket();
                releaseClientThread();
                clientSocket = newClient;
                // The client thread is recreated here because releaseClientThread set it to null;
                // the new handler then runs readClientMessages for the new socket.
                ensureClientThread();
                Message msg = Message.obtain();
                msg.what = 2;
                clientHandler.sendMessage(msg);
            }
        } catch (IOException e) {
            AppLogger.reportError("VLiveServer", "setupServerSocket err " + e.getMessage());
        }
    }

    private void ensureClientThread() {
        if (clientThread == null) {
            clientThread = new HandlerThread("ClientSocket");
            clientThread.start();
            clientHandler = new Handler(clientThread.getLooper(), this);
        }
    }

    /**
     * Closes but keeps the reference; clientSocket is replaced only in runServerSocket.
     */
    private void closeClientSocket() {
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                AppLogger.reportError("VLiveServer", "closeServerSocket err " + e.getMessage());
            }
        }
    }

    /**
     * Nulls the thread so ensureClientThread builds a new one, but keeps clientHandler, whose
     * removeCallbacksAndMessages then clears only messages still queued on the old looper.
     */
    private void releaseClientThread () {
        if (clientThread != null) {
            clientThread.quit();
            clientThread = null;
        }

        if (clientHandler != null) {
            clientHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Wraps the current socket in the sink and source, so writeToClient can reach this client only
     * after this has run. Reads newline-terminated UTF-8 lines until the peer closes (null) or an
     * IOException; each line is logged, empty lines are skipped, and only once jsonMessage is set
     * are lines parsed as JSON and dispatched when they contain a cmd key.
     */
    private void readClientMessages() {
        if (clientSocket != null && clientSocket.isConnected()) {
            try {
                clientSink = Okio.buffer(Okio.sink(clientSocket));
                clientSource = Okio.buffer(Okio.source(clientSocket));
                String message;
                boolean jsonMessage = false;
                while ((message = clientSource.readUtf8Line()) != null) {
                    AppLogger.debug("VLiveServer", "receiveMsg: "+ message);
                    LiveLogger.appendLog("" + message);
                    FileLogger.writeLog("vlive", "" + message);
                    if (StringUtils.isEmpty(message)) {
                        continue;
                    }
                    if ("".equals(message)) {
                        jsonMessage = true;
                        continue;
                    }
                    // Malformed JSON is printed and skipped, so one bad line does not end the read
                    // loop.
                    if (jsonMessage) {
                        try {
                            JSONObject json = new JSONObject(message);
                            if (json.has("cmd")) {
                                handleCommand(json);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                AppLogger.reportError("VLiveServer", "accept client err " + e.getMessage());
            }
        }
    }

    /**
     * Runs on the client thread, so each command, including the ensurePlayer sleep, delays reading
     * the next line. Codes: 1 and 3 start recording, 2 stops it, 4 finishes with a record_id, 5
     * and 7 start playback and push, 6 and 8 stop them, 9 does both, 0 stores the config, 12
     * resets, 13 and 14 start and stop the remote live push, -100 drops the client, -1 refreshes a
     * timer.
     */
    private void handleCommand(JSONObject json) {
        int cmd = json.optInt("cmd");
        switch (cmd) {
            // With a player, recording starts on the remote service and mergePending is cleared so
            // a segment path reported mid-session does not merge; without one, a local process
            // records.
            case 1:
                AppLogger.logInfo("VLive_Action", "");
                FileLogger.writeLog("vlive", "");
                playerBound = ensurePlayer();
                if (playerBound) {
                    mergePending = false;
                    startRemoteRecord(cmd, json);
                } else {
                    startRecord(cmd, json);
                }
                break;
            // The remote stop sets mergePending after stopRemoteRecord, so the next segment path
            // handed to handleRecordedFile triggers the merge.
            case 2:
                AppLogger.logInfo("VLive_Action", "");
                playerBound = ensurePlayer();
                if (playerBound) {
                    stopRemoteRecord(cmd);
                    mergePending = true;
                } else {
                    stopRecord(cmd);
                }
                break;
            case 3:
                AppLogger.logInfo("VLive_Action", "");
                playerBound = ensurePlayer();
                if (playerBound) {
                    mergePending = false;
                    startRemoteRecord(cmd, json);
                } else {
                    startRecord(cmd, json);
                }
                break;
            // The remote branch sets mergePending, then startRecordById stores record_id and stops
            // the recorder; the local branch merges and uploads at once in finishRecord.
            case 4:
                AppLogger.logInfo("VLive_Action", "");
                playerBound = ensurePlayer();
                if (playerBound) {
                    mergePending = true;
                    startRecordById(cmd, json);
                } else {
                    finishRecord(cmd, json);
                }
                break;
            // Stops existing remote pushes under code 8 without a reply, then switches playback
            // and starts a new push, which sends the reply.
            case 5:
                AppLogger.logInfo("VLive_Action", "");
                LiveLogger.log("");
                FileLogger.writeLog("vlive", "");
                setLiveCmd(cmd);
                playerBound = ensurePlayer();
                if (playerBound) {
                    stopRemotePlayback(8, false);
                    switchPlayback(cmd, json);
                } else {
                    startPush(cmd, json);
                }
                break;
            // Both branches reply OK under code 6.
            case 6:
                AppLogger.logInfo("VLive_Action", "");
                LiveLogger.log("");
                FileLogger.writeLog("vlive", "");

                setLiveCmd(cmd);
                playerBound = ensurePlayer();
                if (playerBound) {
                    stopAndReport(cmd);
                } else {
                    stopPushing(cmd);
                }
                break;
            case 7:
                AppLogger.logInfo("VLive_Action", "");
                LiveLogger.log("");
                FileLogger.writeLog("vlive", "");

                setLiveCmd(cmd);
                playerBound = ensurePlayer();
                if (playerBound) {
                    switchPlayback(cmd, json);
                } else {
                    startPush(cmd, json);
                }
                break;
            // Unlike 6, the local branch also clears pushUrl through stopLive, so the next start
            // must carry push_stream_url.
            case 8:
                setLiveCmd(cmd);
                // 停止Live同时停止Push
                AppLogger.logInfo("VLive_Action", "");
                LiveLogger.log("");
                FileLogger.writeLog("vlive", "");
                playerBound = ensurePlayer();
                if (playerBound) {
                    stopAndReport(cmd);
                } else {
                    stopLive(cmd);
                }
                break;
            // setLiveCmd stores 5 for this command. The remote branch only switches the playback
            // URL; the local branch restarts recording and pushing only where each is already
            // active.
            case 9:
                // 直播和Push同时开始
                AppLogger.logInfo("VLive_Action", "");
                LiveLogger.log("");
                FileLogger.writeLog("vlive", "");
                setLiveCmd(cmd);
                playerBound = ensurePlayer();
                if (playerBound) {
                    switchRemoteUrl(cmd, json);
                } else {
                    startLiveBoth(cmd, json);
                }
                break;
            // Stores the data object as liveConfig, whose stream_url_list every start command
            // indexes with stream_index; the status reply is sent before resetState kills all work
            // and releases the player.
            case 0:
                liveConfig = json.optJSONObject("data");
                sendStatus(cmd);
                LiveLogger.log("");
                FileLogger.writeLog("vlive", "");
                resetState();
                break;
            case 12:
                resetState();
                break;
            // Stops any remote live push under code 14 without a reply, then starts a new one;
            // without a player no reply is sent.
            case 13:
                AppLogger.logInfo("VLive_Action", "开始远程录播");
                LiveLogger.log("");
                FileLogger.writeLog("vlive", "开始远程录播");
                playerBound = ensurePlayer();
                if (playerBound) {
                    stopRemotePush(14, false);
                    startRemoteLive(cmd, json);
                }
                break;
            // Without a player this command gets no reply.
            case 14:
                AppLogger.logInfo("VLive_Action", "");
                LiveLogger.log("");
                FileLogger.writeLog("vlive", "");

                playerBound = ensurePlayer();
                if (playerBound) {
                    stopRemoteLive(cmd);
                }
                break;
            // Resets state and drops the client from the client thread itself; the read loop ends
            // once the closed socket makes the next read throw.
            case -100:
                AppLogger.logWarning("VLiveServer", "waring client force quit.");
                resetState();
                closeClientSocket();
                releaseClientThread();
                break;
            // Each -1 removes the pending -100 message from the send handler and posts a new one
            // 600000 ms later, so the timer restarts with every -1.
            case -1:
                if (sendHandler != null) {
                    sendHandler.removeMessages(-100);
                    sendHandler.sendEmptyMessageDelayed(-100, MINUTE * 10);
                }
                break;
        }
    }

    private void stopAndReport(int cmd) {
        stopRemotePlayback(cmd, true);
    }

    /**
     * Resolves the stream URL as liveConfig.stream_url_list[stream_index]; e.g. index 1 with a
     * three-item list picks the second entry, while -1 (no index) or 3 fails. The error text
     * changes as each check passes, so the reply names the step that failed. On success it
     * switches the player, adds the URL to pushedPlayUrls, starts the push and replies OK.
     */
    private void switchPlayback(int cmd, JSONObject json) {
        String error = "parse data fail.";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            int index = data.optInt("stream_index", -1);
            String remoteStreamUrl = data.optString("push_stream_url");
            error = "parse url index fail.";
            // liveConfig is set only by command 0, so before it every start command ends in an
            // error reply.
            if (index >= 0 && liveConfig != null) {
                JSONArray urlArray = liveConfig.optJSONArray("stream_url_list");
                if (urlArray != null && index < urlArray.length()) {
                    String rUrl = urlArray.optString(index, "");
                    error = "stream url is null fail.";
                    if (StringUtils.isNotEmpty(rUrl)) {
                        // The player switches only when a different URL was playing; on the first
                        // call playUrl is still empty and the new URL is only stored.
                        if (StringUtils.isNotEmpty(playUrl) && !playUrl.equals(rUrl)) {
                            try {
                                playerService.switchPlaybackUrl(playUrl, rUrl);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        playUrl = rUrl;
                        pushedPlayUrls.add(playUrl);
                        // A missing push_stream_url reuses the previous pushUrl, so repeated
                        // switches may omit it; with neither set, the method falls through to
                        // sendError.
                        if (StringUtils.isEmpty(remoteStreamUrl)) {
                            remoteStreamUrl = pushUrl;
                        }
                        error = "";
                        // The flags and pushStarted are set right after the IPC call returns,
                        // whatever its return value, which is only logged.
                        if (StringUtils.isNotEmpty(remoteStreamUrl)) {
                            pushUrl = remoteStreamUrl;
                            try {
                                int ret = playerService.startPushStream(playUrl, pushUrl);
                                setStreamActive();
                                markRemotePushing();
                                pushStarted.set(true);
                                String msg = "" + cmd + " url= " +  rUrl + " remoteStreamUrl=" + remoteStreamUrl + "" + ret;
                                AppLogger.logInfo("VLive_Action", msg);
                                LiveLogger.log(msg);
                                FileLogger.writeLog("vlive", msg);
                                sendOk(cmd);
                                return;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    error = "";
                }
            }
        }
        // Reached on every failure path; the code 1000 is passed but sendError sends only cmd,
        // code 0 and msg.
        sendError(cmd, 1000, error);
    }

    /**
     * Reply shape is {"cmd":cmd,"code":0,"msg":errorMsg}; errorCode is not put into it.
     */
    private void sendError(int cmd, int errorCode, String errorMsg) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("cmd", cmd);
            resp.put("code", 0);
            resp.put("msg", errorMsg);
        } catch (JSONException e) {
        }
        sendToClient(resp.toString());
    }

    /**
     * Builds the same reply as sendOk; param is not put into it.
     */
    private void sendSuccess(int cmd, int param) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("cmd", cmd);
            resp.put("code", 1);
        } catch (JSONException e) {
        }
        sendToClient(resp.toString());
    }

    /**
     * Runs on the send thread. Writes one JSON text followed by a newline and flushes, matching
     * the line framing readClientMessages reads; replies are dropped when there is no connected
     * socket or no sink yet, and write errors are only logged.
     */
    private void writeToClient(String param) {
        if ((clientSocket != null) && clientSocket.isConnected()) {
            if (clientSink != null) {
                try {
                    clientSink.writeUtf8(param);
                    clientSink.writeUtf8("\n");
                    clientSink.flush();
                    AppLogger.logInfo("VLiveServer", "writeDataToClient " + param);
                } catch (IOException e) {
                    AppLogger.reportError("VLiveServer", "writeDataToClient err "
                            + e.getMessage());
                }
            }
        }
    }

    private void stopRemotePushInternal() {

    }

    /**
     * Local record restart: resolves the URL, cancels the old Future, kills the old process and
     * waits 500 ms for it to end, then bumps recordIndex and clears recordStarted so the new
     * process gets a fresh file and its own single OK. That OK comes later from progress output,
     * not from this method.
     */
    private void startRecord(int cmd, JSONObject json) {
        if (recordedFiles == null) {
            recordedFiles = new ArrayList<>();
        }
        String error = "parse data fail.";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            int index = data.optInt("stream_index", -1);
            error = "parse url index fail.";
            if (index >= 0 && liveConfig != null) {
                JSONArray urlArray = liveConfig.optJSONArray("stream_url_list");
                if (urlArray != null && index < urlArray.length()) {
                    String rUrl = urlArray.optString(index, "");
                    if (StringUtils.isNotEmpty(rUrl)) {
                        playUrl = rUrl;
                        recordPlayUrl = rUrl;
                        Future<?> future1 = (Future<?>) recordArgs[1];
                        if (future1 != null) {
                            future1.cancel(true);
                            recordArgs[1] = null;
                        }
                        // killProcess receives the slot even when it is null; only a non-null
                        // process leads to the wait.
                        Process process = (Process) recordArgs[0];
                        workerService.killProcess(process);
                        if (process != null) {
                            // 等待process结束
                            try {
                                // Gives the killed process time to end before a new one writes
                                // into the recording directory.
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {

                            }
                            AppLogger.debug("VLive_Action", "");
                            recordArgs[0] = null;
                        }

                        recordTask = null;
                        clearRecording();
                        clearRecord();
                        recordIndex += 1;
                        recordStarted.set(false);
                        startRecording(cmd, rUrl);
                        return;
                    }
                }
            }
        }

        sendError(cmd, 1000, error);
    }

    /**
     * Command 9 is stored as 1, so sendStatus reports a combined start as a plain record start;
     * e.g. 9 becomes 1 while 2 stays 2.
     */
    private void setRecordCmd(int cmd) {
        recordCmd = cmd == 9 ? 1 : cmd;
    }

    /**
     * Under low storage, first deletes matching files in the record directory. Then registers
     * <recording dir>/<recordIndex> as a segment, resetting startTime only when the path is new,
     * and starts the worker's stream copy into it with recordTask as handler.
     */
    private void startRecording(final int cmd, final String rUrl) {
        // 判断分区空间，释放空间
        if (StorageUtil.isStorageLow()) {
            File file = MGApp.getRecordVideoDir();
            if (file != null && file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File c_file : files) {
                        if (c_file.getName().contains("")) {
                            c_file.delete();
                        }
                    }
                }
            }
        }
        File tmpDir = MGApp.getRecordingVideoDir();
        recordFile = new File(tmpDir, recordIndex + "");
        String fileName = recordFile.getAbsolutePath();
        if (!recordedFiles.contains(fileName)) {
            AppLogger.logInfo("VLive_Action", recordFile.getName() + "");
            recordedFiles.add(fileName);
            startTime = System.currentTimeMillis();
        }
        // The int overload clears the recording flag and returns quietly on 255, while other
        // positive codes become error 1002. The String overload turns known failure texts into
        // error 1001 and treats lines with frame, fps and bitrate as progress.
        recordTask = new org.ffmpeg.android.b_2.a_2() {
            @Override
            public void a(int retCode) {
                if (DEBUG) {
                    AppLogger.debug("Shell_Recording", hashCode() +" -->: " + retCode);
                }

                AppLogger.logInfo("VLive_Action", "" + cmd + " url= " +  rUrl);

                clearRecording();
                clearRecord();
                if (retCode == 255) {
                    return;
                }
                if (retCode > 0) {
                    sendError(cmd, 1002, "start recording unknown exception");
                }
            }

            @Override
            public void a(String output) {
                if (DEBUG) {
                    AppLogger.debug("Shell_Recording", hashCode() + " " + output);
                }
                if (StringUtils.isNotEmpty(output)) {
                    if (output.contains("Invalid data found when processing input") || output.contains("failed: Connection refused")) {
                        clearRecording();
                        sendError(cmd, 1001, output);
                    } else if (isFfmpegProgress(output)) {
                        markRecording();
                        // recordStarted turns the stream of progress lines into one OK and one
                        // setRecordCmd per start.
                        if (recordStarted.get()) {
                            return;
                        }
                        recordStarted.set(true);
                        AppLogger.logInfo("VLive_Action", "FFmpeg 录制中.. cmd= " + cmd + " url= " +  rUrl);
                        sendOk(cmd);
                        setRecordCmd(cmd);
                    }
                }
            }
        };
        AppLogger.logInfo("VLive_Action", "" + rUrl);
        // recordArgs goes with the call, and the Process and Future read back from it later are
        // how stop and restart find this run.
        workerService.cpAvStream(recordArgs, rUrl, fileName, recordTask);
    }

    /**
     * Matches lines containing all three words, e.g. "frame= 100 fps= 25 ... bitrate= 800kbits/s";
     * a line missing any of them does not count.
     */
    private boolean isFfmpegProgress(String output) {
        return output.contains("frame") && output.contains("fps")
                && output.contains("bitrate");
    }

    private void sendOk(int cmd) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("cmd", cmd);
            resp.put("code", 1);
        } catch (JSONException e) {
        }
        sendToClient(resp.toString());
    }

    /**
     * Local finish: kills the record process first, then needs a non-empty record_id. With no
     * segments it replies OK at once; with one it copies it and uploads through finishMerge; with
     * more it writes filelist.txt and merges. The one- and many-segment cases reply later, from
     * finishMerge or the merge result.
     */
    private void finishRecord(int cmd, JSONObject json) {
        Process process = (Process) recordArgs[0];
        workerService.killProcess(process);
        recordTask = null;
        clearRecording();
        clearRecord();
        String error = "parse data fail.";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            String rId = data.optString("record_id");
            error = "parse record_id fail.";
            if (!StringUtils.isEmpty(rId)) {
                // A record_id with nothing recorded still counts as success, so the client gets OK
                // without any upload.
                if (recordedFiles == null || recordedFiles.isEmpty()) {
                    sendOk(cmd);
                    Future<?> future1 = (Future<?>) recordArgs[1];
                    if (future1 != null) {
                        future1.cancel(true);
                    }
                    setRecordCmd(cmd);
                    return;
                }
                AppLogger.logInfo("VLive_Action", "开始合成视频文件..");
                if (recordedFiles.size() == 1) {
                    String filename = recordedFiles.get(0);
                    File file1 = new File(filename);
                    if (file1.exists()) {
                        mergedFile = new File(MGApp.getRecordVideoDir(), System.currentTimeMillis() + "");
                        if (IoUtils.copyFile(file1, mergedFile)) {
                            finishMerge(cmd, rId, new ArrayList<>(recordedFiles));
                        }
                    }
                    return;
                }
                try {
                    File file = new File(MGApp.getRecordingVideoDir(), "filelist.txt");
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));

                    for (String recordedFile : recordedFiles) {
                        File file1 = new File(recordedFile);
                        if (file1.exists()) {
                            AppLogger.logInfo("VLive_Action", "合成视频文件 Item= " + file1.getName());
                            bufferedSink.writeUtf8("file " + recordedFile + "\n");
                        }
                    }
                    bufferedSink.flush();
                    bufferedSink.close();

                    mergeRecordings(cmd, rId, file, new ArrayList<>(recordedFiles));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        sendError(cmd, 1000, error);
    }

    /**
     * Reply is {"cmd":0,"code":1}, plus a data object with record_cmd, live_cmd, play_url and
     * push_stream_url only once a playUrl exists; a null pushUrl is left out, since JSONObject.put
     * with null removes the key.
     */
    private void sendStatus(int cmd) {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            result.put("cmd", cmd);
            result.put("code", 1);
            if (StringUtils.isNotEmpty(playUrl)) {
                data.put("record_cmd", recordCmd);
                data.put("live_cmd", liveCmd);
                data.put("play_url", playUrl);
                data.put("push_stream_url", pushUrl);
                result.put("data", data);
            }
        } catch (JSONException e) {
        }
        sendToClient(result.toString());
    }

    /**
     * Names the output by the current time in the record directory and has the worker service run
     * a command on the list file and that output with mergeArgs. On code 255 nothing happens, a
     * positive code becomes error 1003, and 0 goes on to finishMerge with the copied path list.
     */
    private void mergeRecordings(final int cmd, final String recordId, final File fileList, final ArrayList<String> files) {
        AppLogger.logInfo("VLive_Action", "停止录制视频,合成新的文件");
        // finishMerge reads this field rather than a parameter, so it uploads whatever file the
        // latest merge or copy set.
        mergedFile = new File(MGApp.getRecordVideoDir(), System.currentTimeMillis() + "");
        workerService.executeCommand(mergeArgs, fileList.getAbsolutePath(), mergedFile.getAbsolutePath(), new org.ffmpeg.android.b_2.a_2() {

            @Override
            public void a(int retCode) {
                if (DEBUG) {
                    AppLogger.debug("Shell_ConcatVideo", "-->: " + retCode);
                }
                AppLogger.logInfo("VLive_Action", "FFmpeg 合成视频完成 cmd= " + cmd);
                if (retCode == 255) {
                    return;
                }
                if (retCode > 0) {
                    sendError(cmd, 1003, "stop recording unknown exception");
                } else if (retCode == 0) {
                    finishMerge(cmd, recordId, files);
                }
            }

            @Override
            public void a(String output) {
                if (DEBUG) {
                    AppLogger.debug("Shell_ConcatVideo", "--> " + output);
                }
            }
        });
    }

    /**
     * Deletes the source segments first; then, if the merged file exists, takes the duration from
     * startTime, formats it with DateUtil.formatHour and uploads to liveConfig.local_file_url with
     * the record id and time as parameters. OK goes out as soon as the upload starts; failures are
     * re-queued through onResponse, not reported. A missing merged file sends no reply; a missing
     * URL sends error 1000.
     */
    private void finishMerge(final int cmd, final String recordId, final ArrayList<String> files) {
        deleteFiles(files);
        if (mergedFile == null || !mergedFile.exists()) {
            return;
        }

        AppLogger.logInfo("VLive_Action", "合成视频成功. name= " + mergedFile.getName());
        // Resetting startTime to 0 lets the player callback capture the start of the next session.
        long time = System.currentTimeMillis() - startTime;
        startTime = 0;
        String timeStr = DateUtil.formatHour(new Date(time));
        HashMap<String, String> params = new HashMap<>();
        params.put("", recordId);
        params.put("time", timeStr);
        if (liveConfig != null) {
            String url = liveConfig.optString("local_file_url");
            if (StringUtils.isNotEmpty(url)) {
                String newFilePath = mergedFile.getAbsolutePath();
                AppLogger.logInfo("File_Action", "" + recordId + "_time= " + timeStr + " name= " + newFilePath + " url= " + url);
                FileTransferManager ftm = FileTransferManager.getInstance(MGApp.getInstance());
                ftm.uploadNamedFileDefault(url, newFilePath, null, new Object[]{url, newFilePath, params}, params, null, this);
                sendOk(cmd);
                return;
            }
        }
        sendError(cmd, 1000, "parse local file url fail.");
    }

    /**
     * Remote finish: kills any local record process, stores record_id for the later merge in
     * handleRecordedFile, stops the remote recorder and replies OK itself, since stopRemoteRecord
     * replies only for command 2.
     */
    private void startRecordById(final int cmd, JSONObject json) {
        Process process = (Process) recordArgs[0];
        workerService.killProcess(process);
        recordTask = null;
        clearRecording();
        clearRecord();
        String error = "parse data fail.";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            recordId = data.optString("record_id");
            error = "parse record_id fail.";
            if (!StringUtils.isEmpty(recordId)) {
                stopRemoteRecord(cmd);
                sendOk(cmd);
                Future<?> future1 = (Future<?>) recordArgs[1];
                if (future1 != null) {
                    future1.cancel(true);
                }
                setRecordCmd(cmd);
                return;
            }
        }
        sendError(cmd, 1000, error);
    }

    /**
     * Command 9 is stored as 5, so sendStatus reports the combined start as a plain live start.
     */
    private void setLiveCmd (int cmd) {
        liveCmd = cmd == 9 ? 5 : cmd;
    }

    /**
     * Sends two replies for one command: one from the record part (the later OK or error of
     * startRecord, or an immediate OK) and one from the push part. Each part restarts only what is
     * already running, judged by isRecording and by the stream and push flags.
     */
    private void startLiveBoth(int cmd, JSONObject json) {
        if (isRecording()) {
            AppLogger.logInfo("VLive_Action", "");
            startRecord(cmd, json);
        } else {
            sendOk(cmd);
        }

        if (isStreamActive() && (isRemotePlaying() || isRemotePushing())) {
            AppLogger.logInfo("VLive_Action", "");
            startPush(cmd, json);
        } else {
            sendOk(cmd);
        }
    }

    /**
     * Resolves URLs as switchPlayback does, but records them in remotePlayUrls and remotePushUrl,
     * so this push is stopped separately by stopRemotePush.
     */
    private void startRemoteLive(int cmd, JSONObject json) {
        String error = "parse data fail.";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            int index = data.optInt("stream_index", -1);
            String remoteStreamUrl = data.optString("push_stream_url");
            error = "parse url index fail.";
            if (index >= 0 && liveConfig != null) {
                JSONArray urlArray = liveConfig.optJSONArray("stream_url_list");
                if (urlArray != null && index < urlArray.length()) {
                    String rUrl = urlArray.optString(index, "");
                    error = "stream url is null fail.";
                    if (StringUtils.isNotEmpty(rUrl)) {
                        if (StringUtils.isNotEmpty(playUrl) && !playUrl.equals(rUrl)) {
                            try {
                                playerService.switchPlaybackUrl(playUrl, rUrl);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        playUrl = rUrl;
                        remotePlayUrls.add(playUrl);
                        if (StringUtils.isEmpty(remoteStreamUrl)) {
                            remoteStreamUrl = remotePushUrl;
                        }
                        error = "";
                        if (StringUtils.isNotEmpty(remoteStreamUrl)) {
                            remotePushUrl = remoteStreamUrl;
                            try {
                                int ret = playerService.startPushStream(playUrl, remotePushUrl);
                                markRemoteLive();
                                String msg = "" + cmd + " url= " +  rUrl + " remoteStreamUrl=" + remoteStreamUrl + "" + ret;
                                AppLogger.logInfo("VLive_Action", msg);
                                LiveLogger.log(msg);
                                FileLogger.writeLog("vlive", msg);
                                sendOk(cmd);
                                return;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    error = "";
                }
            }
        }

        sendError(cmd, 1000, error);
    }

    /**
     * Sets streamActive before parsing, so the flag is true even when parsing fails. Resolves URLs
     * as switchPlayback does, kills the old push process with a 500 ms wait, resets flags and
     * pushStarted, starts a new push and then cancels the Future slot.
     */
    private void startPush(int cmd, JSONObject json) {

        setStreamActive();
        String error = "parse data fail.";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            int index = data.optInt("stream_index", -1);
            String remoteStreamUrl = data.optString("push_stream_url");
            error = "parse url index fail.";
            if (index >= 0 && liveConfig != null) {
                JSONArray urlArray = liveConfig.optJSONArray("stream_url_list");
                if (urlArray != null && index < urlArray.length()) {
                    String rUrl = urlArray.optString(index, "");
                    error = "stream url is null fail.";
                    if (StringUtils.isNotEmpty(rUrl)) {
                        if (StringUtils.isEmpty(remoteStreamUrl)) {
                            remoteStreamUrl = pushUrl;
                        }
                        error = "";
                        if (StringUtils.isNotEmpty(remoteStreamUrl)) {
                            pushUrl = remoteStreamUrl;

                            Process process = (Process) pushArgs[0];
                            workerService.killProcess(process);
                            if (process != null) {
                                // 等待process结束
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ignored) {

                                }
                                AppLogger.debug("VLive_Action", "");
                                pushArgs[0] = null;
                            }

                            // Clearing pushStarted before the new push starts lets its first
                            // progress line send the success reply.
                            pushTask = null;
                            clearRemotePushing();
                            clearPush();
                            pushStarted.set(false);
                            startRemotePush(cmd, rUrl, remoteStreamUrl);
                            Future<?> future2 = (Future<?>) pushArgs[1];
                            if (future2 != null) {
                                future2.cancel(true);
                                pushArgs[1] = null;
                            }
                            return;
                        }
                    }
                } else {
                    error = "";
                }
            }
        }
        sendError(cmd, 1000, error);
    }

    /**
     * Builds pushTask and starts pushing rUrl to pUrl through the worker service. Codes 255 and 9
     * end quietly and other positive codes become error 1003; a timeout line becomes error 1001,
     * and the first progress line sets remotePushing and sends one success reply.
     */
    private void startRemotePush(final int cmd, final String rUrl, final String pUrl) {
        AppLogger.logInfo("VLive_Action", "" + cmd + " url= " +  rUrl + " localSteamUrl=" + pUrl);
        pushTask = new org.ffmpeg.android.b_2.a_2() {
            @Override
            public void a(int retCode) {
                if (DEBUG) {
                    AppLogger.debug("Shell_pushToRemoteServer", "-->: " + retCode);
                }
                AppLogger.logInfo("VLive_Action", "" + cmd + " url= " +  rUrl + " localSteamUrl=" + pUrl);
                clearRemotePushing();
                clearPush();
                if (retCode == 255 || retCode == 9) {
                    return;
                }
                if (retCode > 0) {
                    sendError(cmd, 1003, "start remote live unknown exception");
                }
            }

            @Override
            public void a(String output) {
                if (DEBUG) {
                    AppLogger.debug("Shell_pushToRemoteServer", "--> " + output);
                }
                if (output.contains("failed: Operation timed out")) {
                    clearRemotePushing();
                    sendError(cmd, 1001, output);
                } else if (isFfmpegProgress(output)) {
                    markRemotePushing();
                    if (pushStarted.get()) {
                        return;
                    }
                    pushStarted.set(true);
                    AppLogger.logInfo("VLive_Action", "" + cmd + " url= " +  rUrl + " localSteamUrl=" + pUrl);
                    sendSuccess(cmd, 101);
                }
            }
        };
        workerService.pushAvStream(pushArgs, rUrl, pUrl, pushTask);
    }

    /**
     * Local stop: kills the record process, clears flags, replies OK, then cancels the Future and
     * stores the command for status; segments stay in recordedFiles for a later finish.
     */
    private void stopRecord(int cmd) {
        Process process = (Process) recordArgs[0];
        workerService.killProcess(process);
        recordTask = null;
        clearRecording();
        clearRecord();
        sendOk(cmd);
        Future<?> future1 = (Future<?>) recordArgs[1];
        if (future1 != null) {
            future1.cancel(true);
        }
        setRecordCmd(cmd);
    }

    /**
     * Deletes each listed file that exists, then clears recordedFiles when it exists; the loop
     * finishes before the clear, so passing recordedFiles itself also works.
     */
    private void deleteFiles(List<String> recordFiles) {
        if (Utility.isCollectionNotEmpty(recordFiles)) {
            for (String recordFile : recordFiles) {
                File c_file = new File(recordFile);
                if (c_file.exists()) {
                    c_file.delete();
                    AppLogger.logInfo("VLiveServer", "del useless " + recordFile);
                }
            }
        }
        if (recordedFiles != null) {
            recordedFiles.clear();
        }
    }

    /**
     * Local stop for player and push: clears streamActive, kills both processes, cancels their
     * Futures, resets push state and replies OK; pushUrl is kept for reuse.
     */
    private void stopPushing(int cmd) {
        setStreamInactive();
        Process process = (Process) playerArgs[0];
        workerService.killProcess(process);
        clearRemotePlaying();
        clearRemotePush();

        Future<?> future1 = (Future<?>) playerArgs[1];
        if (future1 != null) {
            future1.cancel(true);
        }
        Process process1 = (Process) pushArgs[0];
        workerService.killProcess(process1);

        pushTask = null;
        clearRemotePushing();
        clearPush();
        Future<?> future2 = (Future<?>) pushArgs[1];
        if (future2 != null) {
            future2.cancel(true);
        }
        sendOk(cmd);
    }

    /**
     * Returns everything to idle: releases the remote player if one binds, kills the process and
     * cancels the Future in all four slot arrays, drops task references, clears flags and deletes
     * recorded segments. It sends no reply, and URLs, recordIndex and liveConfig are kept.
     */
    private void resetState () {
        playerBound = ensurePlayer();
        if (playerBound) {
            try {
                playerService.releasePlayer();
                AppLogger.logInfo("VLiveServer", "release SydaVik ");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Process process = (Process) recordArgs[0];
        workerService.killProcess(process);
        Future<?> future1 = (Future<?>) recordArgs[1];
        if (future1 != null) {
            future1.cancel(true);
        }

        Process process1 = (Process) mergeArgs[0];
        workerService.killProcess(process1);

        Future<?> future2 = (Future<?>) mergeArgs[1];
        if (future2 != null) {
            future2.cancel(true);
        }


        Process process3 = (Process) playerArgs[0];
        workerService.killProcess(process3);

        Future<?> future3 = (Future<?>) playerArgs[1];
        if (future3 != null) {
            future3.cancel(true);
        }

        Process process4 = (Process) pushArgs[0];
        workerService.killProcess(process4);

        Future<?> future4 = (Future<?>) pushArgs[1];
        if (future4 != null) {
            future4.cancel(true);
        }
        recordTask = null;
        pushTask = null;
        // 清除重启前的状态
        clearRecording();
        setStreamInactive();
        clearRemotePlaying();
        clearRemotePushing();

        clearRecord();
        clearRemotePush();
        clearPush();

        deleteFiles(recordedFiles);


    }

    /**
     * Same as stopPushing, plus forgetting pushUrl, so the next push needs an explicit
     * push_stream_url.
     */
    private void stopLive(int cmd) {
        stopPushing(cmd);
        pushUrl = null;
    }

    /**
     * Stops every URL in pushedPlayUrls against the current pushUrl, skipping this when either URL
     * is empty, clears push flags and replies only when sendOk is true; command 5 calls it without
     * a reply before restarting.
     */
    private void stopRemotePlayback(int cmd, boolean sendOk) {
        setStreamInactive();
        if (StringUtils.isNotEmpty(playUrl) && StringUtils.isNotEmpty(pushUrl)) {
            for (String url : pushedPlayUrls) {
                try {
                    playerService.stopPushStream(url, pushUrl);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        clearRemotePlaying();
        clearRemotePush();
        clearRemotePushing();
        clearPush();
        if (sendOk) {
            sendOk(cmd);
        }
    }
    /**
     * Stops the recorder for recordPlayUrl; OK is sent here only for command 2, because command 4
     * replies in startRecordById.
     */
    private void stopRemoteRecord(int cmd) {
        try {
            playerService.stopRecorder(recordPlayUrl);
            clearRecording();
            AppLogger.logInfo("Remote_Player_Action", "Remote Player 暂停录播 cmd= " + cmd);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (cmd == 2) {
            sendOk(cmd);
        }
        setRecordCmd(cmd);
    }
    private void stopRemoteLive(int cmd) {
        stopRemotePush(cmd, true);
    }

    /**
     * Mirrors stopRemotePlayback for the second target: remotePlayUrls against remotePushUrl,
     * leaving the local push flags and streamActive unchanged.
     */
    private void stopRemotePush(int cmd, boolean sendOk) {
        stopRemotePushInternal();
        if (StringUtils.isNotEmpty(playUrl) && StringUtils.isNotEmpty(remotePushUrl)) {
            for (String url : remotePlayUrls) {
                try {
                    playerService.stopPushStream(url, remotePushUrl);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        if (sendOk) {
            sendOk(cmd);
        }
    }

    /**
     * Resolves the URL, clears space under low storage as startRecording does, then asks the
     * remote player to record it. OK is sent even when the IPC call threw, since sendOk sits
     * outside the try.
     */
    private void startRemoteRecord(int cmd, JSONObject json) {
        if (recordedFiles == null) {
            recordedFiles = new ArrayList<>();
        }
        String error = "parse data fail.";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            int index = data.optInt("stream_index", -1);
            error = "parse url index fail.";
            if (index >= 0 && liveConfig != null) {
                JSONArray urlArray = liveConfig.optJSONArray("stream_url_list");
                if (urlArray != null && index < urlArray.length()) {
                    String rUrl = urlArray.optString(index, "");
                    if (StringUtils.isNotEmpty(rUrl)) {
                        playUrl = rUrl;
                        recordPlayUrl = rUrl;
                        // 判断分区空间，释放空间
                        if (StorageUtil.isStorageLow()) {
                            File file = MGApp.getRecordVideoDir();
                            if (file != null && file.exists()) {
                                File[] files = file.listFiles();
                                if (files != null) {
                                    for (File c_file : files) {
                                        if (c_file.getName().contains("")) {
                                            c_file.delete();
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            playerService.startRecorder(recordPlayUrl);
                            markRecording();
                            AppLogger.logInfo("Remote_Player_Action", "Remote Player 开始录播 cmd= " + cmd);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        sendOk(cmd);
                        setRecordCmd(cmd);
                        return;
                    }
                }
            }
        }
        sendError(cmd, 1000, error);
    }

    /**
     * Switches the remote player to the chosen URL and adds it to both URL sets, so later stops
     * cover it for either push target; it starts no push and replies OK.
     */
    private void switchRemoteUrl(int cmd, JSONObject json) {
        String error = "parse data fail.";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            int index = data.optInt("stream_index", -1);
            error = "parse url index fail.";
            if (index >= 0 && liveConfig != null) {
                JSONArray urlArray = liveConfig.optJSONArray("stream_url_list");
                if (urlArray != null && index < urlArray.length()) {
                    String rUrl = urlArray.optString(index, "");
                    if (StringUtils.isNotEmpty(rUrl)) {
                        try {
                            // On the first call playUrl may still be null and is passed as is.
                            playerService.switchPlaybackUrl(playUrl, rUrl);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        playUrl = rUrl;
                        recordPlayUrl = playUrl;
                        pushedPlayUrls.add(recordPlayUrl);
                        remotePlayUrls.add(recordPlayUrl);
                        String logMsg = "" + playUrl + "newPlayUrl=" + rUrl;
                        AppLogger.logInfo("Remote_Player_Action", logMsg);
                        LiveLogger.log(logMsg);
                        sendOk(cmd);
                        return;
                    }
                }
            }
        }
        sendError(cmd, 1000, error);
    }

    /**
     * Only startPush and switchPlayback set this flag; stopPushing, stopRemotePlayback and
     * resetState clear it.
     */
    private void setStreamInactive() {
        streamActive = false;
    }

    private void setStreamActive() {
        streamActive = true;
    }

    private void clearRemotePlaying() {
        remotePlaying = false;
    }

    private void clearRecording() {
        recording = false;
    }

    /**
     * Set by the first progress line of a local record or after a remote startRecorder call;
     * startLiveBoth reads it to decide whether to restart recording.
     */
    private void markRecording() {
        recording = true;
    }

    private void clearRemotePushing() {
        remotePushing = false;
    }

    private void markRemotePushing() {
        remotePushing = true;
    }

    private void markRemoteLive() {
    }

    private void clearRemotePush() {

    }

    private void clearRecord() {
    }

    private void clearPush() {

    }
}
