/*
 * Holds the switch address, account and locale of one push; callers fill it with the setters
 * before PushClient.doPushProcess reads it.
 */
package com.obroren.pm.respush;

/**
 * Data of one push: the switch, the account and the locale of the resources.
 */
public class PushModel implements PushConstants {
    private String switchIP = null;
    /**
     * The port starts at DEFAULT_HTTP_PORT, 80, so a model without setHttpPort targets port 80.
     * Every other field starts null until it is set.
     */
    private int httpPort = DEFAULT_HTTP_PORT;
    private String userName = null;
    private String password = null;
    private String locale = null;

    public String getSwitchIP() {
        return switchIP;
    }

    public void setSwitchIP(String switchIP) {
        this.switchIP = switchIP;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
