/*
 * Opens one serial device at 115200 baud, writes text commands to it and turns received lines into
 * JSON for a listener. open must run before sendData or close, because both use the streams it
 * sets. open also starts a ReadThread that splits bytes at CR or LF and keeps JSON objects with a
 * non-empty "id". The thread hands each read's batch to the listener as an array string. close
 * sets closed, which ends that thread's loop.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.soldalix.vscreen.api.SystemBroadcasts;

/**
 * 串口监听服务
 *
 */
public class SerialPortHelper {
    /**
     * volatile lets getInstance's double-checked creation publish a fully constructed helper.
     */
    private static volatile SerialPortHelper instance;

    private String devicePath;
    private int baudRate;

    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    public DataListener listener = null;
    /**
     * ReadThread checks this on every pass; open clears it and close sets it.
     */
    public boolean closed;

    private SerialPortHelper() {
        devicePath = SystemBroadcasts.isVx3288kDevice() ? "/dev/ttyS4" : "/dev/ttyS3";
        baudRate = 115200;
    }

    public static SerialPortHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SerialPortHelper.class) {
                if (instance == null) {
                    instance = new SerialPortHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 关闭串口
     */
    public void close() {
        // If closing either stream throws, closed stays false and the port stays open, so the
        // reader keeps looping. Calling close before open throws NullPointerException, because
        // only IOException is caught.
        try {
            inputStream.close();
            outputStream.close();
            closed = true;
            serialPort.close();
        } catch (IOException e) {
            Log.e("SerialPortUtils", "closeSerialPort: 关闭串口异常：" + e.toString());
            return;
        }
        Log.d("SerialPortUtils", "closeSerialPort: 关闭串口成功");
    }


    public void setListener(DataListener l) {
        listener = l;
    }

    public interface DataListener {
        void onDataReceived(String json);
    }

    /**
     * 发送串口数据
     *
     * @param dataStr 要发送的字符串
     */
    public synchronized void sendData(String dataStr) {
        Log.d("SerialPortUtils", devicePath + " 发送数据 data:" + dataStr);
        try {
            byte[] bytes = dataStr.getBytes("GBK");
            outputStream.write(bytes);
            outputStream.flush();
            Thread.sleep(120);
            Log.d("SerialPortUtils", "sendSerialPort: 串口数据发送成功");
        } catch (IOException e) {
            Log.e("SerialPortUtils", "sendSerialPort: 串口数据发送失败：" + e.toString());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开串口
     *
     * @return serialPort串口对象
     */
    public SerialPort open() {
        try {
            serialPort = new SerialPort(new File(devicePath), baudRate, 0);
            closed = false;
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            // Each successful open starts a new reader thread; closed is cleared first so the
            // thread's loop runs.
            new ReadThread().start();
        } catch (Exception e) {
            Log.e("SerialPortUtils", "openSerialPort: 打开串口异常：" + e.toString());
            // On failure this is null if the constructor threw, or the already created port if a
            // later step failed.
            return serialPort;
        }
        Log.d("SerialPortUtils", "openSerialPort: 打开串口" + devicePath);
        return serialPort;
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            byte[] buffer = new byte[4096];
            // sb lives outside the loop, so a line split across two reads is joined; the array is
            // rebuilt for each read.
            StringBuffer sb = new StringBuffer();
            while (!closed) {
                if (serialPort != null) {
                    inputStream = serialPort.getInputStream();
                }
                if (inputStream != null) {
                    try {
                        int size = inputStream.read(buffer);
                        if (size > 0) {
                            JSONArray array = new JSONArray();
                            for (int i = 0; i < size && i < buffer.length; i++) {
                                // For a read of {"id":"a1"}\n{"x":1}\n{"id": the listener gets
                                // [{"id":"a1"}]. The second line lacks "id", and the unfinished
                                // third stays in sb for the next read; a CR LF pair yields an
                                // empty line, which is skipped.
                                if (buffer[i] == '\r' || buffer[i] == '\n') {
                                    String data = sb.toString();
                                    // contains("id") is only a substring filter; the line must
                                    // still parse as a JSON object with a non-empty id value to be
                                    // kept.
                                    if (StringUtils.isNotEmpty(data) && data.contains("id")) {
                                        com.lazy.library.logging.e.a("SerialPortUtils", devicePath + " 接收到了智能电数据：" + data);
                                        try {
                                            JSONObject jo = new JSONObject(data);
                                            String id = jo.optString("id");
                                            if (StringUtils.isNotEmpty(id)) {
                                                array.put(jo);
                                            }
                                        } catch (JSONException e1) {
                                            com.lazy.library.logging.e.a("SerialPortUtils", " 智能电数据不合法");
                                        }
                                    }
                                    sb = new StringBuffer();
                                } else {
                                    sb.append((char) buffer[i]);
                                }
                            }
                            // The listener is called at most once per read, and only when at least
                            // one object was kept.
                            if (array.length() > 0 && listener != null) {
                                listener.onDataReceived(array.toString());
                            }
                        }
                    } catch (IOException e) {
                        Log.e("SerialPortUtils", devicePath + " 读取数据异常：" + e.toString());
                    }
                }
            }
        }
    }
}
