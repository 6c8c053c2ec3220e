/*
 * Native-backed USB role switch: toHost and toPeripheral request a role, and isHost and
 * isPeripheral query it, each by the handle mProxyId. The two queries are separate native calls,
 * so Java never derives one from the other. A service-lost listener is registered and deleted by a
 * native id, and the class loads cputils-jni on initialisation.
 */
package com.ralvidor.cputils;

import android.util.Log;

import com.ralvidor.cpbase.CPSDKException;
import com.ralvidor.cpbase.JavaBase;
import com.ralvidor.cpbase.ServiceLostListener;

public class UsbSwitch extends JavaBase {
    private static final String TAG = UsbSwitch.class.getSimpleName();

    protected ServiceLostListener mServiceLostListener = null;
    /**
     * Zero until a listener is registered, and zero again after release.
     */
    protected long mServiceLostListenerId = 0;

    public UsbSwitch() throws CPSDKException{
        native_usbswitch_init();
    }

    private native void native_usbswitch_init();

    private native void native_usbswitch_to_host(long objId);

    private native void native_usbswitch_to_peripheral(long objId);

    private native boolean native_usbswitch_is_host(long objId);

    private native boolean native_usbswitch_is_peripheral(long objId);

    private native long native_usbswitch_reg_servicelost_listener(long objId, Object listener);

    private native void native_usbswitch_listener_delete(long serviceListenerId);

    private native void native_usbswitch_set_service_log_level(long objId, int level);

    /**
     * Returns nothing, so whether the switch worked can only be checked afterwards with isHost.
     */
    public void toHost(){
        this.native_usbswitch_to_host(mProxyId);
    }

    /**
     * Same pattern: check with isPeripheral after the call.
     */
    public void toPeripheral(){
        this.native_usbswitch_to_peripheral(mProxyId);
    }

    public boolean isHost(){
        return this.native_usbswitch_is_host(mProxyId);
    }

    public boolean isPeripheral(){
        return this.native_usbswitch_is_peripheral(mProxyId);
    }

    /**
     * The native object is released first. The listener delete uses its own id, which
     * super.release does not clear, so it is zeroed here.
     */
    @Override
    public synchronized void release(){
        super.release();
        native_usbswitch_listener_delete(mServiceLostListenerId);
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
        native_usbswitch_listener_delete(mServiceLostListenerId);
        // The new id overwrites the field, so without the delete above the earlier registration
        // would be lost and never deleted.
        mServiceLostListenerId = native_usbswitch_reg_servicelost_listener(mProxyId, mServiceLostListener);
    }

    /**
     * Sets the backing service's log level only.
     */
    public void setServiceLogLevel(int level) {
        native_usbswitch_set_service_log_level(mProxyId, level);
    }

    static {
        System.loadLibrary("cputils-jni");
    }
}
