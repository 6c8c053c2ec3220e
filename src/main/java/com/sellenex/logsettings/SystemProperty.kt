/*
 * Reads and writes Android system properties by calling the non-public android.os.SystemProperties
 * class through reflection. get returns def on any failure; set only prints the stack trace, so
 * callers get no signal that a write failed.
 */
package com.sellenex.logsettings

class SystemProperty {
    operator fun get(key: String, def: String): String {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            // The target method is static, so invoke ignores its receiver argument.
            return method.invoke(clazz, key, def) as String
        } catch (e: Exception) {
            e.printStackTrace()
            return def
        } catch (e: Throwable) {
            return def
        }
    }

    fun set(key: String, value: String) {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("set", String::class.java, String::class.java)
            method.invoke(clazz, key, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
