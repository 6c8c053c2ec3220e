/*
 * Singleton that reports the chip type, OS type, device type, device name and CPU id, each read by
 * a native call with the handle mProxyId. The integer constants name the codes: each group starts
 * at 0 and counts up by one, and -1 is reserved for unknown. getInstance and releaseInstance are
 * synchronized on the class, so creating and tearing down the shared instance do not interleave.
 */
package com.ralvidor.cpbase;

public class RalviDorInfo extends JavaBase {

    private static final int osTypeHead = -1;
    /**
     * The head of -1 makes the first code (0 + -1) + 1 = 0, so ANDROID_OS is 0, LINUX_OS 1 and
     * HARMONY_OS 2.
     */
    public static final int ANDROID_OS = (0 + osTypeHead) + 1;
    public static final int LINUX_OS = ANDROID_OS + 1;
    public static final int HARMONY_OS = LINUX_OS + 1;
    /**
     * Unknown shares the value -1 with the private head, but the +1 chain starts at 0 and never
     * reaches it.
     */
    public static final int UNKOWN_OS = -1;

    private static final int chipTypeHead = -1;
    /**
     * Same chain: T3_CHIP 0, SC60_CHIP 1, RK3568_CHIP 2.
     */
    public static final int T3_CHIP = (0 + chipTypeHead) + 1;
    public static final int SC60_CHIP = T3_CHIP + 1;
    public static final int RK3568_CHIP = SC60_CHIP + 1;
    public static final int UNKOWN_CHIP = -1;

    private static final int devTypeHead = -1;
    public static final int TANK2 = (0 + devTypeHead) + 1;//0
    public static final int APOLLO2 = TANK2 + 1;          //1
    public static final int SPRING2_PRO = APOLLO2 + 1;    //2
    public static final int SPRING2_PRO_LW = SPRING2_PRO + 1; //3
    public static final int SPRING = SPRING2_PRO_LW + 1;       //4
    public static final int T3 = SPRING + 1;                   //5
    public static final int APOLLO2_7 = T3 + 1;                //6
    public static final int APOLLO2_12 = APOLLO2_7 + 1;        //7
    public static final int SPRING2_PLUS = APOLLO2_12 + 1;     //8
    public static final int APOLLO2_12_PRO = SPRING2_PLUS + 1; //9
    public static final int APOLLO_10PRO = APOLLO2_12_PRO + 1; //10
    public static final int APOLLO_8PRO = APOLLO_10PRO + 1;    //11
    public static final int APOLLO_X = APOLLO_8PRO + 1;        //12
    /**
     * Inserting a code in the middle of the chain shifts every later value by one, so new codes go
     * after TANK1.
     */
    public static final int TANK1 = APOLLO_X + 1;              //13
    public static final int UNKOWN_DEV = -1;

    private static RalviDorInfo _instance = null;

    public static synchronized RalviDorInfo getInstance(){
        if (_instance == null)
            _instance = new RalviDorInfo();
        return  _instance;
    }

    /**
     * The static native release runs before the instance's own release, then the field is cleared
     * so getInstance builds a new object.
     */
    public static synchronized void releaseInstance(){
        native_cpdeviceinfo_releaseInstance();
        if (_instance != null){
            _instance.release();
            _instance = null;
        }
    }

    private RalviDorInfo(){
        native_cpdeviceinfo_init();
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    private native void native_cpdeviceinfo_init();

    private static native void native_cpdeviceinfo_releaseInstance();

    private native int native_getChipType(long proxyId);

    private native int native_getOSType(long proxyId);

    private native int native_getDeviceType(long proxyId);

    private native String navite_getCpuId(long proxyId);

    private native String native_getDeviceName(long proxyId);

    public int getChipType(){
        return native_getChipType(mProxyId);
    }

    public int getOSType(){
        return native_getOSType(mProxyId);
    }

    public int getDeviceType(){
        return native_getDeviceType(mProxyId);
    }

    public String getDeviceName(){
        return native_getDeviceName(mProxyId);
    }

    public String getCpuId(){
        return navite_getCpuId(mProxyId);
    }
}
