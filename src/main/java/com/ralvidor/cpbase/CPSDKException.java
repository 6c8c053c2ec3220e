/*
 * Checked exception that only passes its message to Exception, so callers must catch or declare
 * it.
 */
package com.ralvidor.cpbase;

/**
 * Thrown by the wrappers' constructors when the native side can't create the device object.
 */
public class CPSDKException extends Exception {
    public CPSDKException(String message) {
        super(message);
    }
}
