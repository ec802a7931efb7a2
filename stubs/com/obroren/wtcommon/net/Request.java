// Stand-in for the common library's com.obroren.wtcommon.net.Request, which can't be had here:
// a small working replacement holding only the members this project calls.
package com.obroren.wtcommon.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP request for a page under the switch URL: a GET, or a POST when post data is given. */
public class Request {
    private static final int TIMEOUT = 15000;

    private final String page;
    private final String post;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public Request(String page, String post) {
        this.page = page;
        this.post = post;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Sends the request; failures give the status -1 (I/O), -2 (timeout) or -5 (unknown host). */
    public Response send(URL url) {
        try {
            String base = url.toString();
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + page).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (post != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(post.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            return new Response(status, body.toString("UTF-8"));
        } catch (UnknownHostException e) {
            return new Response(-5, null);
        } catch (SocketTimeoutException e) {
            return new Response(-2, null);
        } catch (IOException e) {
            return new Response(-1, null);
        }
    }
}
