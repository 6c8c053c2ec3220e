/*
 * Native-backed bar of LEDs addressed by index: getNumber gives the count, and each LED's on state
 * and brightness can be set and read. Every call passes the handle mProxyId and, where one is
 * needed, the index unchanged. A service-lost listener can be registered and is deleted by id on
 * release or re-registration. The class loads cputils-jni on initialisation.
 */
package com.ralvidor.cputils;

import android.util.Log;

import com.ralvidor.cpbase.CPSDKException;
import com.ralvidor.cpbase.JavaBase;
import com.ralvidor.cpbase.ServiceLostListener;

public class LedBar extends JavaBase{
    private static final String TAG = LedBar.class.getSimpleName();

    protected ServiceLostListener mServiceLostListener = null;
    /**
     * Zero until a service-lost listener is registered, and reset by release.
     */
    protected long mServiceLostListenerId = 0;

    public LedBar() throws CPSDKException{
        native_ledbar_init();
    }

    private native void native_ledbar_init();

    private native int native_ledbar_get_number(long objId);

    private native boolean native_ledbar_get_status(long objId, int index);

    private native void native_ledbar_set_status(long objId, int index, boolean on);

    private native void native_ledbar_set_brightness(long objId, int index, int brightness);

    private native int native_ledbar_get_brightness(long objId, int index);

    private native long native_ledbar_reg_servicelost_listener(long objId, Object listener);

    private native void native_ledbar_listener_delete(long serviceListenerId);

    private native void native_ledbar_set_service_log_level(long objId, int level);

    /**
     * Returns the LED count as native code reports it; Java keeps no bound for index.
     */
    public int getNumber(){
        return this.native_ledbar_get_number(mProxyId);
    }

    /**
     * index is not checked against getNumber here and goes straight to native code.
     */
    public void setStatus(int index, boolean on){
        this.native_ledbar_set_status(mProxyId, index, on);
    }

    public boolean getStatus(int index){
        return this.native_ledbar_get_status(mProxyId, index);
    }

    /**
     * Sets a per-index brightness through a native call separate from setStatus.
     */
    public void setBrightness(int index, int brightness){
        this.native_ledbar_set_brightness(mProxyId, index, brightness);
    }

    public int getBrightness(int index){
        return this.native_ledbar_get_brightness(mProxyId, index);
    }

    /**
     * Logs at error level on every call, including repeats after the proxy is already zeroed.
     * Release then deletes the listener by its own id and zeroes it.
     */
    @Override
    public synchronized void release(){
        Log.e(TAG, "release:");
        super.release();
        native_ledbar_listener_delete(mServiceLostListenerId);
        mServiceLostListenerId = 0;
    }

    /**
     * Null is logged and ignored; a new registration deletes the earlier one first.
     */
    public void setOnServiceLostListener(ServiceLostListener listener) {
        if (listener == null) {
            Log.e(TAG, "listener must not be null!!!");
            return;
        }
        mServiceLostListener = listener;
        native_ledbar_listener_delete(mServiceLostListenerId);
        mServiceLostListenerId = native_ledbar_reg_servicelost_listener(mProxyId, mServiceLostListener);
    }

    /**
     * Sets the log level of the backing service only.
     */
    public void setServiceLogLevel(int level) {
        native_ledbar_set_service_log_level(mProxyId, level);
    }

    static {
        System.loadLibrary("cputils-jni");
    }
}
