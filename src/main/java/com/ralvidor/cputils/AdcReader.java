/*
 * Reads one ADC channel through native code and adds channel and mode queries to SensorBase's
 * enable, delay and activation calls. The channel is given at construction, and getChannel and
 * getMode query native state by the handle mProxyId. Two callbacks can be registered, one for
 * value changes and one for service loss. Each is tracked by a native listener id that release
 * deletes.
 */
package com.ralvidor.cputils;

import android.util.Log;

import com.ralvidor.cpbase.CPSDKException;
import com.ralvidor.cpbase.ServiceLostListener;

public class AdcReader extends SensorBase implements IAdcReader {
    private static final String TAG = AdcReader.class.getSimpleName();

    protected ServiceLostListener mServiceLostListener = null;
    protected long mServiceLostListenerId = 0;

    protected CommonSensorListener mValueChangedListener;
    /**
     * Zero until a value-changed listener is registered; it is passed to
     * native_sensor_listener_delete even while still zero.
     */
    protected long mValueChangedListenerId;

    /**
     * The IAdcReader codes ADC_A to ADC_D run from 0 to 3.
     */
    public AdcReader(int channel) throws CPSDKException{
        native_adc_reader_init(channel);
    }

    private native void native_adc_reader_init(int channel);

    private native int native_adc_reader_get_channel(long objId);

    private native int native_adc_reader_get_mode(long objId);

    private native long native_adc_reader_reg_valchange_listener(long objId, Object listener);

    private native long native_adc_reader_reg_servicelost_listener(long objId, Object listener);

    private native void native_adc_reader_set_service_log_level(long objId, int level);

    @Override
    public int getChannel(){
        return native_adc_reader_get_channel(mProxyId);
    }

    @Override
    public int getMode(){
        return native_adc_reader_get_mode(mProxyId);
    }

    /**
     * A null listener is logged and ignored, leaving any earlier registration in place.
     * Registering again deletes the earlier registration first.
     */
    @Override
    public void setValueChangedListener(CommonSensorListener value) {
        if (value == null) {
            Log.e(TAG, "listener must not be null!!!");
            return;
        }
        mValueChangedListener = value;
        native_sensor_listener_delete(mValueChangedListenerId);
        mValueChangedListenerId = native_adc_reader_reg_valchange_listener(mProxyId, mValueChangedListener);
    }

    @Override
    public synchronized void release(){
        // The native object is released before the listener ids are deleted. super.release does
        // not touch these ids, so they are zeroed here together.
        super.release();
        native_sensor_listener_delete(mValueChangedListenerId);
        native_sensor_listener_delete(mServiceLostListenerId);
        mValueChangedListenerId = mServiceLostListenerId = 0;
    }

    /**
     * Same null check and delete-then-register steps as setValueChangedListener, applied to the
     * service-lost id.
     */
    public void setOnServiceLostListener(ServiceLostListener listener) {
        if (listener == null) {
            Log.e(TAG, "listener must not be null!!!");
            return;
        }
        mServiceLostListener = listener;
        native_sensor_listener_delete(mServiceLostListenerId);
        mServiceLostListenerId = native_adc_reader_reg_servicelost_listener(mProxyId, mServiceLostListener);
    }

    public void setServiceLogLevel(int level) {
        native_adc_reader_set_service_log_level(mProxyId, level);
    }
}
