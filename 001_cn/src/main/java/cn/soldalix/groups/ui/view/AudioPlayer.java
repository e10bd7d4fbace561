/*
 * Plays short audio clips with MediaPlayer, and downloads a clip first when only its hash is
 * known. play() finds a playable path from the given path or from a cached "amr" file. If neither
 * exists, it starts a download through FileTransferManager and returns at once. The transfer
 * response is posted through the Handler to handleMessage, which reports success with the local
 * file path, or failure, to the PlaybackListener. While a clip plays, the proximity sensor
 * switches the audio mode between speaker and earpiece, and release() stops the sensor and frees
 * the player so that a later play() builds a new one.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.soldalix.groups.logic.AppFiles;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Response.ResponseListener, Handler.Callback, SensorEventListener {

    /**
     * onPlaybackCompleted and onPlayError receive the path being played or opened;
     * onRequestSuccess receives the download's server key, the request key and the local file
     * path.
     */
    public interface PlaybackListener {
        // 播放完成后触发
        void onPlaybackCompleted(AudioPlayer player, String end);

        // 播放出错触发
        void onPlayError(AudioPlayer player, String error);

        // 发送播放请求成功
        void onRequestSuccess(AudioPlayer player, String requestPath, String requestKey, String uri);

        // 发送播放请求失败
        void onRequestFailure(AudioPlayer player, String requestPath, String request);
    }

    /**
     * A download request that also carries the request key, so handleMessage can drop the matching
     * entry from pendingRequests and report that key to the listener.
     */
    private class AudioRequest extends FileTransferManager.TransferRequest {
        private String requestKey;

        public void setFileHash(String fileHash) {
            this.requestKey = fileHash;
        }

        public String getRequestKey() {
            return requestKey;
        }
    }

    private Context context;
    private MediaPlayer mediaPlayer;    // 播放引擎
    private PlaybackListener listener;
    private Handler handler = new Handler(this);
    private FileTransferManager transport;
    private boolean released;
    /**
     * Content URI attached to every download request.
     */
    private Uri audioUri = BoxContract.Attachment.IATTACHMENT_URI;
    // 发送请求的保存队列
    private ArrayList<String> pendingRequests;
    // 保存请求成功后返回的结果
    private HashMap<String, String> errorMessages;
    // 保存当前播放的路径
    private String currentPath;

    // 用于切换扬声器模式
    private AudioManager audioManager;

    // 距离感应传感器
    private SensorManager sensorManager;
    private Sensor proximitySensor;

    /**
     * The application context is kept for the transfer manager, while system services are fetched
     * from the context passed in.
     */
    public AudioPlayer(Context context, PlaybackListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        initServices(context);
    }

    /**
     * play() passes the hash as path and the request key as fileHash. The server URL and the local
     * "amr" file name are both built from the hash, and the request key is the value queued in
     * pendingRequests. The download is resumable and is tagged with the token as server id and
     * with the current user id.
     */
    private void sendAudioRequest(String path, String fileHash, String venusToken) {
        if (transport == null) {
            transport = FileTransferManager.getInstance(context);
        }
        AudioRequest request = new AudioRequest();
        request.setKey(ServerUris.getFileUrl(path));
        request.setLocalPath(AppFiles.resolveAppFile(FileTransferManager.buildFileName(path, "amr")).getPath());
        request.setResumable(true);
        request.setUri(audioUri);
        request.setServerId(venusToken);
        request.setUserId(UserInfo.getInstance().getUserId());
        request.setFileHash(fileHash);
        transport.downloadWithDefaults(request, null, null, new WeakRefResponseListener(this));

        if (pendingRequests == null) {
            pendingRequests = new ArrayList<String>();
        }
        pendingRequests.add(fileHash);
    }

    //注册距离感应传感器
    public void registerSensor(){
        if (sensorManager != null) {
            //参考sensor 变化频率
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Runs from the constructor; getDefaultSensor returns null when the device has no proximity
     * sensor.
     */
    public void initServices(Context context) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        //初始化距离传感器
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    // 播放
    public synchronized boolean play(String path, String fileHash, String requestKey, String token) {
        // Reset puts an existing player back in the idle state that setDataSource requires, and it
        // also stops any clip still playing, even when this call only queues a download.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        // With no path but a hash, a previously downloaded file named from the hash is used if it
        // exists and can be read.
        if (StringUtils.isEmpty(path) && !StringUtils.isEmpty(fileHash)) {
            File file = AppFiles.resolveAppFile(FileTransferManager.buildFileName(fileHash, "amr"));
            if (file.exists() && file.canRead()) {
                path = file.getPath();
            }
        }
        // Still no path: a hash means the clip must be fetched, and true signals that playback is
        // pending rather than failed; with no hash there is nothing to play, so the result is
        // false.
        if (StringUtils.isEmpty(path)) {
            if (!StringUtils.isEmpty(fileHash)) {
                // A key already in pendingRequests means a download is in flight, so no second
                // request is sent.
                if (pendingRequests != null && pendingRequests.contains(requestKey)) {
                    return true;
                }
                sendAudioRequest(fileHash, requestKey, token);
                return true;
            } else {
                return false;
            }
        }

        // Created lazily, and again after release() has nulled it; the listeners are attached
        // once, at creation.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        // prepare() is synchronous, so the file is fully opened before start(). A failure in any
        // of these steps reports onPlayError with the path and returns false.
        try {
            AppLogger.logInfo("BROADCAST_EVENT", "setDataSource:" + path);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            currentPath = path;
            // Sensor tracking starts only after playback has actually begun.
            registerSensor();
        } catch (Exception e) {
            AppLogger.logError("AudioPlayCtrl", "play error", e);
            listener.onPlayError(this, path);
            return false;
        }

        return true;
    }

    // 停止播放
    public synchronized void release() {
        // The sensor is unregistered first so no further audio mode switches happen.
        unregisterSensor();
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            // Nulled so the next play() creates a fresh player instead of touching the released
            // one.
            mediaPlayer = null;
        }
    }

    //注销距离感应传感器
    public void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        if (released) {
            return false;
        }

        // msg.obj is the Response posted by onResponse. The casts assume it is a StatusResponse
        // whose request data is the AudioRequest built in sendAudioRequest.
        FileTransferManager.StatusResponse sr = (FileTransferManager.StatusResponse) msg.obj;
        AudioRequest req = (AudioRequest) sr.getRequestInfo().getData();
        // Status code 2 counts as success; every other code leads to onRequestFailure.
        boolean success = sr.getStatusCode() == 2;
        String requestKey = req.getRequestKey();
        // The key is removed on success and on failure alike, so after a failed download the next
        // play() can request it again.
        pendingRequests.remove(requestKey);
        if (success) {
            String path = req.getLocalPath();
            if (errorMessages == null) {
                errorMessages = new HashMap<String, String>();
            }
            // Maps the request key to the local path of the finished download.
            errorMessages.put(requestKey, path);
            listener.onRequestSuccess(this, req.getKey(), requestKey, path);
        } else {
            listener.onRequestFailure(this, req.getKey(), requestKey);
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // call back player stopped
        listener.onPlaybackCompleted(this, currentPath);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        listener.onPlayError(this, currentPath);
        return true;
    }

    @Override
    public void onResponse(Response response) {
        if (released) {
            return;
        }
        // Transfer responses are forwarded as messages so that handleMessage runs on the thread
        // whose Looper the Handler was created with.
        handler.obtainMessage(0, response).sendToTarget();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (audioManager == null) {
            return;
        }
        // A reading at or beyond the sensor's maximum range is taken to mean nothing is near the
        // phone.
        if (event.values[0] >= proximitySensor.getMaximumRange()) {
            //扬声器打开
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            //扬声器关闭,使用听筒播放
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
