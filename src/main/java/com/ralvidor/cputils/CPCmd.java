/*
 * Runs command strings through native code and reports the results. execute passes the command and
 * a timeout with the handle mProxyId and returns a boolean, and getStatus reads a status code. A
 * ResultListener registered with setOnResult receives output text and a status. The result
 * listener and the service-lost listener are each tracked by a native id that release deletes.
 */
package com.ralvidor.cputils;

import android.util.Log;

import com.ralvidor.cpbase.CPSDKException;
import com.ralvidor.cpbase.JavaBase;
import com.ralvidor.cpbase.ServiceLostListener;

public class CPCmd extends JavaBase {
    private static final String TAG = CPCmd.class.getSimpleName();

    private ResultListener mResultListener;
    /**
     * Native id of the result registration; zero before setOnResult and after release.
     */
    private long mResultListenerId = 0;

    protected ServiceLostListener mServiceLostListener = null;
    protected long mServiceLostListenerId = 0;

    public CPCmd() throws CPSDKException {
        native_cmd_init();
    }

    private native void native_cmd_init();

    private native boolean native_cmd_execute(long objId, String cmd, int timeout);

    private native int native_cmd_getStatus(long objId);

    private native long native_cmd_setOnResult(long objId, Object listener);

    private native void native_cmd_listener_delete(long resultListenerId);

    private native long native_cmd_reg_servicelost_listener(long objId, Object listener);

    private native void native_cmd_set_service_log_level(long objId, int level);

    public boolean execute(String cmd, int timeout) {
        return native_cmd_execute(mProxyId, cmd, timeout);
    }

    public int getStatus() {
        return native_cmd_getStatus(mProxyId);
    }

    /**
     * Unlike the service-lost setter, this has no null check, so a null listener is still stored
     * and passed to native registration after the earlier id is deleted.
     */
    public void setOnResult(ResultListener listener) {
        mResultListener = listener;
        native_cmd_listener_delete(mResultListenerId);
        mResultListenerId = native_cmd_setOnResult(mProxyId, mResultListener);
    }

    @Override
    public synchronized void release() {
        super.release();
        native_cmd_listener_delete(mResultListenerId);
        native_cmd_listener_delete(mServiceLostListenerId);
        // Both ids are zeroed only after their deletes, so each delete receives the id it was
        // registered under.
        mResultListenerId = mServiceLostListenerId = 0;
    }

    public void setOnServiceLostListener(ServiceLostListener listener) {
        if (listener == null) {
            Log.e(TAG, "listener must not be null!!!");
            return;
        }
        mServiceLostListener = listener;
        native_cmd_listener_delete(mServiceLostListenerId);
        mServiceLostListenerId = native_cmd_reg_servicelost_listener(mProxyId, mServiceLostListener);
    }

    public void setServiceLogLevel(int level) {
        native_cmd_set_service_log_level(mProxyId, level);
    }

    public interface ResultListener {
        void onResult(String output, int status);
    }

    static {
        System.loadLibrary("cputils-jni");
    }
}
