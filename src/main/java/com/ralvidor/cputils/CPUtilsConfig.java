/*
 * Static queries into the native library: four report whether a service (sensor, hardware widget,
 * keypad or command) is in use, and one returns the library version string.
 */
package com.ralvidor.cputils;

/**
 * Nothing here loads a library, so another class must already have loaded cputils-jni before any
 * of these methods is called.
 */
public class CPUtilsConfig {
    private native static boolean native_is_use_cpsensor_service();
    private native static boolean native_is_use_hardware_widget_service();
    private native static boolean native_is_use_keypad_service();
    private native static boolean native_is_use_cpcmd_service();
    private native static String native_get_cputils_lib_version();

    public static boolean isSupportSensorSerivce() {
        return native_is_use_cpsensor_service();
    }

    public static boolean isSupportHardwareService() {
        return native_is_use_hardware_widget_service();
    }

    public static boolean isSupportKeyPadService() {
        return native_is_use_keypad_service();
    }

    public static boolean isSupportCPCmdService() {
        return native_is_use_cpcmd_service();
    }

    public static String getLibVersion() {
        return native_get_cputils_lib_version();
    }
}
