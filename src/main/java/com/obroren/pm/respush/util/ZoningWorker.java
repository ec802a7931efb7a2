package com.obroren.pm.respush.util;

import com.obroren.wtcommon.secsan.SecureSANManager;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Default zone of the switch bound in SecureSANManager, read and committed over its zoning page
 * under that manager's session.
 */
public class ZoningWorker {
    private static final String ZONING_PAGE = "zoning.html";
    private static final String ALL_ACCESS = "allaccess";
    private static final String NO_ACCESS = "noaccess";

    private static ZoningWorker instance = null;

    public static synchronized ZoningWorker getInstance() {
        if (instance == null) {
            instance = new ZoningWorker();
        }
        return instance;
    }

    /** The ports where HBA initiators are logged in. */
    public int[] getInitiatorPorts() throws IOException {
        String list = readZoning().get("initiatorPorts");
        if (list == null || list.trim().length() == 0) {
            return new int[0];
        }
        String[] items = list.split(",");
        int[] ports = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            ports[i] = Integer.parseInt(items[i].trim());
        }
        return ports;
    }

    /** No zone config is in effect and the default zone is all access (true) or no access (false). */
    public boolean isCurrentZoneDefault(boolean allAccess) throws IOException {
        Map<String, String> zoning = readZoning();
        String cfg = zoning.get("effectiveConfig");
        return (cfg == null || cfg.trim().length() == 0)
               && (allAccess ? ALL_ACCESS : NO_ACCESS).equals(zoning.get("defaultZoneAccess"));
    }

    /** Commits the default zone access on the switch; 0 on success. */
    public int commitDefaultZone(boolean allAccess) throws IOException {
        Map retm = HttpTransport.doPostHtml(switchURL(), ZONING_PAGE, "zoning",
                                            "--BEGIN ZONING\ndefaultZoneAccess="
                                            + (allAccess ? ALL_ACCESS : NO_ACCESS) + "\n--END ZONING\n");
        return HttpTransport.hasError(retm) ? -1 : 0;
    }

    private Map<String, String> readZoning() throws IOException {
        Map retm = HttpTransport.doGetHtml(switchURL(), ZONING_PAGE);
        if (HttpTransport.hasError(retm) || retm.get("ZONING") == null) {
            throw new IOException("Cannot read the zoning of the switch");
        }
        return (Map<String, String>) retm.get("ZONING");
    }

    private URL switchURL() throws IOException {
        SecureSANManager ssmgr = SecureSANManager.getInstance();
        if (ssmgr == null) {
            throw new IOException("No switch is bound");
        }
        return new URL(ssmgr.getPeerName());
    }
}
