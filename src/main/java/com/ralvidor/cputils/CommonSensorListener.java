/*
 * Callback that receives a sensor reading as a float.
 */
package com.ralvidor.cputils;

public interface CommonSensorListener {

    public void onValueChanged(float value);
}
