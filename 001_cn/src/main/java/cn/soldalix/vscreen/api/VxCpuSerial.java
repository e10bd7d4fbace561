/*
 * Exposes a native CPU serial lookup through a lazily built singleton; the static block loads the
 * native library when the class is first used, before getCPUSerial can run.
 */
package cn.soldalix.vscreen.api;

import android.support.annotation.Keep;

@Keep
public final class VxCpuSerial {

    static {
        System.loadLibrary("serial-vx-lib");
    }

    @Keep
    public  native String getCPUSerial();

    private static VxCpuSerial sInstance;
    public static VxCpuSerial getInstance(){
        if(sInstance == null){
            synchronized (VxCpuSerial.class){
                if(sInstance == null){
                    sInstance = new VxCpuSerial();
                }
            }
        }
        return sInstance;
    }

}
