/*
 * Sends GET and POST requests for switch pages and turns each answer into sections. send builds a
 * Request and adds the SecureSANManager authorization header while a session is authenticated.
 * toSections parses the body and adds an ERROR section carrying the status for non-2xx answers, so
 * callers only need to test hasError. doRawGetHtml skips parsing and throws on any status but 200.
 */
package com.obroren.pm.respush.util;

import com.obroren.wtcommon.net.Request;
import com.obroren.wtcommon.net.Response;
import com.obroren.wtcommon.secsan.SecureSANManager;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Pages of the switch over HTTP. Answers are read as sections:
 * <pre>
 * --BEGIN NAME
 * key=value
 * --END NAME
 * </pre>
 * into a Map of section name to a Map of key to value. A request that fails gets an ERROR section.
 */
public class HttpTransport {
    public static final String ERROR_SECTION = "ERROR";

    public static Map doGetHtml(URL url, String page) {
        return toSections(send(url, page, null));
    }

    public static Map doPostHtml(URL url, String page, String post) {
        return toSections(send(url, page, post));
    }

    /** Posts name=post. */
    public static Map doPostHtml(URL url, String page, String name, String post) {
        // Example: the name "resource" and the post "--BEGIN RESOURCE..." are sent as the body
        // "resource=--BEGIN RESOURCE...", with no encoding.
        return doPostHtml(url, page, name + "=" + post);
    }

    /** True when the request was refused or failed, or nothing was answered. */
    public static boolean hasError(Map sections) {
        // An empty map covers a body with no BEGIN lines, such as an HTML page returned with
        // status 200.
        return sections == null || sections.isEmpty() || sections.containsKey(ERROR_SECTION);
    }

    public static String doRawGetHtml(URL url, String page) throws IOException {
        Response resp = send(url, page, null);
        if (resp.getStatus() != 200) {
            throw new IOException("Getting " + page + " failed, status " + resp.getStatus());
        }
        return resp.getBody();
    }

    private static Response send(URL url, String page, String post) {
        Request req = new Request(page, post);
        SecureSANManager ssmgr = SecureSANManager.getInstance();
        // The header is set only while logged in, so requests made before login or after logout
        // carry no authorization.
        if (ssmgr != null && ssmgr.isAuthenticated()) {
            req.setHeader(ssmgr.getAuthorizationHeader(), ssmgr.getAuthorizationData(ssmgr.getAuthenToken()));
        }
        return req.send(url);
    }

    private static Map<String, Map<String, String>> toSections(Response resp) {
        Map<String, Map<String, String>> sections = parseSections(resp.getBody());
        // Failed sends arrive here too, with a negative status and a null body. Request's -1, for
        // example, yields {ERROR={status=-1}}.
        if (resp.getStatus() < 200 || resp.getStatus() >= 300) {
            Map<String, String> error = sections.get(ERROR_SECTION);
            // An ERROR section sent by the switch is kept, and the status is added to it.
            if (error == null) {
                sections.put(ERROR_SECTION, error = new HashMap<String, String>());
            }
            error.put("status", String.valueOf(resp.getStatus()));
        }
        return sections;
    }

    static Map<String, Map<String, String>> parseSections(String text) {
        Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();
        if (text == null) {
            return sections;
        }
        Map<String, String> section = null;
        // Both CRLF and LF line ends are accepted.
        for (String line : text.split("\r?\n")) {
            // A later section with the same name replaces the earlier one. Lines before any BEGIN
            // or after an END are ignored.
            if (line.startsWith("--BEGIN ")) {
                section = new HashMap<String, String>();
                sections.put(line.substring(8).trim(), section);
            } else if (line.startsWith("--END ")) {
                section = null;
            } else if (section != null && line.indexOf('=') > 0) {
                section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1));
            }
        }
        return sections;
    }
}
