/*
 * Routes a JSON message payload by its "type" field. "init" and "work_attendance_notify" become
 * local broadcasts, "23" goes to the IP broadcast service as a pay message, "29" queues spoken
 * text on the main thread, and "30" schedules a single auto-record. Type "29" also adds message
 * ids to the shared playIds list, and playRecord passes the stored visit pay count to the
 * SpeechPlayer queue.
 */
package app.mqtt;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.LocalBroadcastManager;

import app.base.core.AppPreferences;
import app.autorecord.AutoRecordScheduler;
import app.tts.SpeechPlayer;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MqttManager2 {
    /**
     * Ids of type "29" messages that carried one; they are added before the age check, so stale
     * messages are recorded too, and the copy-on-write list lets readers on other threads iterate
     * while dispatch adds.
     */
    public static List<Long> playIds = new CopyOnWriteArrayList<>();

    /**
     * Silently ignores a null context, a null or empty payload, malformed JSON (stack trace only)
     * and any unlisted type; a null result from Message2 parsing also ends its branch with no
     * action.
     */
    public static void dispatchMessage(Context context, byte [] payload) {
        if (context == null) {
            return;
        }

        if (payload != null && payload.length >= 1) {
            // Decodes with the platform default charset, so non-ASCII text relies on the sender
            // using the same encoding.
            String jsonString = new String(payload);
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // optString yields an empty string when "type" is absent, and that matches no
                // branch.
                String type = jsonObject.optString("type");
                if ("init".equals(type)) {
                    Intent vInitIntent = new Intent("cn.soldalix.vbox.action.INIT");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(vInitIntent);
                } else if ("23".equals(type)) {
                    Message2 message = Message2.fromJsonString(jsonString);
                    if (message != null) {
                        MGApp.getInstance().ipBroadcastService.setPayMessage(message, jsonString);
                    }
                } else if ("work_attendance_notify".equalsIgnoreCase(type)) { // 实时通知打卡
                    Intent intent = new Intent("cn.soldalix.vbox.action.REFRESH_ATTENDANCE_TIME");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else if ("29".equals(type)) { // 发送的文字，语音播放
                    Message2 message = Message2.fromJsonString(jsonString);
                    if (message != null) {
                        // For type 29 the extension carries the publish time, later compared with
                        // System.currentTimeMillis, so it is read as epoch milliseconds.
                        final String time = message.getExtension();
                        final String content = message.getContent();
                        Long id = message.getId();
                        if (id != null) {
                            playIds.add(id);
                        }
                        if (StringUtils.isNotEmpty(time) && StringUtils.isNotEmpty(content)) {
                            MGApp.getInstance().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        long publishTime = Long.parseLong(time);
                                        // Plays only when the publish time lies within 600000 ms
                                        // (10 minutes) of now in either direction; e.g. now
                                        // 1,000,000 and publish 1,700,000 gives 700,000, so the
                                        // text is logged as removed and not played.
                                        if (Math.abs(System.currentTimeMillis() - publishTime) <= 10 * 60 * 1000) {
                                            playRecord(content, context);
                                        } else {
                                            AppLogger.writeInfo("MqttManager", "rm this play");
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else if ("30".equals(type)) { // 自动录制
                    Message2 message = Message2.fromJsonString(jsonString);
                    if (message != null) {
                        String publishUrl = message.getPushUrl();
                        String watchUrl = message.getWatchUrl();
                        String pushStartTime = message.getPushStartTime();
                        String pushEndTime = message.getPushEndTime();
                        // Start and end times are passed on as the raw strings from the message.
                        AutoRecordScheduler.scheduleSingleRecord(publishUrl, watchUrl, pushStartTime, pushEndTime);
                    }
                } else if ("TODO".equals(type)) {
                    handleTodo(jsonString);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void handleTodo(String jsonString) {
        Message2 message = Message2.fromJsonString(jsonString);
        if (message != null) {
            message.getPushUrl();
            message.getWatchUrl();
            message.getPushStartTime();
            message.getPushEndTime();
        }
    }

    @VisibleForTesting
    public static void playRecord(String content, Context context) {
        // Reads the stored count (default 3) and queues the text with it on the SpeechPlayer
        // singleton; dispatchMessage calls this from the main thread.
        int visitPayCount = AppPreferences.getVisitPayCount(context);

        SpeechPlayer.getInstance().enqueue(content, visitPayCount);
    }
}
