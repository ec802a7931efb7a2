package com.obroren.pm.respush;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A modal message with an OK button; it shows itself and returns once OK is pressed.
 */
public class PushMessageDlg {
    public static final int INFORMATION = 0;
    public static final int ERROR = 1;

    public PushMessageDlg(String msg, int type) {
        this(null, msg, type);
    }

    public PushMessageDlg(Component parent, String msg, int type) {
        JOptionPane.showMessageDialog(parent, msg, type == ERROR ? "Error" : "Message",
                type == ERROR ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }
}
