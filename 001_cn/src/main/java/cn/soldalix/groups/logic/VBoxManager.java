/*
 * Wraps the business HTTP API for the box terminal. Each public request method builds a Request
 * tagged with a numeric id and enqueues the matching VBoxService call through the Retrofit engine
 * proxy, usually registering this manager as an internal listener next to the caller's listener.
 * onResponse then branches on that id: it caches JSON results per school, fills the UserInfo
 * singleton after authorization and drives the auto-record flow. That flow chains time-table
 * scheduling, starting a push stream on the remote video service and delayed retries that a
 * background handler posts back into handleMessage. One shared instance is kept behind the class
 * lock.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import app.autorecord.AutoRecordScheduler;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.api.VBoxService;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.services.VBoxMqttServer;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.BleDevice;
import cn.soldalix.groups.logic.transport.data.CellParams;
import cn.soldalix.groups.logic.transport.data.IdListRequest;
import cn.soldalix.groups.logic.transport.data.ListWorkAttendanceSettingResp;
import cn.soldalix.groups.logic.transport.data.LoginResponse;
import cn.soldalix.groups.logic.transport.data.PushWatchData;
import cn.soldalix.groups.logic.transport.data.TerminalCardsReq;
import cn.soldalix.groups.logic.transport.data.TerminalCommand;
import cn.soldalix.groups.logic.transport.data.TimeTableData;
import cn.soldalix.groups.logic.transport.data.UserProfile;
import cn.soldalix.groups.logic.transport.data.VisionPlaceResponse;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.BleConnector;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.handler.BackgroundHandler;
import cn.soldalix.settings.ip.IpConfigurationInfo;
import cn.soldalix.vlive.provider.SydaVikRemoteService;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Vbox 业务逻辑管理器类
 */
public class VBoxManager extends ContextHolder implements Response.ResponseListener, MqttManager.ConnectListener, Handler.Callback {

    /**
     * Shared instance. getInstance creates it lazily and resetInstance replaces it, both while
     * holding the class monitor.
     */
    private static VBoxManager sInstance;

    /**
     * Stays null when MGApp supplies no engine. Every request method calls through it, so they all
     * need a non-null engine.
     */
    public IRetrofitEngineProxy proxy;
    /**
     * Carries the delayed retry messages that onResponse posts back to handleMessage on this
     * instance.
     */
    private BackgroundHandler delayHandler;
    /**
     * Built once in the constructor from the business URL and the headers read at that moment.
     * authorize builds its own separate service instead of using this one.
     */
    public VBoxService service;

    /**
     * The service is built only when an engine exists, and the header set is logged first. The
     * HTTP helper and the delay handler are set up in either case.
     */
    public VBoxManager(Context context) {
        super(context);
        IRetrofitEngineProxy engineProxy = MGApp.getRetrofitEngine(context);
        if (engineProxy != null) {
            proxy = engineProxy;
            Map<String, String> headers = MGApp.getRequestHeaders(context);
            // Entries are appended as key:value with no separator between them, giving one debug
            // line.
            Iterator iterator = headers.entrySet().iterator();
            StringBuilder sb = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = (Map.Entry<String, String>) iterator.next();
                // 不输出登录令牌
                String value = "tokenId".equals(next.getKey()) ? "***" : next.getValue();
                sb.append(next.getKey() + ":" + value);
            }
            AppLogger.debug("VBoxManager", sb.toString());
            service = proxy.createHttpServer(ServerUris.getBusinessUrl(), headers, VBoxService.class);
        }
        initHttpHelper();
        // The handler is given this object as its callback, so delayed messages arrive in
        // handleMessage.
        delayHandler = new BackgroundHandler(this);
    }

    /**
     * 获取对象实例
     * 
     * @param context {@link android.content.Context}
     * @return {@link cn.soldalix.groups.logic.VBoxManager}对象
     */
    public static VBoxManager getInstance(Context context) {
        // The null check and the creation both run under the class lock, so concurrent first calls
        // produce one instance. The context from the first caller is the one kept.
        synchronized (VBoxManager.class) {
            if (sInstance == null) {
                sInstance = new VBoxManager(context);
            }
            return sInstance;
        }
    }

    /**
     * Always builds a fresh instance, which reads the engine and headers again, and replaces the
     * shared one. Callers that still hold the old reference keep using the old object.
     */
    public static VBoxManager resetInstance(Context context) {
        synchronized (VBoxManager.class) {
            sInstance = new VBoxManager(context);
        }

        return sInstance;
    }

    /**
     * Derives an Authorization header from the account and the current GMT date, then sends the
     * auth call through a one-off service built with those headers. The reply comes back to
     * onResponse under id 15360, which stores the box, server and user info.
     */
    public void authorize(String account, final Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(15360);
        String authHeader;
        // The same date string feeds the signature and the Date and MFDate headers.
        String dateHeader = new Date().toGMTString();
        try {
            authHeader = UserManager.buildAuthHeader(account, "<VBOX_AUTH_SECRET>", dateHeader, "<VBOX_AUTH_SECRET>");
        } catch (Exception e) {
            AppLogger.logError("VBoxManager", "Generate authorization error.", e);
            // If header generation fails, the value becomes null and the request is still sent.
            authHeader = null;
        }

        Map<String, String> headers = MGApp.getRequestHeaders(getContext());
        // The language and token headers are removed, so the auth call carries the signed headers
        // on top of the remaining defaults.
        headers.remove("lang");
        headers.remove("tokenId");
        headers.put("Authorization", authHeader);
        headers.put("Date", dateHeader);
        headers.put("MFDate", dateHeader);

        VBoxService authService = proxy.createHttpServer(ServerUris.getBusinessUrl(), headers, VBoxService.class);
        proxy.enqueue(authService.auth(), getContext(), request, this, listener);
    }

    /**
     * Name of the cache file written by onResponse id 15361. For example, school 42 gives
     * time_file_42.
     */
    public static String getTimeFileName(String schoolId) {
        return String.format("time_file_%s", schoolId);
    }

    public void getVBoxTime(String schoolId, final Response.ResponseListener listener){
        Request request=new Request();
        request.setRequestId(15361);
        // The school id is stored as request data so onResponse can choose the cache file for the
        // reply.
        request.setData(schoolId);
        proxy.enqueue(service.getVBoxTime(schoolId), getContext(), request,
                this, listener);
    }

    /**
     * Name of the cache file written by onResponse id 15369.
     */
    public static String getAttendanceSettingFileName(String schoolId) {
        return String.format("attendance_setting_file_%s", schoolId);
    }

    public void listWorkAttendanceNotifySettings(String schoolId, final Response.ResponseListener listener){
        Request request=new Request();
        request.setRequestId(15369);
        // The school id set here is read back in onResponse to name the cache file.
        request.setData(schoolId);
        proxy.enqueue(service.listWorkAttendanceNotifySettings(schoolId), getContext(), request,
                this, listener);
    }

    /**
     * Name of the cache file written by onResponse id 15363.
     */
    public static String getVboxCardListFileName(String schoolId) {
        return String.format("vbox_card_list_%s", schoolId);
    }

    public void getVBoxCardList(String schoolId, final Response.ResponseListener listener){
        Request request=new Request();
        request.setRequestId(15363);
        // The school id set here is read back in onResponse to name the cache file.
        request.setData(schoolId);
        proxy.enqueue(service.getVBoxCardList(schoolId), getContext(), request,
                this, listener);
    }

    /**
     * The device id goes into the request data, but onResponse has no branch for 15370, so only
     * the caller's listener acts on the reply.
     */
    public void queryIotsStatus(String deviceId, String type, final Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(15370);
        request.setData(deviceId);
        proxy.enqueue(service.getVIotsStatus(type, deviceId), getContext(), request, this, listener);
    }

    /**
     * onResponse has no branch for 15362, so the reply is handled by the caller's listener alone.
     * The same holds for ids 15364, 15368 and 15366 below.
     */
    public void submitVBoxAttendance(TerminalCommand info, final Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(15362);
        proxy.enqueue(service.submitVBoxAttendance(info), getContext(), request, this, listener);
    }

    public void submitSportData(TerminalCommand info, final Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(15364);
        proxy.enqueue(service.submitSportData(info), getContext(), request, this, listener);
    }

    public void playBroadcast(TerminalCommand info, final Response.ResponseListener listener) {
        Request request = new Request();
        // The command is kept as request data for listeners. onResponse has no branch for 15365.
        request.setData(info);
        request.setRequestId(15365);
        proxy.enqueue(service.playBroadcast(info), getContext(), request, this, listener);
    }

    public void addWorkAttendance(TerminalCardsReq info, final Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(15368);
        proxy.enqueue(service.addWorkAttendance(info), getContext(), request, this, listener);
    }

    public void getVBoxBroadcast(final Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(15366);
        proxy.enqueue(service.getVBoxBroadcast(), getContext(), request, this, listener);
    }

    /**
     * The call is returned so the caller can cancel it. Unlike the other requests, this manager is
     * not passed as the internal listener here.
     */
    public Call<BaseResponse> uploadBroadcast(IdListRequest req, final Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(15371);
        Context context = getContext();
        Call<BaseResponse> call = service.uploadBroadcast(req);
        proxy.enqueue(call, context, request, null, responseListener);
        return call;
    }

    /**
     * Reports the network settings together with BLE counts: tracked devices, band MACs and badge
     * MACs. Each count stays zero when the BLE service is absent.
     */
    public void sendNetworkConfig(IpConfigurationInfo info, final Response.ResponseListener listener){
        Request request = new Request();
        request.setRequestId(15367);
        int bandSize = 0;
        int badgeSize = 0;
        int trackerSize = 0;
        if(MGApp.getInstance().bleService != null){
            List<BleDevice> bleList = MGApp.getInstance().bleService.getDeviceList();
            trackerSize = bleList != null ? bleList.size() : 0;
            bandSize = MGApp.getInstance().bleService.bandMacs.size();
            badgeSize = MGApp.getInstance().bleService.badgeMacs.size();
        }
        String gateway = info.gateway;
        String dns1 = info.dns1;
        String dns2 = info.dns2;
        // Scene is 1 while the BLE connector reports a connection and 2 otherwise.
        String scene = String.valueOf(BleConnector.isConnected() ? 1 : 2);
        String id = BLEServices.deviceMac;
        proxy.enqueue(service.getVBoxCmd(String.valueOf(info.ipAssignment),  info.ip,  info.networkPrefix,  gateway,  dns1,  dns2,  id,  scene, bandSize, badgeSize, trackerSize), getContext(), request, this, listener);
        // Recent BLE records are cleared as soon as the request is queued, not when its reply
        // arrives.
        if(MGApp.getInstance().bleService != null){
            MGApp.getInstance().bleService.clearRecentRecords();
        }
    }

    /**
     * The only per-school name here that carries a .json extension.
     */
    public static String getBroadcastListFileName(String schoolId) {
        return String.format("broadcast_list_%s.json", schoolId);
    }

    public static String getBoxFileName(){
        return "box.json";
    }

    /**
     * Branches on the id set when the request was made. Each caching branch writes only when the
     * code is OK and, for lists, when the list is non-empty, so an empty reply leaves the earlier
     * cache file untouched.
     */
    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            case 15360: {
                TerminalCommand info = (TerminalCommand) response.getData();
                if (info == null || info.getCode() != BaseResponse.OK) {
                    break;
                }
                // The client id is stored as the account name.
                saveBoxInfo(info, MGApp.getClientId(getContext()));
                break;
            }
            case 15361: {
                TerminalCommand info = (TerminalCommand) response.getData();
                if (info == null || info.getCode() != BaseResponse.OK) {
                    break;
                }
                List<?> playTimes = info.getTimes();
                if (playTimes == null || playTimes.isEmpty()) {
                    break;
                }
                // getVBoxTime set the request data to the school id.
                String schoolId = (String) request.getData();
                String filePath = getTimeFileName(schoolId);
                Utility.writeJsonToCache(getContext(), schoolId, filePath, info) ;
                break;
            }
            case 15363: {
                TerminalCommand info = (TerminalCommand) response.getData();
                if (info == null || info.getCode() != BaseResponse.OK) {
                    break;
                }
                List<?> cardInfos = info.getCards();
                if (cardInfos == null || cardInfos.isEmpty()) {
                    break;
                }
                String schoolId = (String) request.getData();
                String filePath = getVboxCardListFileName(schoolId);
                Utility.writeJsonToCache(getContext(), schoolId, filePath, info) ;
                break;
            }
            case 15369: {
                ListWorkAttendanceSettingResp info = (ListWorkAttendanceSettingResp) response.getData();
                if (info == null || info.getCode() != BaseResponse.OK) {
                    break;
                }
                String schoolId = (String) request.getData();
                String filePath = getAttendanceSettingFileName(schoolId);
                Utility.writeJsonToCache(getContext(), schoolId, filePath, info) ;
                break;
            }
            // The school id for the cache file comes from inside the reply, not from the request.
            // After writing the cache, the cell list is handed to the scheduler.
            case 15372:
                TimeTableData info = (TimeTableData) response.getData();
                if (info == null || info.getCode() != BaseResponse.OK) {
                    AppLogger.logWarning("AUTO_RECORD_VIDEO_NETWORK", "自动录制时间段接口: " + (info == null ? "null" : info.getMsg()));
                    break;
                }
                if (info.timeTable == null) {
                    break;
                }
                String schoolId = info.timeTable.schoolId;
                if (!StringUtils.isNotEmpty(schoolId)) {
                    break;
                }
                String filePath = getRecordVideoTimeFileName(schoolId);
                Utility.writeJsonToCache(getContext(), schoolId, filePath, info);
                AutoRecordScheduler.scheduleCells(info.timeTable.cells);
                break;
            // Push resource for one time cell. The cell comes from the request data set by
            // getRecordingPath.
            case 15373: {
                PushWatchData info2 = (PushWatchData) response.getData();
                TimeTableData.TimeCell cell = (TimeTableData.TimeCell) response.getRequestInfo().getData();
                if (info2 == null
                        || info2.getCode() != BaseResponse.OK) {
                    AppLogger.logWarning("AUTO_RECORD_VIDEO_NETWORK", "获取某一时间段自动录制推流资源接口: " + (info2 == null ? "null" : info2.getMsg()));
                    // Code 10 ends this attempt with no retry.
                    if (info2 != null && info2.getCode() == 10) {
                        break;
                    }
                    // A retry is posted only while the cell's end time is more than one minute
                    // ahead. With the end at now plus 5 minutes, message 1 is posted for 60
                    // seconds later. With the end at now plus 30 seconds, nothing is posted. An
                    // unparsable end time also stops here.
                    long now = System.currentTimeMillis();
                    Date date = DateUtil.parseGmt(null, cell.endTime);
                    if (date == null) {
                        break;
                    }
                    long end = date.getTime();
                    if (now < end && Math.abs(end - now) > 60000L) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = cell;
                        delayHandler.getHandler().sendMessageDelayed(msg, 60000L);
                    }
                    break;
                }
                // On success the main video device is required. Without it the method returns at
                // once rather than breaking out of the switch.
                VisionPlaceResponse.DeviceInfo dev = VBoxConfig.get().getMainVVisionDevice();
                if (dev == null) {
                    AppLogger.logWarning("AUTO_RECORD_VIDEO_EVENT", "dev is null");
                    return;
                }

                // An empty push URL leaves the stream state unchanged.
                if (StringUtils.isNotEmpty(info2.pushUrl)) {
                    SydaVikRemoteService remoteService = AutoRecordScheduler.getRemoteService();
                    if (remoteService == null) {
                        break;
                    }
                    String addr = AutoRecordScheduler.buildStreamUrl(dev);
                    try {
                        // When this cell already has a recorded push URL, a stop call comes before
                        // the start. Both calls use the device address and the new push URL.
                        String url = AutoRecordScheduler.pushUrls.get(cell.id);
                        if (StringUtils.isNotEmpty(url)) {
                            remoteService.stopPushStream(addr, info2.pushUrl);
                        }
                        int ret = remoteService.startPushStream(addr, info2.pushUrl);
                        // 记录当前正在推流的信息
                        AppLogger.writeInfo("AUTO_RECORD_VIDEO_EVENT", String.format("%s,%s, %s,  %s", ret,addr, info2.pushUrl, info2.watchUrl));
                        // The address and the URL for each cell are kept in scheduler statics. The
                        // URL is read back above on the next push for the same cell.
                        AutoRecordScheduler.pushAddress = addr;
                        AutoRecordScheduler.pushUrls.put(cell.id, info2.pushUrl);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
                break;
            }
            // Completion commit. On failure the same CellParams are reposted as message 2 after
            // two minutes, so every failed reply schedules another commit.
            case 15374:
                BaseResponse info1 = (BaseResponse) response.getData();
                Request requestInfo = response.getRequestInfo();
                if (info1 == null || info1.getCode() != BaseResponse.OK ) {
                    AppLogger.logWarning("AUTO_RECORD_VIDEO_NETWORK", "提交某一时间段自动录制完成接口:  err");
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = requestInfo.getData();
                    delayHandler.getHandler().sendMessageDelayed(msg, 120000L);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Retry entry point for messages posted by onResponse: what 1 fetches the push resource for a
     * cell again, and what 2 resends a recording commit. Replies go through a weak-reference
     * listener around this manager, and returning false lets the Handler's own handleMessage run
     * as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                getRecordingPath((TimeTableData.TimeCell) msg.obj, new WeakRefResponseListener(this));
                break;
            case 2:
                commitRecording((CellParams) msg.obj, new WeakRefResponseListener(this));
                break;
        }
        return false;
    }

    /**
     * Constructs an HttpHelper with the application context and keeps no reference to it.
     */
    private void initHttpHelper(){
        new HttpHelper(MGApp.getInstance().getApplicationContext());
    }

    public static String buildAddress(String protocol, String address) {
        if ("socket".equalsIgnoreCase(protocol)) {
            return String.format("tcp://%s", address);
        }
        String p = !StringUtils.isEmpty(protocol) ? protocol.toLowerCase() : "http";
        return String.format("%s://%s", p, address);
    }

    /**
     * Gives the same result as buildAddress. It is used here for the message server URL.
     */
    private static String toAddress(String protocol, String address) {
        return buildAddress(protocol, address);
    }

    /**
     * Copies the auth reply into the UserInfo singleton, then asks the MQTT service to connect.
     * Account, user id, client id and token are always set. Box, skin, server and profile fields
     * change only when that part of the reply is present.
     */
    private void saveBoxInfo(TerminalCommand info, String account) {

        UserInfo userInfo = UserInfo.getInstance();
        if(info.getUserData() != null){
            LoginResponse.VboxInfo vboxInfo = info.getUserData().getVbox();
            if(vboxInfo != null){
                // 缓存自己的信息
                String fileName = getBoxFileName();
                // A null school id becomes an empty id, which skips the cache write but still
                // records the box id and name.
                String id = vboxInfo.getSchoolId() == null ? "" : String.valueOf(vboxInfo.getSchoolId());
                if(StringUtils.isNotEmpty(id)) {
                    Utility.writeJsonToCache(context, id, fileName, info);
                }
                userInfo.setBoxId(String.valueOf(vboxInfo.getId()));
                userInfo.setBoxName(vboxInfo.getName());
            }
        }


        userInfo.setAccountName(account);
        userInfo.setUserId(info.getUserId());
        userInfo.setClientId(MGApp.getClientId(getContext()));
        userInfo.setToken(info.getTokenId());

        // Skin fields are copied only while the skin feature is enabled and the reply includes a
        // skin.
        if (AppConfig.Features.isSkinEnabled()) {
            LoginResponse.AppSkin appSkin = info.getAppSkin();
            if (appSkin != null) {
                userInfo.setSkinThemeColor(appSkin.getColor());
                userInfo.setSkinBackground(appSkin.getBackgroundImage());
                userInfo.setSkinLogo(appSkin.getLogo());
                userInfo.setSkinTitleColor(appSkin.getFontColor());
            }
        }

        // The same variable is reused for the business, file, terminal and painter servers, and
        // each non-null one sets its own URL.
        LoginResponse.ServerInfo si = info.getBusinessServer();
        if (si != null) {
            userInfo.setApiServerUrl(buildAddress(si.getProtocol(), si.getUri()));
        }

        si = info.getFileServer();
        if (si != null) {
            userInfo.setFileServerUrl(buildAddress(si.getProtocol(), si.getUri()));
        }

        si = info.getTerminalServer();
        if (si != null) {
            userInfo.setMessageServerUrl(toAddress(si.getProtocol(), si.getUri()));
        }

        si = info.getPainterServer();
        if (si != null) {
            userInfo.setMediaServerUrl(buildAddress(si.getProtocol(), si.getUri()));
        }

        UserProfile up = info.getUserInfo();
        if (up != null) {
            userInfo.setUserName(up.getName());
            userInfo.setAvatar(up.getAvatar());
        }
        // 连接mqtt 服务器
        Intent sendCmdIntent = new Intent(getContext(), VBoxMqttServer.class);
        // The connect action is sent only after every UserInfo field above has been assigned.
        sendCmdIntent.setAction("cn.soldalix.vbox.action.Connect_mqtt");
        getContext().startService(sendCmdIntent);
    }

    /**
     * 获取自己的视频录制时间段信息
     */
    public Call<TimeTableData> getRecordingTimeTable(final Response.ResponseListener responseListener){
        // onResponse branch 15372 caches the reply and schedules its cells. The call is returned
        // to the caller.
        Request request = new Request();
        request.setRequestId(15372);
        Context context = getContext();
        Call<TimeTableData> call = service.getRecordingTimeTable();
        proxy.enqueue(call, context, request, this, responseListener);
        return call;
    }

    /**
     * 提交自己某一时间段的录制视频给服务器
     */
    public Call<BaseResponse> commitRecording(CellParams param, final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(15374);
        // The params are kept as request data so a failed commit can be sent again with the same
        // values.
        request.setData(param);
        Context context = getContext();
        Call<BaseResponse> call = service.commitRecording(param);
        proxy.enqueue(call, context, request, this, responseListener);
        return call;
    }

    /**
     * 获取某一时段的推流资源地址
     */
    public Call<PushWatchData> getRecordingPath(@NonNull TimeTableData.TimeCell cell, final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(15373);
        // Keeping the cell as request data lets onResponse both retry it and key the push URL by
        // the cell id.
        request.setData(cell);
        Context context = getContext();
        Call<PushWatchData> call = service.getRecordingPath(cell.id);
        proxy.enqueue(call, context, request, this, responseListener);
        return call;
    }

    /**
     * 获取自己机构的位置信息
     */
    public Call<VisionPlaceResponse> getVisionPlaceDetail(final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(15375);
        Context context = getContext();
        // The client id is sent as the group id. onResponse has no branch for 15375, so only the
        // caller's listener handles the reply.
        String groupId = MGApp.getClientId(context);
        Call<VisionPlaceResponse> call = service.getVisionPlaceDetail(groupId);
        proxy.enqueue(call, context, request, this, responseListener);
        return call;
    }

    /**
     * Per-school cache file name. Nothing in this class writes it.
     */
    public static String getVliveConfigFileName(String schoolId) {
        return String.format("vlive_config_file_%s", schoolId);
    }

    /**
     * Name of the cache file written by the 15372 branch of onResponse.
     */
    public static String getRecordVideoTimeFileName(String schoolId){
        return String.format("record_video_time_file_%s", schoolId);
    }
}
