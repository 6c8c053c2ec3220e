/*
 * Contract for sensors that can be enabled, given a delay and asked whether they are active.
 */
package com.ralvidor.cputils;

public interface ISensorBase {
    public void setDelay(int delay);

    public void enable(boolean enable);

    public boolean isActivated();
}
