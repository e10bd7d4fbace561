/*
 * Runs an Android bound service that, through its binder stub, opens a native pull-stream player
 * for each playback URL, can record that stream to files, and relays its encoded audio and video
 * to one or more publishers per player. The start calls go through ensureCreatePlayer, which opens
 * and configures a player on first use, and then add recording or a publisher. The stop calls tear
 * down publishers first and close the player only once it is neither recording nor reported live
 * by isLiving(). Player data callbacks hand out reusable direct buffers and forward each frame to
 * every living publisher of that player. In PCM mode a shared audio recorder instead feeds PCM
 * frames to all living publishers of all players, and the player map, registered callback and
 * config fields are shared by the binder methods and these callbacks.
 */
package cn.soldalix.vlive.provider;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.soldalix.vlive.provider.callback.ISydaVikCallback;
import cn.soldalix.vlive.provider.player.SydaVik;

import com.daniulive.sydavik.SydaVikJniV2;
import com.eventhandle.NTSmartEventCallbackV2;
import com.videoengine.NTVideoDataCallback;
import com.voiceengine.NTAudioDataCallback;
import com.voiceengine.NTAudioRecordV2;
import com.voiceengine.NTAudioRecordV2Callback;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bound service that keeps one SydaVik per pull URL, each owning publishers keyed by relay
 * URL. Methods return 0 on success, -1 for rejected input, or the native code.
 */
public class SydaVikService extends Service {

    private static final String TAG = "SydaVikService";
    private static final String TAG_PLAYER_EVENT = "SydaVikEvent";
    private static final int OP_SUCCESSFUL = 0;
    private static final int OP_INIT_NIL = -1;

    static {
        // Both native libraries load when the class is first initialized, before any player or
        // publisher object exists; if a library is missing, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("SydaVik");
        System.loadLibrary("SmartPublisher");
    }

    /**
     * Keyed by the playback URL each player was opened with. switchPlaybackUrl re-keys an entry,
     * and stopRecorder, stopPushStream and releasePlayer drop entries after closing the player.
     * Being a ConcurrentHashMap, it can be iterated by the PCM callback while binder calls change
     * it without a ConcurrentModificationException.
     */
    private Map<String, SydaVik> sydaVikMap = new ConcurrentHashMap<>();
    /**
     * Holds a single remote listener. A later registerCallback replaces it, and passing null stops
     * event forwarding because both event callbacks check it for null first.
     */
    private ISydaVikCallback callback;
    /**
     * Set by setRecorderFileDirectory and read by startRecorder, which refuses to start while the
     * path is empty. The size is passed unchanged to the native max-size setter.
     */
    private String recorderFilePath;
    private int recorderFileSize;

    private boolean isFastStartup = true;
    /**
     * Passed to SydaVikSetBuffer and SydaVikSetRTSPTimeout in setPlayerConfig for each newly
     * opened player, so a change affects only players opened later.
     */
    private int playBuffer = 200;
    private int rtspTimeout = 10;
    /**
     * Chooses the audio path. When false, each new player gets a PlayerAudioDataCallback that
     * relays encoded audio, and initPublisher passes 2 as the first mode argument. When true, no
     * audio callback is set, 1 is passed instead, and the shared recorder supplies PCM.
     */
    private boolean isUsePCMOpt = false;


    /**
     * Every public entry point of the service is in this stub. Each one uses URLs as map keys, so
     * callers must pass exactly the string that was used when the player or publisher was created.
     */
    private IBinder iBinder = new SydaVikRemoteService.Stub() {

        @Override
        public void registerCallback(ISydaVikCallback cb) {
            callback = cb;
        }

        // Affects only players and publishers opened afterwards, because the audio callback and
        // the publisher mode are chosen at creation time; those already open keep their path.
        // Setting true again calls CheckInitAudioRecorder, which reuses the recorder and calls
        // Start again.
        @Override
        public void setAudioOpt(boolean usePCMOpt) throws RemoteException {
            isUsePCMOpt = usePCMOpt;

            if (isUsePCMOpt) {
                CheckInitAudioRecorder(SydaVikService.this);
            } else {
                stopAudioRecord();
            }
        }

        // Stores the directory and size without touching open players; they take effect at the
        // next startRecorder. A null or empty dir is rejected with -1 and leaves the earlier
        // values unchanged.
        @Override
        public int setRecorderFileDirectory(String dir, int fileSize) {
            if (TextUtils.isEmpty(dir)) {
                Log.e(TAG, "set recorder dir failed with NULL...");
                return OP_INIT_NIL;
            }
            recorderFilePath = dir;
            recorderFileSize = fileSize;

            return OP_SUCCESSFUL;
        }

        // Opens the player if needed, then requests AAC transcoding, creates the directory, sets
        // it and the max file size, and starts recording. The code of the first failing step is
        // returned. On any failure after ensureCreatePlayer the player stays open in the map and
        // recording stays false.
        @Override
        public int startRecorder(String playUrl) {
            Log.v(TAG, "exec startRecorder(): playUrl: " + playUrl);
            if (TextUtils.isEmpty(playUrl)) {
                Log.e(TAG, "playback URL with NULL...");
                return OP_INIT_NIL;
            }

            // Checked before ensureCreatePlayer, so a missing directory does not open a player.
            if (TextUtils.isEmpty(recorderFilePath)) {
                Log.e(TAG, "set recorder dir failed with NULL...");
                return OP_INIT_NIL;
            }

            int playerInit = ensureCreatePlayer(playUrl);
            if (playerInit != OP_SUCCESSFUL) {
                Log.e(TAG, "ensureCreatePlayer with fail..");
                return playerInit;
            }

            SydaVik sydaVik = sydaVikMap.get(playUrl);
            if (sydaVik != null) {
                int result;
                // AAC transcoding is requested before the directory and size are set. Its return
                // value does not stop the sequence.
                sydaVik.player.SydaVikSetRecorderAudioTranscodeAAC(sydaVik.handle, 1);

                // Creates the directory on disk before it is set on the handle; this call takes no
                // handle.
                result = sydaVik.player.SydaVikCreateFileDirectory(recorderFilePath);
                if (result != OP_SUCCESSFUL) {
                    Log.e(TAG, "SydaVikCreateFileDirectory with fail..");
                    return result;
                }

                result = sydaVik.player.SydaVikSetRecorderDirectory(sydaVik.handle, recorderFilePath);
                if (result != OP_SUCCESSFUL) {
                    Log.e(TAG, "SydaVikSetRecorderDirectory with fail..");
                    return result;
                }

                result = sydaVik.player.SydaVikSetRecorderFileMaxSize(sydaVik.handle, recorderFileSize);
                if (result != OP_SUCCESSFUL) {
                    Log.e(TAG, "SydaVikSetRecorderFileMaxSize with fail..");
                    return result;
                }

                result = sydaVik.player.SydaVikStartRecorder(sydaVik.handle);
                if (result != OP_SUCCESSFUL) {
                    Log.e(TAG, "SydaVikStartRecorder with fail..");
                    return result;
                }

                // Set only after the native start succeeds. stopRecorder and stopPushStream read
                // it to decide whether the player may be closed.
                sydaVik.recording = true;
                return OP_SUCCESSFUL;
            } else {
                Log.e(TAG, "player with NULL..");
                return OP_INIT_NIL;
            }
        }

        // Returns 0 when no matching initialized player exists, so stopping an unknown URL is not
        // an error. If the native stop fails, recording stays true and the player is kept.
        @Override
        public int stopRecorder(String playUrl) {
            Log.v(TAG, "exec stopRecorder(): playUrl: " + playUrl);
            if (TextUtils.isEmpty(playUrl)) {
                Log.e(TAG, "playback URL with NULL...");
                return OP_INIT_NIL;
            }

            int result = OP_SUCCESSFUL;
            SydaVik sydaVik = sydaVikMap.get(playUrl);
            if (sydaVik != null && sydaVik.isInit()) {
                if (sydaVik.recording) {
                    result = sydaVik.player.SydaVikStopRecorder(sydaVik.handle);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "SydaVikStopRecorder with fail..");
                        return result;
                    }
                    sydaVik.recording = false;
                }

                // The player is closed and dropped only when isLiving() reports false, so relays
                // on the same URL keep running. This path calls closePlayer directly, without
                // calling SydaVikStopPullStream first.
                if (!sydaVik.isLiving()) {
                    result = closePlayer(sydaVik);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "closePlayer with fail..");
                        return result;
                    }
                    // Removed only after a successful close; if SydaVikClose fails, the entry
                    // stays and its code is returned.
                    sydaVikMap.remove(playUrl);
                }
            }

            return result;
        }

        // Opens the player if needed. For a relay URL not yet in publisherMap it then opens,
        // configures and starts a publisher, and starts pulling if the player is not yet live. A
        // relay URL already present returns 0 with no change, so repeated calls do nothing. The
        // new publisher is stored only after every step succeeds, and each failure closes its
        // handle first.
        @Override
        public int startPushStream(String playUrl, String relayStreamUrl) {
            Log.v(TAG, "exec startPushStream(): playUrl: " + playUrl + "\nrelayStreamUrl: " + relayStreamUrl);
            if (TextUtils.isEmpty(playUrl) || TextUtils.isEmpty(relayStreamUrl)) {
                Log.e(TAG, "playback relayStream URL with NULL...");
                return OP_INIT_NIL;
            }

            int result;
            int playerInit = ensureCreatePlayer(playUrl);
            if (playerInit != OP_SUCCESSFUL) {
                Log.e(TAG, "ensureCreatePlayer with fail..");
                return playerInit;
            }

            SydaVik sydaVik = sydaVikMap.get(playUrl);
            if (sydaVik != null && sydaVik.isInit()) {
                SydaVik.SmartPublisher smartPublisher = sydaVik.publisherMap.get(relayStreamUrl);
                if (smartPublisher == null) {
                    smartPublisher = new SydaVik.SmartPublisher(relayStreamUrl);
                    result = initPublisher(sydaVik, smartPublisher);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "initPublisher with fail..");
                        return result;
                    }

                    // Noise suppression, AGC and echo cancellation are enabled on each new
                    // publisher before it starts.
                    smartPublisher.publisher.SmartPublisherSetNoiseSuppression(smartPublisher.handle, 1);
                    smartPublisher.publisher.SmartPublisherSetAGC(smartPublisher.handle, 1);
                    smartPublisher.publisher.SmartPublisherSetEchoCancellation(smartPublisher.handle, 1, 0);

                    // Pull-stream audio is switched to AAC before the publisher starts. If this
                    // fails, the publisher handle is closed and the player stays open in the map.
                    result = sydaVik.player.SydaVikSetPullStreamAudioTranscodeAAC(sydaVik.handle, 1);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "SydaVikSetPullStreamAudioTranscodeAAC with fail..");
                        smartPublisher.publisher.SmartPublisherClose(smartPublisher.handle);
                        return result;
                    }

                    result = startPublisher(smartPublisher);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "startPublisher with fail..");
                        smartPublisher.publisher.SmartPublisherClose(smartPublisher.handle);
                        return result;
                    }

                    // Start play by play URL
                    if (!sydaVik.isLiving()) {
                        // Checked before this publisher enters publisherMap; if the pull is
                        // already running, it is not started again.
                        result = sydaVik.player.SydaVikStartPullStream(sydaVik.handle);
                        if (result != OP_SUCCESSFUL) {
                            Log.e(TAG, "SydaVikStartPullStream with fail..");
                            // The publisher was already started at this point, so it is stopped
                            // before its handle is closed.
                            smartPublisher.publisher.SmartPublisherStopPublisher(smartPublisher.handle);
                            smartPublisher.publisher.SmartPublisherClose(smartPublisher.handle);
                            return result;
                        }
                    }
                    // The data callbacks post only to publishers in publisherMap whose living flag
                    // is true, so this publisher receives frames only after the put below.
                    smartPublisher.living = true;
                    Log.i(TAG, "put relayStreamUrl: " + smartPublisher.relayStreamUrl + " handle: " + smartPublisher.handle);
                    sydaVik.publisherMap.put(relayStreamUrl, smartPublisher);
                }
            } else {
                // Reached when ensureCreatePlayer succeeded but the entry is missing or isInit()
                // is false. Nothing is closed and -1 is returned.
                Log.e(TAG, "player with NULL..");
                return OP_INIT_NIL;
            }

            return OP_SUCCESSFUL;
        }

        // Stops and closes the named publisher if present, then stops the pull and closes the
        // player when it is neither recording nor live. Returns 0 for an unknown play URL or relay
        // URL and when the player is kept. A native failure returns its code and leaves the map
        // entries in place.
        @Override
        public int stopPushStream(String playUrl, String relayStreamUrl) {
            Log.v(TAG, "exec stopPushStream(): playUrl: " + playUrl + "\nrelayStreamUrl: " + relayStreamUrl);
            if (TextUtils.isEmpty(playUrl) || TextUtils.isEmpty(relayStreamUrl)) {
                Log.e(TAG, "playback relayStream URL with NULL...");
                return OP_INIT_NIL;
            }

            int result;
            SydaVik sydaVik = sydaVikMap.get(playUrl);
            if (sydaVik != null && sydaVik.isInit()) {
                // stop relayStream
                SydaVik.SmartPublisher smartPublisher = sydaVik.publisherMap.get(relayStreamUrl);
                // A relay URL that is absent or not initialized is skipped, and the method still
                // goes on to check whether the player can be closed.
                if (smartPublisher != null && smartPublisher.isInit()) {
                    result = smartPublisher.publisher.SmartPublisherStopPublisher(smartPublisher.handle);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "SmartPublisherStopPublisher with fail..");
                        return result;
                    }

                    result = smartPublisher.publisher.SmartPublisherClose(smartPublisher.handle);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "SmartPublisherClose with fail..");
                        return result;
                    }

                    // After a successful close the publisher is marked not living and removed, so
                    // the data callbacks stop posting to its handle.
                    smartPublisher.living = false;
                    sydaVik.publisherMap.remove(relayStreamUrl);
                }

                // stop playback
                if (!sydaVik.recording && !sydaVik.isLiving()) {
                    // A recording player stays open even with no relays left; stopRecorder closes
                    // it later.
                    result = sydaVik.player.SydaVikStopPullStream(sydaVik.handle);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "SydaVikStopPullStream with fail..");
                        return result;
                    }

                    result = closePlayer(sydaVik);
                    if (result != OP_SUCCESSFUL) {
                        Log.e(TAG, "closePlayer with fail..");
                        return result;
                    }
                    sydaVikMap.remove(playUrl);
                }
            }

            return OP_SUCCESSFUL;
        }

        // Switches the native player to the new URL in place and re-keys the map entry, so later
        // calls must use newPlayUrl. Returns 0 without action when playUrl has no initialized
        // player. The put overwrites any entry already stored under newPlayUrl.
        @Override
        public int switchPlaybackUrl(String playUrl, String newPlayUrl) {
            Log.v(TAG, "exec switchPlaybackUrl(): playUrl: " + playUrl + "\nnewPlayUrl: " + newPlayUrl);
            if (TextUtils.isEmpty(playUrl) || TextUtils.isEmpty(newPlayUrl)) {
                return OP_INIT_NIL;
            }

            int result;
            SydaVik sydaVik = sydaVikMap.get(playUrl);
            if (sydaVik != null && sydaVik.isInit()) {
                result = sydaVik.player.SydaVikSwitchPlaybackUrl(sydaVik.handle, newPlayUrl);
                if (result != OP_SUCCESSFUL) {
                    Log.e(TAG, "SydaVikSwitchPlaybackUrl with fail..");
                    return result;
                }
                // The entry is removed under the old key, renamed, and put back under the new key.
                // The event callbacks read playUrl at event time, so later events report the new
                // URL.
                sydaVikMap.remove(playUrl);
                sydaVik.playUrl = newPlayUrl;
                sydaVikMap.put(newPlayUrl, sydaVik);
            }

            return OP_SUCCESSFUL;
        }

        // Builds JSON of the form
        // {"recording_url":[...],"living_url":[{"player_url":...,"relay_stream_url":[...]}]} and
        // omits each key whose array would be empty, so with nothing active the result is {}. A
        // player appears in living_url only when at least one of its publishers has living set to
        // true.
        @Override
        public String getPlayerStatus() {
            JSONObject jsonObject = new JSONObject();

            JSONArray recordingArray = new JSONArray();
            JSONArray livingArray = new JSONArray();

            try {
                for (SydaVik sydaVik : sydaVikMap.values()) {
                    if (sydaVik.recording) {
                        recordingArray.put(sydaVik.playUrl);
                    }
                    // get RelayStream status
                    JSONArray relaStreamArray = new JSONArray();
                    for (SydaVik.SmartPublisher smartPublisher : sydaVik.publisherMap.values()) {
                        if (smartPublisher.living) {
                            relaStreamArray.put(smartPublisher.relayStreamUrl);
                        }
                    }
                    if (relaStreamArray.length() > 0) {
                        JSONObject object = new JSONObject();
                        object.put("player_url", sydaVik.playUrl);
                        object.put("relay_stream_url", relaStreamArray);
                        livingArray.put(object);
                    }
                }

                if (recordingArray.length() > 0) {
                    jsonObject.put("recording_url", recordingArray);
                }
                if (livingArray.length() > 0) {
                    jsonObject.put("living_url", livingArray);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = jsonObject.toString();
            Log.v(TAG, "getPlayerStatus: " + result);
            return result;
        }

        // Tears down every player: it stops and closes each publisher, then stops the pull and
        // closes the player. Failures are logged and the loop goes on, then the whole map is
        // cleared and 0 is always returned.
        @Override
        public int releasePlayer() throws RemoteException {
            if (sydaVikMap != null) {
                int result;
                // Closing while iterating the ConcurrentHashMap values is allowed; entries are
                // removed only by the clear after the loop.
                for (SydaVik sydaVik : sydaVikMap.values()) {
                    if (sydaVik != null && sydaVik.isInit()) {
                        // Stop RelayStream
                        for (SydaVik.SmartPublisher smartPublisher : sydaVik.publisherMap.values()) {
                            if (smartPublisher != null && smartPublisher.isInit()) {
                                result = smartPublisher.publisher.SmartPublisherStopPublisher(smartPublisher.handle);
                                if (result != OP_SUCCESSFUL) {
                                    Log.e(TAG, "SmartPublisherStopPublisher with fail..");
                                }

                                result = smartPublisher.publisher.SmartPublisherClose(smartPublisher.handle);
                                if (result != OP_SUCCESSFUL) {
                                    Log.e(TAG, "SmartPublisherClose with fail..");
                                }
                            }
                        }

                        // Stop Playback
                        result = sydaVik.player.SydaVikStopPullStream(sydaVik.handle);
                        if (result != OP_SUCCESSFUL) {
                            Log.e(TAG, "SydaVikStopPullStream with fail..");
                        }
                        // closePlayer runs even if stopping the pull failed, so every handle gets
                        // a close attempt.
                        result = closePlayer(sydaVik);
                        if (result != OP_SUCCESSFUL) {
                            Log.e(TAG, "closePlayer with fail..");
                        }
                    }
                }

                // Cleared unconditionally, including entries whose close failed.
                sydaVikMap.clear();
                Log.i(TAG, "releasePlayer");
            }
            return OP_SUCCESSFUL;
        }

    };

    /**
     * Every bind returns the same stub, so all clients share the players, the config and the
     * single registered callback.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. All state lives in
     * instance fields, so the maps start empty again in that case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: startId:" + startId);
        return START_STICKY;
    }

    /**
     * 确保对应拉流地址的player已初始化，如果没有初始化，则初始化player
     */
    private int ensureCreatePlayer(String playUrl) {
        // Returns 0 at once when an entry exists, without checking its state, so an existing
        // player is reused as it is.
        SydaVik sydaVik = sydaVikMap.get(playUrl);
        if (sydaVik == null) {
            // The object goes into the map only at the end, after open, config and URL have all
            // succeeded. On a failure after open the handle is closed and nothing is stored.
            sydaVik = new SydaVik(playUrl);

            // Create player
            long handle = sydaVik.player.SydaVikOpen(SydaVikService.this.getApplicationContext());
            // A zero handle means SydaVikOpen failed.
            if (handle == 0) {
                Log.e(TAG, "surfaceHandle with nil..");
                return OP_INIT_NIL;
            }
            sydaVik.handle = handle;

            // Set player config
            int result = setPlayerConfig(sydaVik);
            if (result != OP_SUCCESSFUL) {
                Log.e(TAG, "setPlayerConfig with fail..");
                sydaVik.player.SydaVikClose(handle);
                return result;
            }

            result = setPlayerUrl(sydaVik.player, handle, playUrl);
            if (result != OP_SUCCESSFUL) {
                Log.e(TAG, "setPlayerUrl with fail..");
                sydaVik.player.SydaVikClose(handle);
                return result;
            }

            // Set AudioCallback
            if (!isUsePCMOpt) {
                // The audio callback is set only in non-PCM mode, because in PCM mode publishers
                // get audio from the shared recorder. Video always comes from the player.
                sydaVik.player.SydaVikSetAudioDataCallback(sydaVik.handle, new PlayerAudioDataCallback(sydaVik));
            }
            sydaVik.player.SydaVikSetVideoDataCallback(sydaVik.handle, new PlayerVideoDataCallback(sydaVik));

            sydaVikMap.put(playUrl, sydaVik);
            Log.i(TAG, "put playUrl: " + playUrl + " handle: " + handle);
        }

        return OP_SUCCESSFUL;
    }

    /**
     * 设置player的回调，和setUrl时必不可少的一些参数
     * 根据当前需求可以添加或减少
     */
    private int setPlayerConfig(SydaVik sydaVik) {
        // Applies the settings in order and stops at the first nonzero result, which
        // ensureCreatePlayer returns after closing the handle.
        SydaVikJniV2 player = sydaVik.player;
        long handle = sydaVik.handle;
        // The event callback is bound to this SydaVik object, so each event is reported with the
        // player's URL as it stands when the event fires.
        int result;

        // 设置统一回调接口
        result = player.SetSydaVikEventCallbackV2(handle, new PlayerEventCallback(sydaVik));
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SetSydaVikEventCallbackV2 with fail..");
            return result;
        }

        // 设置缓冲区
        result = player.SydaVikSetBuffer(handle, playBuffer);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SydaVikSetBuffer with fail..");
            return result;
        }

        result = player.SydaVikSetReportDownloadSpeed(handle, 1, 5);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SydaVikSetReportDownloadSpeed with fail..");
            return result;
        }

        // 设置RTSPTimeout
        result = player.SydaVikSetRTSPTimeout(handle, rtspTimeout);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SydaVikSetRTSPTimeout with fail..");
            return result;
        }

        // 设置RTSP自动切tcp/udp
        result = player.SydaVikSetRTSPAutoSwitchTcpUdp(handle, 1);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SydaVikSetRTSPAutoSwitchTcpUdp with fail..");
            return result;
        }

        // 设置硬解， 默认使用硬解1：硬解；0：软解；
        result = player.SetSydaVikVideoHWDecoder(handle, 1);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SetSydaVikVideoHWDecoder with fail..");
            return result;
        }

        // 设置低延迟模式
        result = player.SydaVikSetLowLatencyMode(handle, 1);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SydaVikSetLowLatencyMode with fail..");
            return result;
        }

        // Every step returned 0 to get here, so this is always 0.
        return result;
    }

    /**
     * 设置playUrl
     */
    private int setPlayerUrl(SydaVikJniV2 player, long handle, String playUrl) {
        // ensureCreatePlayer reaches this only from startRecorder or startPushStream, which have
        // already rejected empty URLs.
        if (TextUtils.isEmpty(playUrl)) {
            Log.e(TAG, "playback URL with NULL...");
            return OP_INIT_NIL;
        }

        int result = player.SydaVikSetUrl(handle, playUrl);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SydaVikSetUrl with fail..");
            return result;
        }

        return result;
    }

    /**
     * 初始化live推流媒体
     */
    private int initPublisher(SydaVik sydaVik, SydaVik.SmartPublisher smartPublisher) {
        // Opens the publisher with the mode chosen by isUsePCMOpt (1 in PCM mode, 2 otherwise),
        // then 2 and a 640 by 480 size. A zero handle counts as failure.
        smartPublisher.handle = smartPublisher.publisher.SmartPublisherOpen(SydaVikService.this.getApplicationContext()
                , isUsePCMOpt ? 1 : 2, 2, 640, 480);
        if (smartPublisher.handle == 0) {
            Log.e(TAG, "SmartPublisherOpen with fail..");
            return OP_INIT_NIL;
        }

        // The event callback carries both the player and this publisher, so remote events report
        // both URLs. On failure the handle is closed here, and startPushStream just returns the
        // code.
        int result = smartPublisher.publisher.SetSmartPublisherEventCallbackV2(smartPublisher.handle, new PublisherEvent(sydaVik, smartPublisher));
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SetSmartPublisherEventCallbackV2 with fail..");
            smartPublisher.publisher.SmartPublisherClose(smartPublisher.handle);
            return result;
        }
        return result;
    }

    /**
     * 开始live推流
     */
    private int startPublisher(SydaVik.SmartPublisher smartPublisher) {
        // The URL must be set before the publisher starts. On failure the handle stays open and
        // startPushStream closes it.
        int result = smartPublisher.publisher.SmartPublisherSetURL(smartPublisher.handle, smartPublisher.relayStreamUrl);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SmartPublisherSetURL with fail..");
            return result;
        }

        result = smartPublisher.publisher.SmartPublisherStartPublisher(smartPublisher.handle);
        if (result != OP_SUCCESSFUL) {
            Log.e(TAG, "SmartPublisherStartPublisher with fail..");
            return result;
        }

        return result;
    }

    /**
     * 关闭播放器
     */
    private int closePlayer(SydaVik sydaVik) {
        // Returns 0 without action for null or uninitialized input. It closes only the player
        // handle; stopping the pull and the publishers is left to the callers.
        if (sydaVik != null && sydaVik.isInit()) {
            int result = sydaVik.player.SydaVikClose(sydaVik.handle);
            if (result != OP_SUCCESSFUL) {
                Log.e(TAG, "SydaVikClose with fail..");
                return result;
            }
        }

        return OP_SUCCESSFUL;
    }

    /**
     * Receives native player events and forwards each one to the remote callback before logging,
     * so ids that have no case here still reach the client.
     */
    private class PlayerEventCallback implements NTSmartEventCallbackV2 {
        final SydaVik sydaVik;

        PlayerEventCallback(SydaVik sydaVik) {
            this.sydaVik = sydaVik;
        }

        @Override
        public void onNTSmartEventCallbackV2(
                long handle, int id, long param1, long param2, String param3, String param4, Object param5) {
            if (callback != null) {
                try {
                    // A RemoteException from the remote side is printed and that event is dropped.
                    // The callback stays registered.
                    callback.onPlayerEvent(sydaVik == null ? "playUrl is Null" : sydaVik.playUrl, handle, id, param1, param2, param3, param4);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            String status = "";

            switch (id) {
                case 16777217:
                    status = "[SydaVik]\u5f00\u59cb\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777218:
                    status = "[SydaVik]\u8fde\u63a5\u4e2d\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777219:
                    status = "[SydaVik]\u8fde\u63a5\u5931\u8d25\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777220:
                    status = "[SydaVik]\u8fde\u63a5\u6210\u529f\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777221:
                    status = "[SydaVik]\u8fde\u63a5\u65ad\u5f00\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777222:
                    status = "[SydaVik]\u505c\u6b62\u64ad\u653e\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777223:
                    status = "[SydaVik]\u5206\u8fa8\u7387\u4fe1\u606f: width: " + param1 + ", height: " + param2;
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777224:
                    status = "[SydaVik]\u6536\u4e0d\u5230\u5a92\u4f53\u6570\u636e\uff0c\u53ef\u80fd\u662furl\u9519\u8bef\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777226:
                    status = "[SydaVik]\u5feb\u7167: " + param1 + " \u8def\u5f84\uff1a" + param3;
                    Log.i(TAG_PLAYER_EVENT, status);

                    // param1 is compared with 0 to choose between two messages, and param3 is
                    // logged with it.
                    if (param1 == 0) {
                        status = "[SydaVik]\u622a\u53d6\u5feb\u7167\u6210\u529f\u3002.";
                    } else {
                        status = "[SydaVik]\u622a\u53d6\u5feb\u7167\u5931\u8d25\u3002.";
                    }
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777249:
                    status = "[SydaVik-record]\u5f00\u59cb\u4e00\u4e2a\u65b0\u7684\u5f55\u50cf\u6587\u4ef6 : " + param3;
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777250:
                    status = "[SydaVik-record]\u5df2\u751f\u6210\u4e00\u4e2a\u5f55\u50cf\u6587\u4ef6 : " + param3;

                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                case 16777227:
                    Log.e(TAG_PLAYER_EVENT, "RTSP error code received, please make sure username/password is correct, error code:" + param1);
                    break;
                // param1 is in bytes per second. For 125000 the log shows 1000kbps (8*125000/1000)
                // and 122KB/s (125000/1024 with integer division).
                case 16777361:
                    // param1 单位为bytes/s
                    Log.i(TAG_PLAYER_EVENT, "[SydaVik]download_speed:" + param1 + "Byte/s, "
                            + 8 * param1 / 1000 + "kbps, " + param1 / 1024 + "KB/s");
                    break;
                case 16777225:
                    status = "[SydaVik]\u5207\u6362\u64ad\u653eURL\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, status);
                    break;
                default:
                    break;
            }

            // The buffering ids are handled by a second switch. Its ids do not overlap the first
            // switch, so each id is logged by at most one case.
            switch (id) {
                case 16777345:
                    Log.i(TAG_PLAYER_EVENT, "[SydaVik]Start_Buffering");
                    break;
                case 16777346:
                    // Uses TAG rather than TAG_PLAYER_EVENT, so buffering percentages appear under
                    // the service tag.
                    Log.i(TAG, "[SydaVik]Buffering:" + param1 + "%");
                    break;
                case 16777347:
                    Log.i(TAG_PLAYER_EVENT, "[SydaVik]Stop_Buffering");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bound to one player. The get methods return reusable direct buffers to the native caller,
     * and onAudioDataCallback passes those same buffers to the player's living publishers. A
     * buffer is reused while it is large enough and reallocated otherwise.
     */
    private class PlayerAudioDataCallback implements NTAudioDataCallback {
        private SydaVik sydaVik;
        private int audioBufferSize = 0;
        private int paramInfoSize = 0;
        private ByteBuffer audioBuffer = null;
        private ByteBuffer parameterInfo = null;

        PlayerAudioDataCallback(SydaVik sydaVik) {
            this.sydaVik = sydaVik;
        }

        @Override
        public ByteBuffer getAudioByteBuffer(int audioSize) {
            // Sizes below 1 return null and keep the current buffer.
            if (audioSize < 1) {
                return null;
            }

            // audioBufferSize holds the capacity, not the last request, so any smaller request
            // reuses the buffer.
            if (audioSize <= audioBufferSize) {
                if (audioBuffer != null) {
                    return audioBuffer;
                }
            }

            // Adds 512 bytes of headroom and rounds up to a multiple of 16: a request of 1000
            // gives 1512, then (1512+15)&~15 = 1520.
            audioBufferSize = audioSize + 512;

            audioBufferSize = (audioBufferSize + 15) & ~15;

            audioBuffer = ByteBuffer.allocateDirect(audioBufferSize);

            return audioBuffer;
        }

        @Override
        public ByteBuffer getAudioParameterInfo(int info_size) {
            if (info_size < 1) {
                return null;
            }

            if (info_size <= paramInfoSize) {
                if (parameterInfo != null) {
                    return parameterInfo;
                }
            }

            // Adds 32 bytes and rounds up to 16: an info_size of 10 gives 42, then 48.
            paramInfoSize = info_size + 32;

            paramInfoSize = (paramInfoSize + 15) & ~15;

            parameterInfo = ByteBuffer.allocateDirect(paramInfoSize);

            return parameterInfo;
        }

        @Override
        public void onAudioDataCallback(int media_type, int codec_id, int data_len, int is_key_frame,
                                        long timestamp, int sample_rate, int channels, int info_len, long reserve) {
            // No frame is posted before a buffer has been handed out.
            if (audioBuffer == null) {
                return;
            }

            ((Buffer) audioBuffer).rewind();

            // After the rewind above, only frames with media_type 0 are forwarded. Each living
            // publisher receives the same buffer along with parameterInfo and info_len.
            if (media_type == 0) {
                if (sydaVik != null && sydaVik.isInit()) {
                    for (SydaVik.SmartPublisher smartPublisher : sydaVik.publisherMap.values()) {
                        if (smartPublisher.living) {
                            smartPublisher.publisher.SmartPublisherPostAudioEncodedData(smartPublisher.handle, codec_id, audioBuffer, data_len, is_key_frame, timestamp, parameterInfo, info_len);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same scheme as the audio callback for video. One reusable direct buffer per player feeds
     * every living publisher.
     */
    private class PlayerVideoDataCallback implements NTVideoDataCallback {
        private SydaVik sydaVik;
        private int videoBufferSize = 0;
        private ByteBuffer videoBuffer = null;

        PlayerVideoDataCallback(SydaVik sydaVik) {
            this.sydaVik = sydaVik;
        }

        @Override
        public ByteBuffer getVideoByteBuffer(int videoSize) {
            if (videoSize < 1) {
                return null;
            }

            if (videoSize <= videoBufferSize) {
                if (videoBuffer != null) {
                    return videoBuffer;
                }
            }

            // Adds 1024 bytes of headroom and rounds up to 16: a request of 5000 gives 6024, then
            // 6032.
            videoBufferSize = videoSize + 1024;

            videoBufferSize = (videoBufferSize + 15) & ~15;

            videoBuffer = ByteBuffer.allocateDirect(videoBufferSize);

            return videoBuffer;
        }

        @Override
        public void onVideoDataCallback(int media_type, int codec_id, int data_len, int frame_type,
                                        long timestamp, int reserve1, int reserve2, long pts) {
            if (videoBuffer == null) {
                return;
            }

            ((Buffer) videoBuffer).rewind();

            // Frames are forwarded only when media_type is 0, with frame_type, timestamp and pts
            // passed through unchanged.
            if (media_type == 0) {
                if (sydaVik != null && sydaVik.isInit()) {
                    for (SydaVik.SmartPublisher smartPublisher : sydaVik.publisherMap.values()) {
                        if (smartPublisher.living) {
                            smartPublisher.publisher.SmartPublisherPostVideoEncodedData(smartPublisher.handle, codec_id, videoBuffer, data_len, frame_type, timestamp, pts);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards each publisher event to the remote callback with both URLs, then picks a status
     * text for known ids. The status is logged once at the end, so an unknown id logs an empty
     * status.
     */
    private class PublisherEvent implements NTSmartEventCallbackV2 {
        private SydaVik sydaVik;
        private SydaVik.SmartPublisher smartPublisher;

        PublisherEvent(SydaVik sydaVik, SydaVik.SmartPublisher smartPublisher) {
            this.sydaVik = sydaVik;
            this.smartPublisher = smartPublisher;
        }

        @Override
        public void onNTSmartEventCallbackV2(
                long handle, int id, long param1, long param2, String param3, String param4, Object param5) {
            if (callback != null) {
                try {
                    callback.onPublisherEvent(sydaVik == null ? "playUrl is Null" : sydaVik.playUrl,
                            smartPublisher == null ? "relayStreamUrl is Null" : smartPublisher.relayStreamUrl,
                            handle, id, param1, param2, param3, param4);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            String status = "";

            switch (id) {
                case 33554433:
                    status = "[SmartPublisher]\u5f00\u59cb\u3002\u3002";
                    break;
                case 33554434:
                    status = "[SmartPublisher]\u8fde\u63a5\u4e2d\u3002\u3002";
                    break;
                case 33554435:
                    status = "[SmartPublisher]\u8fde\u63a5\u5931\u8d25\u3002\u3002";
                    break;
                case 33554436:
                    status = "[SmartPublisher]\u8fde\u63a5\u6210\u529f\u3002\u3002";
                    break;
                case 33554437:
                    status = "[SmartPublisher]\u8fde\u63a5\u65ad\u5f00\u3002\u3002";
                    break;
                case 33554438:
                    status = "[SmartPublisher]\u5173\u95ed\u3002\u3002";
                    break;
                case 33554439:
                    status = "[SmartPublisher]\u5f00\u59cb\u4e00\u4e2a\u65b0\u7684\u5f55\u50cf\u6587\u4ef6\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, "[SmartPublisher]\u5f00\u59cb\u4e00\u4e2a\u65b0\u7684\u5f55\u50cf\u6587\u4ef6 : " + param3);
                    break;
                case 33554440:
                    status = "[SmartPublisher]\u5df2\u751f\u6210\u4e00\u4e2a\u5f55\u50cf\u6587\u4ef6\u3002\u3002";
                    Log.i(TAG_PLAYER_EVENT, "[SmartPublisher]\u5df2\u751f\u6210\u4e00\u4e2a\u5f55\u50cf\u6587\u4ef6 : " + param3);
                    break;
                case 33554441:
                    status = "[SmartPublisher]\u6536\u5230\u53d1\u9001\u65f6\u5ef6..";
                    Log.i(TAG_PLAYER_EVENT, "[SmartPublisher]\u53d1\u9001\u65f6\u5ef6: " + param1 + " \u5e27\u6570:" + param2);
                    break;
                case 33554442:
                    // param1 is compared with 0 to choose between two messages, and param1 and
                    // param3 are logged after it.
                    if (param1 == 0) {
                        status = "[SmartPublisher]\u622a\u53d6\u5feb\u7167\u6210\u529f\u3002.";
                    } else {
                        status = "[SmartPublisher]\u622a\u53d6\u5feb\u7167\u5931\u8d25\u3002.";
                    }
                    Log.i(TAG_PLAYER_EVENT, "[SmartPublisher]\u5feb\u7167: " + param1 + " \u8def\u5f84\uff1a" + param3);
                    break;
                default:
                    break;
            }

            Log.i(TAG_PLAYER_EVENT, "\u5f53\u524d\u56de\u8c03\u72b6\u6001\uff1a" + status);
        }
    }

    // Audio record mode params
    private NTAudioRecordV2 audioRecord_ = null;
    /**
     * The recorder and its callback are shared by all players. CheckInitAudioRecorder creates them
     * and stopAudioRecord sets both back to null.
     */
    private NTAudioRecordV2Callback audioRecordCallback_ = null;

    /**
     * Sends each PCM frame to every living, initialized publisher of every player, so in PCM mode
     * all relays carry the same audio.
     */
    class NTAudioRecordV2CallbackImpl implements NTAudioRecordV2Callback {
        @Override
        public void onNTAudioRecordV2Frame(ByteBuffer pcm_data, int sampleRate, int channelNum, int bytesPerSample, int length) {
            for (SydaVik sydaVik : sydaVikMap.values()) {
                if (sydaVik != null && sydaVik.isInit()) {
                    for (SydaVik.SmartPublisher smartPublisher : sydaVik.publisherMap.values()) {
                        if (smartPublisher.living && smartPublisher.isInit()) {
                            smartPublisher.publisher.SmartPublisherOnPCMData(smartPublisher.handle, pcm_data, sampleRate, channelNum, bytesPerSample, length);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses an existing recorder, registers a callback only if none is registered and calls
     * Start on every call.
     */
    public void CheckInitAudioRecorder(Context context) {
        // Created once with the given context; setAudioOpt passes the service itself.
        if (audioRecord_ == null) {
            audioRecord_ = new NTAudioRecordV2(context);
        }

        if (audioRecord_ != null) {
            Log.i(TAG, "CheckInitAudioRecorder call audioRecord_.start()+++...");
            if (audioRecordCallback_ == null) {
                audioRecordCallback_ = new NTAudioRecordV2CallbackImpl();
                audioRecord_.AddCallback(audioRecordCallback_);
            }

            audioRecord_.Start();
            Log.i(TAG, "CheckInitAudioRecorder call audioRecord_.start()---...");
        }
    }

    /**
     * Stops the recorder, detaches the callback and drops both references, so the next
     * CheckInitAudioRecorder builds a new recorder and callback. Does nothing when no recorder
     * exists.
     */
    private void stopAudioRecord() {
        // Stop and release audio record object...
        if (audioRecord_ != null) {
            Log.i(TAG, "stopPush, call audioRecord_.StopRecording..");
            audioRecord_.Stop();

            if (audioRecordCallback_ != null) {
                audioRecord_.RemoveCallback(audioRecordCallback_);
                audioRecordCallback_ = null;
            }

            audioRecord_ = null;
        }
    }

}
