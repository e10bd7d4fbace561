/*
 * Turns a JSON array of device records into two control batches and hands both to the shared
 * DeviceController. Records with category "2" become air-conditioner commands with numeric fields,
 * and all others become ClientInfo entries switched on or off. Both batches are sent once per
 * non-empty device list, even when one batch is empty.
 */
package cn.soldalix.groups.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.lazy.library.logging.e;

import java.lang.reflect.Type;
import java.util.ArrayList;

import cn.soldalix.groups.logic.transport.data.AirConditionerDevice;
import cn.soldalix.groups.logic.transport.data.ClientInfo;
import cn.soldalix.groups.logic.transport.data.SocketMessage;
import cn.solbetor.bluetooth.DeviceController;

public final class IotMessageHandler {

    // 解析收到的设备列表，并把控制指令转交给设备控制器。
    public static void onMessageArrived(Context context, String msg) {
        e.b("VIotsUtils", "messageArrived: " + msg);
        // Null or empty messages are ignored before parsing.
        if (!StringUtils.isNotEmpty(msg)) {
            return;
        }

        Type type = new TypeToken<ArrayList<AirConditionerDevice>>() {
        }.getType();
        // The message must be a JSON array of device objects; it is parsed with the shared Gson.
        ArrayList<AirConditionerDevice> devices = GsonUtils.getGson().fromJson(msg, type);
        if (Utility.isCollectionNotEmpty(devices)) {
            ArrayList<ClientInfo> spotLightInfos = new ArrayList<>();
            ArrayList<SocketMessage.DeviceCommand.DeviceDetail> acDetails = new ArrayList<>();
            for (AirConditionerDevice d : devices) {
                if ("2".equals(d.getCategoryType())) {
                    SocketMessage.DeviceCommand.DeviceDetail detail = new SocketMessage.DeviceCommand.DeviceDetail();

                    // Each numeric string is parsed with Integer.valueOf, and a null or
                    // non-numeric value throws. The detail is added only at the end, so that
                    // device is logged and skipped while the rest are still processed. Mode,
                    // temperature and wind are set only when a setting object is present.
                    try {
                        detail.btn_switch = Integer.valueOf(d.getIsopen());
                        detail.ac_num = Integer.valueOf(d.getSerialNumber());
                        if (d.getViotAirCoditioningSet() != null) {
                            AirConditionerDevice.AcSetting acSetting = d.getViotAirCoditioningSet();
                            detail.ac_mode = Integer.valueOf(acSetting.model);
                            detail.ac_temperature = Integer.valueOf(acSetting.temperature);
                            detail.ac_wind_mode = Integer.valueOf(acSetting.swingWind);
                        }

                        // The off-timer hour is copied as it is, without parsing.
                        detail.ac_off_hour = d.timingCloseHour;

                        acDetails.add(detail);
                    } catch (NumberFormatException e) {
                        AppLogger.logWarning("VIOT_EVENT", "parse err: " + e.getMessage());
                    }
                } else {
                    ClientInfo clientInfo = new ClientInfo();
                    clientInfo.setId(d.getSerialNumber());
                    // Any state other than "1", including null, is sent as off ("00"); owner,
                    // address and type are fixed values.
                    if ("1".equals(d.getIsopen())) {
                        clientInfo.setClientCode("01");
                    } else {
                        clientInfo.setClientCode("00");
                    }

                    clientInfo.setOwner("00");
                    clientInfo.setClientAddr("64");
                    clientInfo.setClientType("64");

                    spotLightInfos.add(clientInfo);
                }
            }

            // The spotlight batch goes out before the air-conditioner batch.
            DeviceController.getInstance().sendControlInfo(spotLightInfos);
            DeviceController.getInstance().sendSwitchInfo(acDetails);
        }
    }
}
