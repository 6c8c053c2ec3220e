/*
 * Native-backed control of a brightness level, set and read as an int through the handle mProxyId.
 * An optional service-lost listener is registered natively and tracked by id, so release and
 * re-registration can delete it. The class loads the cputils-jni library on initialisation, in
 * addition to the library JavaBase loads.
 */
package com.ralvidor.cputils;

import android.util.Log;

import com.ralvidor.cpbase.CPSDKException;
import com.ralvidor.cpbase.JavaBase;
import com.ralvidor.cpbase.ServiceLostListener;

public class Brightness extends JavaBase {
    private static final String TAG = Brightness.class.getSimpleName();

    protected ServiceLostListener mServiceLostListener = null;
    /**
     * Zero means no registration. It is set from the native registration call and reset by
     * release.
     */
    protected long mServiceLostListenerId = 0;

    public Brightness() throws CPSDKException {
        native_brightness_init();
    }

    private native void native_brightness_init();

    private native void native_brightness_set_level(long objId, int level);

    private native int native_brightness_get_level(long objId);

    private native long native_brightness_reg_servicelost_listener(long objId, Object listener);

    private native void native_brightness_listener_delete(long serviceListenerId);

    private native void native_brightness_set_service_log_level(long objId, int level);

    /**
     * Passes level unchanged; Java makes no range check.
     */
    public void setLevel(int level) {
        native_brightness_set_level(mProxyId, level);
    }

    public int getLevel() {
        return native_brightness_get_level(mProxyId);
    }

    /**
     * Releases the native object first. The listener id is independent of mProxyId, so its delete
     * still runs afterwards, and is then zeroed.
     */
    @Override
    public synchronized void release() {
        super.release();
        native_brightness_listener_delete(mServiceLostListenerId);
        mServiceLostListenerId = 0;
    }

    /**
     * A null listener is logged and ignored. A new one replaces the earlier registration, which is
     * deleted first.
     */
    public void setOnServiceLostListener(ServiceLostListener listener) {
        if (listener == null) {
            Log.e(TAG, "listener must not be null!!!");
            return;
        }
        mServiceLostListener = listener;
        native_brightness_listener_delete(mServiceLostListenerId);
        // The listener object itself is handed to native code, and mServiceLostListener also keeps
        // a Java reference to it.
        mServiceLostListenerId = native_brightness_reg_servicelost_listener(mProxyId, mServiceLostListener);
    }

    /**
     * Passes level straight to native code; this is the service's log level, not the brightness.
     */
    public void setServiceLogLevel(int level) {
        native_brightness_set_service_log_level(mProxyId, level);
    }

    static {
        System.loadLibrary("cputils-jni");
    }
}
