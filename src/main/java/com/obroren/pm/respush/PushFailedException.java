package com.obroren.pm.respush;

/**
 * The switch refused an uploaded resource.
 */
public class PushFailedException extends Exception {
    public PushFailedException(String msg) {
        super(msg);
    }
}
