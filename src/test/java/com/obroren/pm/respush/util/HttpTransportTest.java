/*
 * Checks HttpTransport.parseSections and hasError directly, with no network involved.
 */
package com.obroren.pm.respush.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class HttpTransportTest {
    @Test
    public void sectionsAreParsedAndLinesOutsideIgnored() {
        // Mixes CRLF and LF line ends. The lines before BEGIN and after END are dropped, and url
        // keeps everything after its first '='.
        Map<String, Map<String, String>> s = HttpTransport.parseSections(
                "junk=1\r\n--BEGIN SWITCH_INFO\r\ntimeZone=Etc/UTC\r\nurl=a=b\r\n--END SWITCH_INFO\nafter=2\n");
        assertEquals(1, s.size());
        assertEquals("Etc/UTC", s.get("SWITCH_INFO").get("timeZone"));
        assertEquals("a=b", s.get("SWITCH_INFO").get("url"));
        assertFalse(HttpTransport.hasError(s));
    }

    @Test
    public void errorSectionOrNoAnswerIsAnError() {
        assertTrue(HttpTransport.hasError(HttpTransport.parseSections("--BEGIN ERROR\nmessage=no\n--END ERROR\n")));
        // An HTML body holds no sections, and the resulting empty map counts as an error.
        assertTrue(HttpTransport.hasError(HttpTransport.parseSections("<html>not found</html>")));
        assertTrue(HttpTransport.hasError(null));
    }
}
