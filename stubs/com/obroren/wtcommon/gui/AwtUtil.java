// Stand-in for the common library's com.obroren.wtcommon.gui.AwtUtil, which can't be had here:
// a small working replacement holding only the members this project calls.
package com.obroren.wtcommon.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;

public class AwtUtil {
    /** The Frame that holds the component, or null. */
    public static Frame getParentFrame(Component c) {
        while (c != null && !(c instanceof Frame)) {
            c = c.getParent();
        }
        return (Frame) c;
    }

    public static GridBagConstraints getGBConstraints(int x, int y, double weightx, double weighty,
            int width, int height, Insets insets, boolean fillH, boolean fillV) {
        return getGBConstraints(x, y, weightx, weighty, width, height, insets,
                                GridBagConstraints.CENTER, fillH, fillV);
    }

    public static GridBagConstraints getGBConstraints(int x, int y, double weightx, double weighty,
            int width, int height, Insets insets, int anchor, boolean fillH, boolean fillV) {
        int fill = fillH ? (fillV ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL)
                         : (fillV ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
        return new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill, insets, 0, 0);
    }
}
