/*
 * Shared base for native sensors. Enable, delay and activation queries go to native code with the
 * handle mProxyId. Subclasses delete their listener registrations through the protected
 * native_sensor_listener_delete.
 */
package com.ralvidor.cputils;

import com.ralvidor.cpbase.JavaBase;

public class SensorBase extends JavaBase implements ISensorBase {

    private native void native_sensor_enable(long objId, boolean enable);

    private native boolean native_sensor_is_activated(long objId);

    private native void native_sensor_set_delay(long objId, int delay);

    protected native void native_sensor_listener_delete(long listenerId);


    @Override
    public void setDelay(int delay) {
        native_sensor_set_delay(mProxyId, delay);
    }

    @Override
    public void enable(boolean enable) {
        native_sensor_enable(mProxyId, enable);
    }

    @Override
    public boolean isActivated() {
        return native_sensor_is_activated(mProxyId);
    }

    static {
        // Loading cputils-jni here lets subclasses such as AdcReader call these native methods.
        System.loadLibrary("cputils-jni");
    }
}
