/*
 * Base for the native wrappers: holds the native handles, frees them through release, and loads
 * the cpbase-jni library when the class initialises.
 */
package com.ralvidor.cpbase;

public abstract class JavaBase {
    private static final String TAG = "JavaBase";

    protected long mProxyId = 0;
    protected long mJNIObjId = 0;

    public synchronized void release(){
        if (mProxyId != 0){
            // Both ids are copied and zeroed before the native delete, so a second call, such as
            // finalize after an explicit release, skips the delete.
            long tmpProxyId = mProxyId;
            long tmpObjId = mJNIObjId;
            mProxyId = 0;
            mJNIObjId = 0;
            native_delete(tmpProxyId, tmpObjId);
        }
    }

    public long getProxyId() {
        return mProxyId;
    }

    public void setDebug(boolean debug) {
        this.native_debug(mProxyId, debug);
    }

    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    static {
        System.loadLibrary("cpbase-jni");
    }

    private native void native_delete(long proxyId, long jniObjId);

    private native void native_debug(long objId, boolean debug);
}
