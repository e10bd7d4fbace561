/*
 * A data-screen fragment on a networked device that keeps the device registered with its server
 * and shows a running list of data it has sent. Startup in onActivityCreated registers broadcast
 * receivers and sends authorize. The authorize response in handleResponse stores the device info
 * and fans out follow-up requests: attendance times, card list, IoT status, attendance notify
 * settings and vision place detail. Each response re-arms a numbered message on backgroundHandler,
 * and handleMessage turns those messages back into requests, so the two switches form a polling
 * loop keyed by the same numbers. Receivers and handler messages must be set up before the first
 * response arrives, and onDestroyView tears them down.
 */
package cn.soldalix.vbox.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.mqtt.MqttManager2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.services.RebootService;
import cn.soldalix.groups.logic.services.UploadLogFileService;
import cn.soldalix.groups.logic.services.VBoxAttandaceUploadServer;
import cn.soldalix.groups.logic.services.VBoxAttandanceDataCheckService;
import cn.soldalix.groups.logic.services.VBoxAttandanceInOutUploadService;
import cn.soldalix.groups.logic.services.VBoxSportUploadServer;
import cn.soldalix.groups.logic.services.VBoxVersionUpdateServer;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ClientInfo;
import cn.soldalix.groups.logic.transport.data.IdListRequest;
import cn.soldalix.groups.logic.transport.data.ListWorkAttendanceSettingResp;
import cn.soldalix.groups.logic.transport.data.LoginResponse;
import cn.soldalix.groups.logic.transport.data.TerminalCommand;
import cn.soldalix.groups.logic.transport.data.TimeTableData;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.data.VisionPlaceResponse;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.CachedViewHolder;
import cn.soldalix.groups.ui.adapter.ExLinearLayoutManager;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.EthernetMonitor;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.NetUtils;
import cn.soldalix.groups.utils.SpeechPlayer;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ThreadPoolManager;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.handler.BackgroundHandler;
import cn.soldalix.groups.utils.qrcode.BackgroundTask;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;
import cn.solbetor.model.BleParams;
import cn.solbetor.model.DeviceCommand;
import cn.solbetor.model.WifiParams;
import cn.soldalix.settings.ip.IIPSettingsRemoteService;
import cn.soldalix.settings.ip.IPSettingsHelper;
import cn.soldalix.settings.ip.IpConfigurationInfo;
import cn.soldalix.vbox.R;

import com.lazy.library.logging.d_2;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@FragmentName("VBoxDataFragment")
public class VBoxDataFragment extends ResponseFragment implements Handler.Callback {
  private static String ipAddress = "0.0.0.0";
  /**
   * Last address passed to the d_2 block in updateIpAddress, so that block runs only when the
   * address changes.
   */
  private static String lastIpAddress;
  private RecyclerView recyclerView;
  private DataAdapter adapter;
  private MGReceiver dataReceiver;
  private WifiStateReceiver wifiReceiver;
  private RefreshReceiver refreshReceiver;
  /**
   * Rows shown by adapter; onViewCreated creates it, and appendRecord and DataAdapter.setRecords
   * share the same list object.
   */
  private List<DeviceCommand> records;

  private BackgroundHandler backgroundHandler;
  /**
   * True after an authorize response carries vbox info, false again after onResponseReset;
   * WifiStateReceiver retries authorize only while it is false.
   */
  private boolean vboxLoaded;
  /**
   * Counts message 9 deliveries that raised the volume, capping them at three for this fragment
   * instance.
   */
  private int volumeRetryCount;

  /**
   * Six hours, or 21,600,000 ms, the delay resetTimer uses to poll again after a successful
   * response.
   */
  public static final long REFRESH_INTERVAL = TimeUnit.HOURS.toMillis(6);
  /**
   * Dispatches a server terminal command by its cmd string; handleResponse calls it only after
   * checking that cmd is non-empty and a timestamp is present, and unknown commands are ignored.
   */
  private void handleCommand(TerminalCommand t) {
    String command = t.getCmd();
    if ("check_update".equals(command)) {
      Intent intent = new Intent(getActivity(), VBoxVersionUpdateServer.class);
      intent.setAction("cn.soldalix.vbox.action.CHECK_VERSION_UPDATE");
      getActivity().startService(intent);

    } else if ("upload_log".equals(command)) {
      getActivity().startService(new Intent(getActivity(), UploadLogFileService.class));

    } else if ("reboot".equals(command)) {
      // A reboot runs only once the device has been up for at least two minutes, so a reboot
      // command received right after boot cannot restart the device again at once.
      if (SystemClock.uptimeMillis() >= 2 * DateUtils.MINUTE_IN_MILLIS) {
        RebootService.reboot(getActivity(), true);
      }

    } else if ("init".equals(command)) {
      fetchVboxInfo();

    } else if ("vbox_notice_pull_recording_timetable".equals(command)) {
      VBoxManager.getInstance(getActivity().getApplicationContext()).getRecordingTimeTable(new WeakRefResponseListener(this));
    }
  }

  /**
   * Cancels any pending message with this code before posting it again, so at most one poll per
   * code waits at a time; success paths use this six-hour delay.
   */
  private void resetTimer(int what) {
    backgroundHandler.cancelMessage(what);
    backgroundHandler.sendDelayedMessage(what, REFRESH_INTERVAL);
  }

  /**
   * Failure paths use this to retry the same request code after 10 seconds instead of six hours,
   * again replacing any pending message.
   */
  private void resetTimeoutTimer(int what) {
    backgroundHandler.cancelMessage(what);
    backgroundHandler.sendDelayedMessage(what, 10 * DateUtils.SECOND_IN_MILLIS);
  }

  private void resetTimerWithDelay(int what, long delay) {
    backgroundHandler.cancelMessage(what);
    backgroundHandler.sendDelayedMessage(what, delay);
  }

  private static String getEthernetAddress() {
    Enumeration<NetworkInterface> intf;
    try {
      intf = NetworkInterface.getNetworkInterfaces();
      while (intf.hasMoreElements()) {
        NetworkInterface intfItem = intf.nextElement();
        Enumeration<InetAddress> enumIpAddr = intfItem.getInetAddresses();
        while (enumIpAddr.hasMoreElements()) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address &&  "eth0".equals(intfItem.getName())) {
              return inetAddress.getHostAddress();
          }
        }
      }
    } catch (SocketException e) {
    }
    return "0.0.0.0";
  }

  private static String intToIp(int paramInt) {
    return (paramInt & 0xFF)
        + "." + ((paramInt >> 8) & 0xFF)
        + "." + ((paramInt >> 16) & 0xFF)
        + "." + ((paramInt >> 24) & 0xFF);
  }

  /**
   * Recomputes the static ipAddress from the active network: Ethernet goes through
   * getEthernetAddress and Wi-Fi through WifiInfo.
   */
  public static void updateIpAddress() {
    ipAddress = "0.0.0.0";
    ConnectivityManager cm = (ConnectivityManager)MGApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni != null && ni.isConnected()) {
      if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
        ipAddress = getEthernetAddress();
      } else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
        WifiManager wm = (WifiManager)MGApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
          WifiInfo wi = wm.getConnectionInfo();
          ipAddress = intToIp(wi.getIpAddress());
        }
      }
    }
    // Only a changed address reaches the block below; storing it in lastIpAddress makes repeated
    // calls with the same address skip the block.
    if (ipAddress != null && !ipAddress.equals(lastIpAddress)) {
      d_2 f = com.lazy.library.logging.e.f();
      f.a("VBOX设备信息.txt");
      f.a((Object) "IpAddress:");
      f.a((Object) ipAddress);
      f.a(false);
      f.a();
      lastIpAddress = ipAddress;
    }
  }

  public static String getIpAddress() {
    return ipAddress;
  }

  /**
   * Sets the music stream to its maximum index; flag 0 asks for no volume UI. Called on start and
   * from message 9.
   */
  public static void setMaxVolume() {
    AudioManager am = (AudioManager) MGApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
    if (am != null) {
      int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        AppLogger.writeInfo("AudioBiz", "setMax");
    }
  }

  @Nullable
  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.vbox_data_layout, container, false);
  }

  /**
   * Sends the locally detected address to the server. This is the fallback whenever the remote IP
   * settings service can't provide a configuration.
   */
  private void uploadIpConfig() {
    updateIpAddress();
    // Marks the assignment as UNASSIGNED, since only the detected ip is known here and not whether
    // it came from DHCP or a static setting.
    IpConfigurationInfo ipConfigurationInfo = new IpConfigurationInfo(IpConfigurationInfo.IpAssignment.UNASSIGNED.ordinal());
    ipConfigurationInfo.ip = ipAddress;
    VBoxManager.getInstance(getActivity().getApplicationContext())
        .sendNetworkConfig(ipConfigurationInfo, new WeakRefResponseListener(this));
  }

  /**
   * The null checks make this safe to call again; onDestroyView clears both fields so a recreated
   * view registers fresh receivers.
   */
  private void registerReceivers() {
    if (refreshReceiver == null) {
      refreshReceiver = new RefreshReceiver();
      IntentFilter refreshFilter = new IntentFilter();
      // Local broadcasts only. REFRESH_ATTENDANCE_TIME re-fetches attendance data and INIT re-runs
      // authorize after 3 seconds; see RefreshReceiver.
      refreshFilter.addAction("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME");
      refreshFilter.addAction("cn.soldalix.vbox.action.INIT");
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, refreshFilter);
    }

    if (wifiReceiver == null) {
      wifiReceiver = new WifiStateReceiver();
      IntentFilter wifiFilter = new IntentFilter();
      wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      // System broadcasts, registered on the activity, let WifiStateReceiver retry authorize once
      // Wi-Fi connects.
      getActivity().registerReceiver(wifiReceiver, wifiFilter);
    }
  }

  /**
   * Sends authorize with this device's client id. Its response, request 15360 in handleResponse,
   * starts every other poll.
   */
  private void fetchVboxInfo() {
    VBoxManager.getInstance(getActivity().getApplicationContext())
        .authorize(MGApp.getClientId(getActivity()), new WeakRefResponseListener(this));
  }

  /**
   * Re-arms message 2 for 60 seconds, so the status check repeats every minute; handleMessage
   * calls this first when message 2 arrives.
   */
  public void scheduleStatusCheck() {
    backgroundHandler.getHandler().removeMessages(2);
    backgroundHandler.getHandler().sendEmptyMessageDelayed(2, 60 * DateUtils.SECOND_IN_MILLIS);
  }

  /**
   * Re-arms message 1, the authorize retry, replacing any pending one so only the latest delay
   * counts.
   */
  public void scheduleRefresh(long delay) {
    backgroundHandler.getHandler().removeMessages(1);
    backgroundHandler.getHandler().sendEmptyMessageDelayed(1, delay);
  }

  /**
   * Routes every server response by request id. Each branch re-arms its own message code: a short
   * retry on failure and the six-hour poll on success. The listener references are weak, and
   * isAdded stops work once the fragment is detached.
   */
  @Override
  protected void handleResponse(Response response) {
    if (!isAdded()) {
      return;
    }

    Request request = response.getRequestInfo();
    int code = response.getCode();
    boolean err;
    // err is true when the server was reached at all, meaning any code except no-network, broken
    // or timeout. It is passed on for every response before dispatch.
    err = code != Response.CODE_NO_NETWORK && code != Response.CODE_BROKEN && code != Response.CODE_TIMEOUT;
    EthernetMonitor.get().startHttpRebootTimer(err);

    int requestId = request.getRequestId();
    BLEServices ble;
    switch (requestId) {
      // authorize
      case 15360: {
        // BLE connecting is turned off while authorize is handled and turned back on only after
        // the success path below finishes.
        ble = MGApp.getInstance().bleService;
        if (ble != null) {
          ble.connecting.set(false);
        }
        TerminalCommand resp = (TerminalCommand) response.getData();
        if (resp == null || resp.getCode() != BaseResponse.OK) {
          // A missing response retries authorize after 30 seconds and a non-OK code after 60
          // seconds.
          scheduleRefresh(resp == null ? 30 * DateUtils.SECOND_IN_MILLIS : 60 * DateUtils.SECOND_IN_MILLIS);
          break;
        }
        LoginResponse.UserData data = resp.getUserData();
        if (data == null) {
          scheduleRefresh(60 * DateUtils.SECOND_IN_MILLIS);
          break;
        }
        LoginResponse.VboxInfo vbox = data.getVbox();
        if (vbox == null) {
          scheduleRefresh(60 * DateUtils.SECOND_IN_MILLIS);
          break;
        }
        // From here the response counts as loaded. The vbox info goes into VBoxConfig, where
        // handleMessage cases 4 to 7 read it back.
        vboxLoaded = true;
        VBoxConfig.get().setVbox(vbox);

        // schoolId is a Long, so vboxId is empty only when it is null. The empty id is stored in
        // preferences and authorize is retried after a minute.
        String vboxId = vbox.getSchoolId() == null ? "" : String.valueOf(vbox.getSchoolId());
        if (StringUtils.isEmpty(vboxId)) {
          AppPreferences.setVboxSchoolId(getActivity(), "");
          scheduleRefresh(60 * DateUtils.SECOND_IN_MILLIS);
          break;
        }

        // RefreshReceiver reads this stored id later, so it must be written before any refresh
        // broadcast can use it.
        AppPreferences.setVboxSchoolId(getActivity(), vboxId);
        VBoxManager vm = VBoxManager.resetInstance(getActivity().getApplicationContext());

        // Box type "2" fetches attendance time slots. Any other type stops the attendance upload
        // service that a 15361 response may have started.
        boolean isClassBox = "2".equals(vbox.getBoxType());
        AppLogger.writeInfo("VBoxDataFragment", "isClassBox " + isClassBox);
        if (isClassBox) {
          vm.getVBoxTime(vboxId, new WeakRefResponseListener(this));
        } else {
          Intent intent = new Intent(getActivity(), VBoxAttandaceUploadServer.class);
          getActivity().stopService(intent);
        }

        if (!StringUtils.isEmpty(vbox.getGroupId())) {
          vm.getVBoxCardList(vbox.getGroupId(), new WeakRefResponseListener(this));
        }
        if (vbox.getSchoolId() != null) {
          vm.queryIotsStatus(vboxId, String.valueOf(vbox.getSchoolId()), new WeakRefResponseListener(this));
        }

        IIPSettingsRemoteService ipSettingsRemoteService = null;
        if (MGApp.getInstance().ipSettingsHelper != null) {
          ipSettingsRemoteService = MGApp.getInstance().ipSettingsHelper.getIIPSettingsRemoteService();
        }

        // Prefers the configuration from the remote IP settings service. A RemoteException or a
        // missing service falls back to the locally detected address, while a null configuration
        // from the service sends nothing.
        if (ipSettingsRemoteService != null) {
          try {
            IpConfigurationInfo ipConfigurationInfo = ipSettingsRemoteService.getIpConfigurationInfo();
            if (ipConfigurationInfo != null) {
              VBoxManager.getInstance(getActivity().getApplicationContext())
                  .sendNetworkConfig(ipConfigurationInfo, new WeakRefResponseListener(this));
            }
          } catch (RemoteException e) {
            uploadIpConfig();
          }
        } else {
          uploadIpConfig();
        }

        // Starts the one-minute status loop of message 2, and message 8 below polls the broadcast
        // list every six hours.
        scheduleStatusCheck();

        if (MGApp.getInstance().ipBroadcastService != null) {
          MGApp.getInstance().ipBroadcastService.requestBroadcastList();
        }

        resetTimer(8);
        if (ble != null) {
          ble.connecting.set(true);
        }

        MGApp.getInstance().setMode(vbox.type);
        MGApp.getInstance().setState(vbox.orientation);

        // Runs the same way for both box types, unlike the attendance time request above.
        vm.listWorkAttendanceNotifySettings(vboxId, new WeakRefResponseListener(this));

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("cn.soldalix.vbox.action.update.uri"));
        vm.getVisionPlaceDetail(new WeakRefResponseListener(this));
        break;
      }
      // attendance time slots
      case 15361: {
        // Attendance time slots for a class box. A failure retries in 10 seconds through message
        // 4, and a success re-polls in six hours.
        TerminalCommand resp = (TerminalCommand) response.getData();
        if (resp == null || resp.getCode() != BaseResponse.OK) {
          resetTimeoutTimer(4);
          break;
        }
        resetTimer(4);
        List<TerminalCommand.TimeSlot> timeSlots = resp.getTimes();
        if (timeSlots == null || timeSlots.isEmpty()) {
          break;
        }

        // The request data is the school id passed to getVBoxTime, and it is forwarded to the
        // upload service.
        String vboxId = (String) request.getData();
        Intent intent = new Intent(getActivity(), VBoxAttandaceUploadServer.class);
        intent.putExtra("text", vboxId);
        MGApp.getInstance().startService(intent);

        // Drops timers from an earlier response before scheduling new ones, so each refresh
        // replaces the whole schedule.
        backgroundHandler.getHandler().removeMessages(3);
        if (Utility.isCollectionNotEmpty(timeSlots)) {
          // LinkedHashSet removes repeated start and end strings and keeps their order, so a time
          // shared by two slots fires once.
          Set<String> times = new LinkedHashSet<>();
          for (TerminalCommand.TimeSlot slot : timeSlots) {
            String start = slot.getStart();
            String end = slot.getEnd();
            if (StringUtils.isNotEmpty(start)) {
              times.add(start);
            }
            if (StringUtils.isNotEmpty(end)) {
              times.add(end);
            }
          }
          if (Utility.isCollectionEmpty(times)) {
            break;
          }

          // Holds delays in milliseconds from now; only times still ahead today are kept.
          Set<Long> sectionTimes = new LinkedHashSet<>(times.size());
          Calendar now = Calendar.getInstance();
          for (String time : times) {
            Date date = DateUtil.parseHourMinute(time);
            if (date == null) {
              continue;
            }

            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int day = now.get(Calendar.DAY_OF_MONTH);
            // The parsed date carries only hour and minute, so it is moved onto today's date. Date
            // counts years from 1900, hence the subtraction.
            date.setYear(year - 1900);
            date.setMonth(month);
            date.setDate(day);

            // fire three minutes before each section time today
            long delay = date.getTime() - now.getTimeInMillis() - TimeUnit.MINUTES.toMillis(3);
            // At 07:50, a start of 08:00 gives 10 minutes minus 3, or 420,000 ms, and is kept. A
            // start of 07:52 gives -1 minute and is dropped.
            if (delay > 0) {
              sectionTimes.add(delay);
            }
          }
          AppLogger.writeInfo("VBoxDataFragment", "section times: " + sectionTimes);
          // Each kept delay posts its own message 3, which clears the BLE device list.
          for (Long time : sectionTimes) {
            backgroundHandler.getHandler().sendEmptyMessageDelayed(3, time);
          }
        }
        break;
      }
      // card list
      case 15363: {
        // Card list response. A failure retries in 10 seconds through message 5, and a success
        // re-polls in six hours and starts the sport upload service for the group.
        TerminalCommand resp = (TerminalCommand) response.getData();

        if (resp == null || resp.getCode() != BaseResponse.OK) {
          resetTimeoutTimer(5);
          break;
        }
        resetTimer(5);
        String value = (String) request.getData();
        Intent intent = new Intent(getActivity(), VBoxSportUploadServer.class);
        intent.putExtra("group_number", value);
        MGApp.getInstance().startService(intent);
        break;
      }
      // terminal command
      case 15367:
        // Terminal command response; it has no retry timer.
        TerminalCommand res2 = (TerminalCommand) response.getData();
        if (res2 == null || res2.getCode() != BaseResponse.OK) {
          break;
        }
        String keycode = res2.getCmd();
        Long timestamp = res2.getTs();
        if (StringUtils.isEmpty(keycode) || timestamp == null) {
          break;
        }

        handleCommand(res2);
        break;
      // iot status
      case 15370: {
        // IoT status response. A failure retries in 10 seconds through message 7, and the
        // filtering below runs on TaskExecutor, off the response thread.
        VIotsResp resp = (VIotsResp) response.getData();
        if (resp == null || resp.getCode() != BaseResponse.OK) {
          resetTimeoutTimer(7);
          break;
        }

        resetTimer(7);
        final VIotsResp viotsResp = resp;

        TaskExecutor.getInstance().submit(new BackgroundTask() {
          @Override
          protected void doInBackground() {
            List<VIotsResp.VIotCategory> categories = viotsResp.getCategorys();
            if (Utility.isCollectionNotEmpty(categories)) {
              for (VIotsResp.VIotCategory category : categories) {
                List<VIotsResp.VIot> viots = category.getViots();
                if (Utility.isCollectionNotEmpty(viots)) {
                  List<ClientInfo> target = new ArrayList<>();
                  for (VIotsResp.VIot viot : viots) {
                    // Parent entries are skipped, so only leaf devices are converted.
                    if ("1".equals(viot.getIsParent())) {
                      continue;
                    }

                    // Only category types 4 to 8 pass; a device also needs a serial number, which
                    // becomes the ClientInfo id.
                    if (!("4".equals(viot.getCategoryType())
                        || "5".equals(viot.getCategoryType())
                        || "6".equals(viot.getCategoryType())
                        || "7".equals(viot.getCategoryType())
                        || "8".equals(viot.getCategoryType()))) {
                      continue;
                    }

                    if (!StringUtils.isNotEmpty(viot.getSerialNumber())) {
                      continue;
                    }

                    ClientInfo info = new ClientInfo();
                    info.setId(viot.getSerialNumber());
                    // isopen "1" maps to client code "01", and any other value, including null,
                    // maps to "00".
                    if ("1".equals(viot.getIsopen())) {
                      info.setClientCode("01");
                    } else {
                      info.setClientCode("00");
                    }
                    info.setOwner("00");
                    info.setClientAddr("64");
                    info.setClientType("64");
                    target.add(info);
                  }
                }
              }
            }
          }
        });
        break;
      }

      // attendance notify settings
      case 15369: {
        // Attendance notify settings. A failure retries in 10 seconds through message 6.
        ListWorkAttendanceSettingResp resp = (ListWorkAttendanceSettingResp) response.getData();
        if (resp == null || resp.getCode() != BaseResponse.OK) {
          resetTimeoutTimer(6);
          break;
        }
        resetTimer(6);

        // Takes the first notify entry whose in/out section list is non-empty; the other entries
        // are ignored.
        List<ListWorkAttendanceSettingResp.AttendanceSection> sections = null;
        List<ListWorkAttendanceSettingResp.AttendanceNotify> notifies = resp.getAttendanceNotifys();
        if (notifies != null && !notifies.isEmpty()) {
          for (ListWorkAttendanceSettingResp.AttendanceNotify notify : notifies) {
            sections = notify.getInOrOutAttendances();
            if (sections != null && !sections.isEmpty()) {
              break;
            }
          }
        }
        // Clears both settings first, so a response without sections leaves none of the old ones
        // active.
        MGApp.getInstance().setAttendanceSettings((List<ListWorkAttendanceSettingResp.AttendanceSection>) null);
        MGApp.getInstance().onAttendanceSetting(null);
        if (sections != null && !sections.isEmpty()) {
          ListWorkAttendanceSettingResp.AttendanceSection pauseRecord = null;
          for (ListWorkAttendanceSettingResp.AttendanceSection section : sections) {
            if (section == null) {
              continue;
            }
            // Only the first section numbered 100 is taken out of the list, and the list is the
            // response's own. It goes to onAttendanceSetting, and the remaining sections go to
            // setAttendanceSettings.
            if (section.getSection() == 100) {
              pauseRecord = section;
              break;
            }
          }
          if (pauseRecord != null) {
            sections.remove(pauseRecord);
          }
          MGApp.getInstance().setAttendanceSettings(sections);
          MGApp.getInstance().onAttendanceSetting(pauseRecord);
          // Both services start whenever sections were found, even if removing section 100 left
          // the list empty.
          Intent intent = new Intent(getActivity(), VBoxAttandanceDataCheckService.class);
          MGApp.getInstance().startService(intent);

          intent = new Intent(getActivity(), VBoxAttandanceInOutUploadService.class);
          MGApp.getInstance().startService(intent);
        }
        break;
      }

      // vision place detail
      case 15375: {
        // Vision place detail. A failure retries after 60 seconds through message 17.
        VisionPlaceResponse visionResp = (VisionPlaceResponse) response.getData();
        if (visionResp == null || visionResp.getCode() != BaseResponse.OK) {
          AppLogger.logWarning("AUTO_RECORD_VIDEO_NETWORK", "获取某设备的V视配置接口接口:  err");
          resetTimerWithDelay(17, 60 * DateUtils.SECOND_IN_MILLIS);
          break;
        }

        List<VisionPlaceResponse.PlaceInfo> placeInfoList = visionResp.getVisionPlaces();
        if (Utility.isCollectionNotEmpty(placeInfoList)) {
          // Only the first device of the first place is used as the main device.
          if (Utility.isCollectionNotEmpty(placeInfoList.get(0).devices)) {
            VBoxConfig.get().setMainVVisionDevice(placeInfoList.get(0).devices.get(0));
            // Caching and the ping run on the thread pool because ping blocks.
            ThreadPoolManager.getThreadPool().submit(new Runnable() {
              @Override
              public void run() {
                String vboxId = String.valueOf(VBoxConfig.get().getId());
                if (StringUtils.isNotEmpty(vboxId)) {
                  String fileName = VBoxManager.getVliveConfigFileName(vboxId);
                  Utility.writeJsonToCache(getContext(), vboxId, fileName, visionResp);
                }
                VisionPlaceResponse.DeviceInfo deviceInfo = VBoxConfig.get().getMainVVisionDevice();
                // The recording timetable is fetched only when the main device has a local address
                // and answers the ping.
                if (StringUtils.isEmpty(deviceInfo.localAddress)) {
                  return;
                }
                boolean isServerAlive = NetUtils.ping(deviceInfo.localAddress, 2, 1);
                if (!isServerAlive) {
                  AppLogger.logWarning("AUTO_RECORD_VIDEO_EVENT", "ping 『" + deviceInfo.localAddress + "』fail");
                  return;
                }
                VBoxManager.getInstance(getActivity().getApplicationContext()).getRecordingTimeTable(new WeakRefResponseListener(VBoxDataFragment.this));
              }
            });
          }
        }
        break;
      }

      // recording timetable
      case 15372: {
        // Recording timetable; only a failure does anything here, retrying after 60 seconds
        // through message 16.
        TimeTableData timeTableData = (TimeTableData) response.getData();
        if (timeTableData == null || timeTableData.getCode() != BaseResponse.OK) {
          resetTimerWithDelay(16, 60 * DateUtils.SECOND_IN_MILLIS);
          break;
        }
        break;
      }
      // broadcast upload
      case 15373: {
        break;
      }
      // Other request ids go to the base class.
      default:
        super.handleResponse(response);
        break;
    }
  }

  /**
   * Runs when the response state is reset. The fragment is marked not loaded, BLE connecting is
   * stopped and authorize is retried in a minute, so the polling loop restarts from authorize.
   */
  @Override
  protected void onResponseReset() {
    super.onResponseReset();
    vboxLoaded = false;

    BLEServices ble = MGApp.getInstance().bleService;
    if (ble != null) {
      ble.connecting.set(false);
    }

    scheduleRefresh(60 * DateUtils.SECOND_IN_MILLIS);
  }

  /**
   * Turns numbered messages back into requests. Cases 4 to 7 return true once a request is sent,
   * and a detached fragment also returns true; every other path returns false.
   */
  @Override
  public boolean handleMessage(Message msg) {
    if (!isAdded()) {
      return true;
    }

    switch (msg.what) {
      case 1:
        fetchVboxInfo();
        break;

      case 2:
        // Re-arms itself before doing the work, so the check keeps repeating every minute.
        scheduleStatusCheck();
        // The remote IP settings call runs on the thread pool; success is set only when the
        // service answered without RemoteException, and any other outcome falls back to
        // uploadIpConfig.
        ThreadPoolManager.getThreadPool().execute(new Runnable() {
          @Override
          public void run() {
            IPSettingsHelper ipSettingsHelper = MGApp.getInstance().ipSettingsHelper;
            boolean success = false;
            if (ipSettingsHelper != null) {
              IIPSettingsRemoteService ipSettingsRemoteService = ipSettingsHelper.getIIPSettingsRemoteService();
              if (ipSettingsRemoteService != null) {
                try {
                  IpConfigurationInfo ipConfigurationInfo = ipSettingsRemoteService.getIpConfigurationInfo();
                  if (ipConfigurationInfo != null) {
                    VBoxManager.getInstance(getActivity().getApplicationContext())
                        .sendNetworkConfig(ipConfigurationInfo, new WeakRefResponseListener(VBoxDataFragment.this));
                  }
                  success = true;
                } catch (RemoteException e) {
                  // fall back to the locally detected address
                }
              }
            }

            if (!success) {
              uploadIpConfig();
            }
          }
        });
        // The queued play ids are copied into their own list for the request, and the shared list
        // is then cleared.
        if (Utility.isCollectionNotEmpty(MqttManager2.playIds)) {
          List<Long> playIds = new ArrayList<>(MqttManager2.playIds);
          MqttManager2.playIds.clear();
          IdListRequest data = new IdListRequest();
          data.idList = playIds;
          VBoxManager.getInstance(getActivity().getApplicationContext()).uploadBroadcast(data, new WeakRefResponseListener(this));
        }
        break;
      case 3: {
        // Posted by the attendance time schedule three minutes before each section time.
        BLEServices ble = MGApp.getInstance().bleService;
        if (ble != null) {
          ble.clearDeviceList(true);
        }
        break;
      }
      case 4: {
        // Reads the vbox saved by authorize. Without it, or without a school id, the poll is
        // pushed back a full six hours instead of sending a request.
        LoginResponse.VboxInfo vbox = VBoxConfig.get().getVbox();
        if (vbox == null) {
          resetTimer(4);
          break;
        }
        Long vboxId = vbox.getSchoolId();
        if (vboxId == null) {
          resetTimer(4);
          break;
        }
        VBoxManager.getInstance(getActivity().getApplicationContext()).getVBoxTime(String.valueOf(vboxId), new WeakRefResponseListener(this));
        return true;
      }
      case 5: {
        // Reads the group id from the saved vbox. Without a vbox it re-arms message 5 and then
        // falls into case 6.
        LoginResponse.VboxInfo vbox = VBoxConfig.get().getVbox();
        if (vbox != null) {
          String vboxCardId = vbox.getGroupId();
          VBoxManager.getInstance(getActivity().getApplicationContext()).getVBoxCardList(String.valueOf(vboxCardId), new WeakRefResponseListener(this));
          return true;
        }
        resetTimer(5);
        // no break: continues with case 6
      }
      case 6: {
        // Sends the attendance notify settings request for the saved school id, or waits six hours
        // if there is none.
        LoginResponse.VboxInfo vbox = VBoxConfig.get().getVbox();
        if (vbox == null) {
          resetTimer(6);
          break;
        }
        Long vboxId = vbox.getSchoolId();
        if (vboxId == null) {
          resetTimer(6);
          break;
        }
        VBoxManager.getInstance(getActivity().getApplicationContext()).listWorkAttendanceNotifySettings(String.valueOf(vboxId), new WeakRefResponseListener(this));
        return true;
      }
      // Uses the school id for both arguments of queryIotsStatus, as the authorize path does.
      case 7: {
        LoginResponse.VboxInfo vbox = VBoxConfig.get().getVbox();
        if (vbox == null) {
          resetTimer(7);
          break;
        }
        Long vboxId = vbox.getSchoolId();
        if (vboxId == null || vbox.getSchoolId() == null) {
          resetTimer(7);
          break;
        }
        VBoxManager.getInstance(getActivity().getApplicationContext()).queryIotsStatus(String.valueOf(vboxId), String.valueOf(vbox.getSchoolId()), new WeakRefResponseListener(this));
        return true;
      }

      // Requests the broadcast list and re-arms itself, so it repeats every six hours.
      case 8:
        if (MGApp.getInstance().ipBroadcastService != null) {
          MGApp.getInstance().ipBroadcastService.requestBroadcastList();
        }
        resetTimer(8);
        break;

      case 9:
        // Posted once, a minute after onActivityCreated. The counter stops volume changes after
        // three deliveries.
        if (volumeRetryCount < 3) {
          setMaxVolume();
          volumeRetryCount++;
        }
        break;

      // Messages 16 and 17 retry the timetable and vision place requests after the 60-second
      // failure delay.
      case 16:
        VBoxManager.getInstance(getActivity().getApplicationContext()).getRecordingTimeTable(new WeakRefResponseListener(this));
        break;
      case 17:
        VBoxManager.getInstance(getActivity().getApplicationContext()).getVisionPlaceDetail(new WeakRefResponseListener(this));
        break;

    }
    return false;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // backgroundHandler must exist before the receivers are registered and before authorize is
    // sent, because both post to it.
    ensureHandler();

    new Handler(this);
    // Every re-armed message code goes through this handler, so it must exist before fetchVboxInfo
    // or any receiver can trigger a response.
    backgroundHandler = new BackgroundHandler(this);

    // Listens for ACTION_SEND_DATA_SUCCESS and shows each sent payload as a request row.
    dataReceiver = new MGReceiver(this, 1, new MGReceiver.ResultListener() {
      @Override
      public void onIntentResult(Intent intent, int id) {
        String action = intent.getAction();
        byte[] bytes = intent.getByteArrayExtra("text");
        // The payload is decoded as UTF-8 for display, and its byte length is kept as the row
        // length.
        if ("cn.soldalix.vbox.ACTION_SEND_DATA_SUCCESS".equals(action) && bytes != null) {
          String content = new String(bytes, StandardCharsets.UTF_8);
          appendRecord(bytes, content);
        }
      }
    }, "cn.soldalix.vbox.ACTION_SEND_DATA_SUCCESS");

    // Order matters: receivers, then authorize, then volume, then the delayed volume retry on
    // message 9.
    registerReceivers();
    fetchVboxInfo();
    setMaxVolume();
    backgroundHandler.getMessageHandler().sendEmptyMessageDelayed(9, DateUtils.MINUTE_IN_MILLIS);

    SpeechPlayer.getInstance(getActivity());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Unregisters what onActivityCreated registered. Nulling the receiver fields lets
   * registerReceivers create new ones next time.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (dataReceiver != null) {
      dataReceiver.unregister();
    }

    if (wifiReceiver != null) {
      getActivity().unregisterReceiver(wifiReceiver);
      wifiReceiver = null;
    }

    if (refreshReceiver != null) {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
      refreshReceiver = null;
    }

    // onActivityCreated makes a new one when the view comes back.
    backgroundHandler.quit();
  }

  /**
   * Builds a request row by storing display values in BleParams fields: content in
   * characteristicUuid, byte length in delay, the marker "request" in address and the formatted
   * time in serviceUuid. onBindViewHolder reads them back the same way. It needs records and
   * adapter from onViewCreated.
   */
  private void appendRecord(byte[] byteArrayExtra, String content) {
    DeviceCommand command = new DeviceCommand();
    BleParams params = new BleParams();
    command.bleParams = params;

    params.characteristicUuid = content;
    params.delay = byteArrayExtra.length;
    params.address = "request";
    params.serviceUuid = DateUtil.formatMinute(getActivity(), new Date());
    records.add(command);
    adapter.setRecords(records);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
    ExLinearLayoutManager layoutManager = new ExLinearLayoutManager(getActivity());
    adapter = new DataAdapter();
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    // Created after the adapter is attached; appendRecord adds to it, and setRecords hands the
    // same list to the adapter.
    records = new ArrayList<>();
  }

  /**
   * Shows DeviceCommand rows with type, time, length and data columns. The adapter holds the
   * fragment's own list rather than a copy.
   */
  private class DataAdapter extends RecyclerView.Adapter<CachedViewHolder> {
    private List<DeviceCommand> items;

    @Override
    public int getItemCount() {
      // Shows zero rows until setRecords has been called.
      return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(CachedViewHolder holder, int position) {
      DeviceCommand info = items.get(position);
      String type = null;
      String time = null;
      Integer len = null;
      String data = null;

      BleParams params = info.bleParams;
      WifiParams params2 = info.wifiParams;
      // The markers decide the row type: a "request" address reads BleParams, and a "response"
      // ssid reads WifiParams, with time in password, length in security and data in ip.
      if (params != null && "request".equals(params.address)) {
        type = "请求";
        time = params.serviceUuid;
        len = params.delay;
        data = params.characteristicUuid;
      } else if (params2 != null && "response".equals(params2.ssid)) {
        type = "响应";
        time = params2.password;
        len = params2.security;
        data = params2.ip;
      }

      // If neither marker matches, all four values stay null and string concatenation shows them
      // as the text null.
      holder.setText(R.id.tv_type, type + "   ");
      holder.setText(R.id.tv_time, time + "   ");
      holder.setText(R.id.tv_length, len + "  ");
      holder.setText(R.id.tv_data, data);

    }

    /**
     * Stores the list by reference. Once it grows past 50 items it is emptied, so the 51st append
     * leaves the screen and the fragment's records empty.
     */
    public void setRecords(List<DeviceCommand> records) {
      this.items = records;
      if (items.size() > 50) {
        items.clear();
      }
      this.notifyDataSetChanged();
    }

    @Override
    public CachedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      return new CachedViewHolder(inflater.inflate(R.layout.vbox_data_item, parent, false));
    }
  }

  /**
   * Reacts only to NETWORK_STATE_CHANGED_ACTION, even though it is also registered for
   * CONNECTIVITY_ACTION.
   */
  private class WifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
        Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (parcelableExtra != null) {
          NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
          NetworkInfo.State state = networkInfo.getState();
          boolean isConnected = state == NetworkInfo.State.CONNECTED;
          // When Wi-Fi is connected before any vbox has loaded, authorize is retried after a
          // minute. Unlike scheduleRefresh, this does not remove a pending message 1, so each
          // connected event queues its own attempt.
          if (isConnected && !vboxLoaded) {
            backgroundHandler.getHandler().sendEmptyMessageDelayed(1, DateUtils.MINUTE_IN_MILLIS);
          }
        }
      }
    }

  }

  /**
   * Handles the two local actions registered in registerReceivers.
   */
  private class RefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      if ("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME".equals(action)) {
        try {
          if (isAdded()) {
            Toast.makeText(getActivity(), "REFRESH_ATTENDANCE", Toast.LENGTH_SHORT).show();
            // Uses the school id stored by the authorize response. Nothing is requested if no id
            // has been saved yet.
            VBoxManager vm = VBoxManager.resetInstance(getActivity().getApplicationContext());
            String schoolId = AppPreferences.getVboxSchoolId(getContext());
            if (!StringUtils.isEmpty(schoolId)) {
              vm.listWorkAttendanceNotifySettings(schoolId, new WeakRefResponseListener(VBoxDataFragment.this));

              LoginResponse.VboxInfo vbox = VBoxConfig.get().getVbox();
              if (vbox != null) {
                boolean isClassBox = "2".equals(vbox.getBoxType());
                AppLogger.writeInfo("VBoxDataFragment", "isClassBox " + isClassBox);
                if (isClassBox) {
                  vm.getVBoxTime(schoolId, new WeakRefResponseListener(VBoxDataFragment.this));
                }
              }
            }
          }
        } catch (Exception e) {
          // Any exception while refreshing is printed and dropped, so the broadcast never reaches
          // the caller as a crash.
          e.printStackTrace();
        }
      } else if ("cn.soldalix.vbox.action.INIT".equals(action)) {
        if (isAdded()) {
          // INIT re-runs authorize after 3 seconds, replacing any pending retry.
          scheduleRefresh(3 * DateUtils.SECOND_IN_MILLIS);

        }
      }
    }

  }

}
