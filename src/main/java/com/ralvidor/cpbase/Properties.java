/*
 * Typed key-value store backed by native code. Each setter and getter forwards the key, and any
 * value or default, with the handle mProxyId to a native overload of matching type. Strings,
 * booleans, 32-bit ints and 64-bit longs each get a setter, a plain getter and a getter with a
 * default. Construction runs native_property_init before any of these calls.
 */
package com.ralvidor.cpbase;

public class Properties extends JavaBase {

    public Properties(){
        native_property_init();
    }

    private native void native_property_init();

    /**
     * The four overloads differ only in value type, and Java picks one by the static type of the
     * argument, so an int literal goes to the int version and not the long one.
     */
    private native void native_setProperty(long proxyId, String key, String value);
    private native void native_setProperty(long proxyId, String key, boolean value);
    private native void native_setProperty(long proxyId, String key, int value);
    private native void native_setProperty(long proxyId, String key, long value);

    /**
     * Each getter comes in a pair. The plain form passes no default, so its result for a missing
     * key comes from native code alone.
     */
    private native String native_getProperty(long proxyId, String key);
    private native String native_getProperty(long proxyId, String key, String defaultValue);

    private native boolean native_getboolProperty(long proxyId, String key);
    private native boolean native_getboolProperty(long proxyId, String key, boolean defaultValue);

    private native int native_getInt32Property(long proxyId, String key);
    private native int native_getInt32Property(long proxyId, String key, int defaultValue);

    private native long native_getInt64Property(long proxyId, String key);
    private native long native_getInt64Property(long proxyId, String key, long defaultValue);

    public void setProperty(String key, String value) {
        this.native_setProperty(mProxyId, key, value);
    }
    public void setProperty(String key, boolean value) {
        this.native_setProperty(mProxyId, key, value);
    }
    /**
     * setProperty(k, 5) resolves here rather than to the long overload; pass 5L to store a 64-bit
     * value.
     */
    public void setProperty(String key, int value) {
        this.native_setProperty(mProxyId, key, value);
    }
    public void setProperty(String key, long value) {
        this.native_setProperty(mProxyId, key, value);
    }

    public String getProperty(String key) {
        return this.native_getProperty(mProxyId, key);
    }
    public String getProperty(String key, String defaultValue) {
        return this.native_getProperty(mProxyId, key, defaultValue);
    }

    public boolean getboolProperty(String key) {
        return this.native_getboolProperty(mProxyId, key);
    }
    public boolean getboolProperty(String key, boolean defaultValue) {
        return this.native_getboolProperty(mProxyId, key, defaultValue);
    }

    public int getInt32Property(String key) {
        return this.native_getInt32Property(mProxyId, key);
    }
    public int getInt32Property(String key, int defaultValue) {
        return this.native_getInt32Property(mProxyId, key, defaultValue);
    }

    public long getInt64Property(String key) {
        return this.native_getInt64Property(mProxyId, key);
    }
    public long getInt64Property(String key, long defaultValue) {
        return this.native_getInt64Property(mProxyId, key, defaultValue);
    }
}
