/*
 * Single-method callback, so a lambda can implement it, as the tests do.
 */
package com.ralvidor.cpbase;

/**
 * Called by the native side when the device's service behind a wrapper is lost.
 */
public interface ServiceLostListener {
    void onServiceLost();
}
