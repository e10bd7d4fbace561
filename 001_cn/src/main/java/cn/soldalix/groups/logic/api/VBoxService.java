/*
 * Declares the Retrofit calls used by an attendance box terminal. These cover authentication,
 * card, broadcast and timetable downloads, network command polling, uploads of attendance, sport,
 * frame and recording data, device binding and test reports, and camera and sensor status. Calls
 * are only built here; the caller decides when to execute them. Two paths serve more than one
 * method. /business/workAttendance/add/addWorkAttendance is used by submitVBoxAttendance and
 * addWorkAttendance with different body and reply types, and /terminal/autorecording/timetable is
 * used by both getRecordingTimeTable methods. getVBoxCardList carries a fixed SchoolBadge=1 query
 * inside its path template. Retrofit drops @Query arguments that are null, so getVBoxCmd sends
 * only the network fields the caller supplies.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AttendanceInOutResp;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.CellParams;
import cn.soldalix.groups.logic.transport.data.FlagResponse;
import cn.soldalix.groups.logic.transport.data.FrameData;
import cn.soldalix.groups.logic.transport.data.IdListRequest;
import cn.soldalix.groups.logic.transport.data.ListWorkAttendanceSettingResp;
import cn.soldalix.groups.logic.transport.data.PushWatchData;
import cn.soldalix.groups.logic.transport.data.ScreenUpdate;
import cn.soldalix.groups.logic.transport.data.TerminalCardsReq;
import cn.soldalix.groups.logic.transport.data.TerminalCommand;
import cn.soldalix.groups.logic.transport.data.TimeTableData;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.data.VisionPlaceResponse;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestHolder;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 考勤盒相关的接口
 */
public interface VBoxService {

    /**
     * The FrameData is serialized as the request body, and only the BaseResponse status comes
     * back.
     */
    @POST("/terminal/vision/frames/add")
    Call<BaseResponse> addFrames(@Body FrameData frameData);

    /**
     * 校验序列号是否重复
     * @return
     */
    @GET("/terminal/vscreen/check/serialnumber")
    Call<FlagResponse> checkDeviceIdIsRepeat();

    /**
     * 获取终端卡号列表
     * @return
     */
    @GET("/terminal/vbracelet/user/list/{group_number}?SchoolBadge=1")
    Call<TerminalCommand> getVBoxCardList(@Path("group_number") String groupNumber);

    /**
     * 获取终端广播列表
     * @return
     */
    @GET("/business/broadcast/terminal/list")
    Call<TerminalCommand> getVBoxBroadcast();

    /**
     * 考勤盒获取终端设置的时间表
     * @return
     */
    @GET("/business/timetable/times.json")
    Call<TerminalCommand> getVBoxTime(@Query("schoolId") String schoolId);

    /**
     * 考勤盒自动身份认证
     * @return
     */
    @GET("/terminal/vbox/auth.json")
    Call<TerminalCommand> auth();

    /**
     * 获取终端设置ip地址等相关信息
     * @return
     */
    @GET("/terminal/vbox/cmd")
    Call<TerminalCommand> getVBoxCmd(@Query("isAutoIp") String isAutoIp, @Query("ipAddress") String ipAddress, @Query("netmask") String netmask, @Query("gateway") String gateway,
                                     @Query("dns1") String dns1, @Query("dns2") String dns2, @Query("macAddress") String macAddress, @Query("bluetooth") String bluetooth,
                                     @Query("vband") Integer vband, @Query("vbadge") Integer vbadge, @Query("ble") Integer ble);
    
    /**
     * 考勤盒提交点名数据
     * @return
     */
    @POST("/business/sport/batch/upload/data")
    Call<TerminalCommand> submitSportData(@Body TerminalCommand terminalCommand);
    
    /**
     * 考勤盒提交考勤信息到课程表
     * @return
     */
    @POST("/business/workAttendance/add/addWorkAttendance")
    Call<TerminalCommand> submitVBoxAttendance(@Body TerminalCommand terminalCommand);
    
    /**
     * 播放广播终端校验的数据
     * @return
     */
    @POST("/business/broadcast/play")
    Call<TerminalCommand> playBroadcast(@Body TerminalCommand terminalCommand);

    /**
     * 考勤盒上上传课程表广播呼叫状态
     * @return
     */
    @POST("/terminal/vbox/visit/broadcast/upload")
    Call<BaseResponse> uploadBroadcast(@Body IdListRequest terminalCommand);

    /**
     * 请求录制列表
     * @return
     */
    @GET("/terminal/autorecording/timetable")
    Call<TimeTableData> getRecordingTimeTable();

    /**
     * 请求录制列表
     * @return
     */
    @GET("/terminal/autorecording/timetable")
    Call<TimeTableData> getRecordingTimeTable1();
    /**
     * 获取上传地址
     * @return
     */
    @GET("/terminal/autorecording/getRecordingPath/{cellId}")
    Call<PushWatchData> getRecordingPath(@Path("cellId") Long cellId);

    /**
     * 上传录播时长
     * @param mingWenShiWeiQuanZhan
     * @return
     */
    @POST("/terminal/autorecording/callback")
    Call<BaseResponse> commitRecording(@Body CellParams mingWenShiWeiQuanZhan);

    /**
     * 绑定设备
     * @param screen
     * @return
     */
    @POST("/terminal/vscreen/bind")
    Call<BaseResponse> unBindDevice(@Body ScreenUpdate screen);

    /**
     * 检测添加考勤记录
     * @return
     */
    @POST("/business/workAttendance/add/addWorkAttendance")
    Call<AttendanceInOutResp> addWorkAttendance(@Body TerminalCardsReq terminalCardsReq);

    /**
     * 获取考勤通知设置
     * @return
     */
    @GET("/business/workAttendance/list/listWorkAttendanceNotifySettings")
    Call<ListWorkAttendanceSettingResp> listWorkAttendanceNotifySettings(@Query("schoolId") String schoolId);

    /**
     * Deletion is requested with a GET. The serialNumber argument goes out as the query parameter
     * named code, not serialNumber.
     */
    @GET("/terminal/vdevice/delete/testing")
    Call<BaseResponse> delReportDevice(@Query("code") String serialNumber);

    /**
     * Sends the DeviceTestHolder from the device test screen's model as the request body.
     */
    @POST("/terminal/vdevice/upload/testing")
    Call<BaseResponse> upLoadDeviceTestResult(@Body DeviceTestHolder deviceTestHolder);

    /**
     * 查询摄像头实时信息
     *
     * @return Call<VisionPlaceResponse>
     */
    @GET("/terminal/vision/place/detail")
    Call<VisionPlaceResponse> getVisionPlaceDetail(@Query("boxSerialNumber") String boxSerialNumber);

    /**
     * 根据字符串 分割返回的 传感器集合字段 查询传感器数据详情
     *
     * @param idStr String
     * @param schoolBadge String
     * @return
     */
    @GET("/terminal/viot/listStatus/{id}")
    Call<VIotsResp> getVIotsStatus(@Path("id") String idStr, @Query("schoolId") String schoolBadge);
}
