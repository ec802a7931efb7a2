// Stand-in for the common library's com.obroren.wtcommon.debug.Debug, which can't be had here:
// a small working replacement holding only the members this project calls.
package com.obroren.wtcommon.debug;

import java.io.PrintStream;

public class Debug {
    private static PrintStream out = System.err;
    private static boolean debug = false;
    private static boolean secsanDebug = false;

    public static void setPrintStream(PrintStream stream) {
        out = stream;
    }

    public static void resetPrintStream() {
        out.flush();
        out = System.err;
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void setSecsanDebugEnabled(boolean on) {
        secsanDebug = on;
    }

    public static void print(String category, String msg) {
        if (debug && (secsanDebug || !"secsan".equals(category))) {
            out.println("[" + category + "] " + msg);
            out.flush();
        }
    }

    public static void printTrace(Throwable t) {
        if (debug) {
            t.printStackTrace(out);
            out.flush();
        }
    }
}
