// Stand-in for the common library's com.obroren.wtcommon.secsan.SecureSANManager, which can't be
// had here: a small working replacement holding only the members this project calls. It logs in
// at the switch's authenticate.html, keeps the session token the switch answers and ends the
// session at logout.html; requests carry the session in the Authorization header.
package com.obroren.wtcommon.secsan;

import com.obroren.wtcommon.debug.Debug;
import com.obroren.wtcommon.net.Request;
import com.obroren.wtcommon.net.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class SecureSANManager {
    private static SecureSANManager instance = null;

    private final String peerName;
    private String token = null;

    private SecureSANManager(String peerName) {
        this.peerName = peerName;
    }

    /** Binds the manager to the switch at the URL; the session of an earlier peer is dropped. */
    public static synchronized void bindPeerName(String url) {
        instance = new SecureSANManager(url.trim());
    }

    /** The manager of the bound switch, or null when none is bound. */
    public static synchronized SecureSANManager getInstance() {
        return instance;
    }

    public String getPeerName() {
        return peerName;
    }

    /** Asks the switch to authenticate {account, password}; on success its token is kept. */
    public void verifyAuthen(String[] credentials) throws IOException {
        token = null;
        Request req = new Request("authenticate.html",
                                  "user=" + encode(credentials[0]) + "&password=" + encode(credentials[1]));
        Response resp = req.send(new URL(peerName));
        if (resp.getStatus() < 0) {
            throw new IOException("Switch not reachable: " + peerName);
        }
        if (resp.getStatus() == 200) {
            for (String line : resp.getBody().split("\n")) {
                if (line.startsWith("token=") && line.length() > 6) {
                    token = line.substring(6).trim();
                }
            }
        }
        Debug.print("secsan", "login of " + credentials[0] + " at " + peerName + ": "
                    + (token != null ? "accepted" : "refused"));
    }

    public boolean isAuthenticated() {
        return token != null;
    }

    public String getAuthenToken() {
        return token;
    }

    public String getAuthorizationHeader() {
        return "Authorization";
    }

    public String getAuthorizationData(String token) {
        return "Session " + token;
    }

    /** Ends the session at the switch and here; nothing happens when there is none. */
    public void logout() {
        if (token == null) {
            return;
        }
        try {
            Request req = new Request("logout.html", "");
            req.setHeader(getAuthorizationHeader(), getAuthorizationData(token));
            req.send(new URL(peerName));
        } catch (IOException e) {
            Debug.printTrace(e);
        }
        token = null;
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
