/*
 * Process-wide singleton that forwards integer reads and writes, each keyed by a path string, to
 * native code using the handle mProxyId inherited from JavaBase.
 */
package com.ralvidor.cpbase;

public class Gpio extends JavaBase {

    private static Gpio _instance = null;

    public static Gpio getInstance(){
        if (_instance == null)
            _instance = new Gpio();
        return  _instance;
    }

    /**
     * The static native release runs before the singleton is released and cleared, so the next
     * getInstance builds a fresh object.
     */
    public static void releaseInstance(){
        native_gpio_releaseInstance();
        if (_instance != null){
            _instance.release();
            _instance = null;
        }
    }

    private Gpio() {
        native_gpio_init();
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    private native void native_gpio_init();

    private static native void native_gpio_releaseInstance();

    private native void native_gpio_set(long proxyId, String path, int value);

    private native int native_gpio_get(long proxyId, String path);

    public void set(String path, int value){
        native_gpio_set(mProxyId, path, value);
    }

    public int get(String path){
        return native_gpio_get(mProxyId, path);
    }
}
