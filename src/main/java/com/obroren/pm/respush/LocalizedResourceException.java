package com.obroren.pm.respush;

/**
 * No localized resources were found for a locale.
 */
public class LocalizedResourceException extends Exception {
    public LocalizedResourceException(String msg) {
        super(msg);
    }
}
