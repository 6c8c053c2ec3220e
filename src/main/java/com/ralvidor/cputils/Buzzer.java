/*
 * Native-backed buzzer that is switched on for a given number of milliseconds or switched off,
 * each call passing the handle mProxyId. A service-lost listener can be registered and is deleted
 * by its id on release or re-registration. Loads cputils-jni when the class initialises.
 */
package com.ralvidor.cputils;

import android.util.Log;

import com.ralvidor.cpbase.CPSDKException;
import com.ralvidor.cpbase.JavaBase;
import com.ralvidor.cpbase.ServiceLostListener;

public class Buzzer extends JavaBase{
    private static final String TAG = Buzzer.class.getSimpleName();

    protected ServiceLostListener mServiceLostListener = null;
    /**
     * Native listener id; zero until setOnServiceLostListener runs with a non-null listener, and
     * zero again after release.
     */
    protected long mServiceLostListenerId = 0;

    public Buzzer() throws CPSDKException{
        native_buzzer_init();
    }

    private native void native_buzzer_init();

    private native void native_buzzer_on(long objId, int millis);

    private native void native_buzzer_off(long objId);

    private native long native_buzzer_reg_servicelost_listener(long objId, Object listener);

    private native void native_buzzer_listener_delete(long serviceListenerId);

    private native void native_buzzer_set_service_log_level(long objId, int level);

    /**
     * millis is passed unchanged, with no check here for zero or negative values.
     */
    public void on(int millis){
        this.native_buzzer_on(mProxyId, millis);
    }

    public void off(){
        this.native_buzzer_off(mProxyId);
    }

    /**
     * Same order as the other wrappers: the native object is released first, then the service-lost
     * listener by its own id, which is then zeroed.
     */
    @Override
    public synchronized void release(){
        super.release();
        native_buzzer_listener_delete(mServiceLostListenerId);
        mServiceLostListenerId = 0;
    }

    /**
     * Null is logged and ignored. Re-registering deletes the earlier registration first.
     */
    public void setOnServiceLostListener(ServiceLostListener listener) {
        if (listener == null) {
            Log.e(TAG, "listener must not be null!!!");
            return;
        }
        mServiceLostListener = listener;
        native_buzzer_listener_delete(mServiceLostListenerId);
        mServiceLostListenerId = native_buzzer_reg_servicelost_listener(mProxyId, mServiceLostListener);
    }

    /**
     * Sets the log level of the backing service, which is separate from JavaBase.setDebug.
     */
    public void setServiceLogLevel(int level) {
        native_buzzer_set_service_log_level(mProxyId, level);
    }

    static {
        System.loadLibrary("cputils-jni");
    }
}
