/*
 * Checks WTEZSupportException: the message joins the code's text and the detail with ":", the
 * error code is kept, and any code above Max_Err is refused with IllegalArgumentException.
 */
package com.obroren.pm.respush;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WTEZSupportExceptionTest {
    @Test
    public void messageJoinsTextAndDetail() {
        WTEZSupportException e = new WTEZSupportException(WTEZSupportException.Err_Login_Failed, "x");
        assertEquals("Login failed:x", e.getMessage());
        assertEquals(6, e.getErrorCode());
        assertEquals("Cannot disable switch from out of box",
                new WTEZSupportException(WTEZSupportException.Max_Err).getMessage());
    }

    @Test(expected = IllegalArgumentException.class)
    public void codeAboveMaxIsRefused() {
        new WTEZSupportException(WTEZSupportException.Max_Err + 1);
    }
}
