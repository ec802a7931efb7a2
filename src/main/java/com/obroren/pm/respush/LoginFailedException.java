package com.obroren.pm.respush;

/**
 * The switch refused the login.
 */
public class LoginFailedException extends Exception {
    public LoginFailedException(String msg) {
        super(msg);
    }
}
