// Stand-in for the common library's com.obroren.wtcommon.net.Response, which can't be had here:
// a small working replacement holding only the members this project calls.
package com.obroren.wtcommon.net;

public class Response {
    private final int status;
    private final String body;

    Response(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** The HTTP status, or a negative value when no answer came. */
    public int getStatus() {
        return status;
    }

    /** The answer's text; null when no answer came. */
    public String getBody() {
        return body;
    }
}
