package com.obroren.pm.respush;

import com.obroren.wtcommon.i18n.ResManager;

/**
 * Pushes localized resources to a switch: from WTEZSupport, or as a program that asks for the
 * switch and account in PushUserLoginDlg.
 */
public class PushLocFile {

    public static void pushLocalizedResources(String locale, String host, String port,
                                              String user, String pwd) throws Exception {
        PushModel model = new PushModel();
        model.setLocale(locale);
        model.setSwitchIP(host);
        model.setHttpPort(Integer.parseInt(port));
        model.setUserName(user);
        model.setPassword(pwd);
        new PushClient().doPushProcess(model);
    }

    /**
     * Starts the push dialog for the locale of the first argument, else the locale the program
     * runs in.
     */
    public static void main(String[] args) {
        PushModel model = new PushModel();
        model.setLocale(args.length > 0 ? args[0] : ResManager.getLocale().toString());
        new PushUserLoginDlg(model).showDialog();
    }
}
