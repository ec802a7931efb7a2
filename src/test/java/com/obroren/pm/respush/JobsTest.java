/*
 * Runs WTEZSupport's command-line jobs in a child JVM against a StandInSwitch HTTP server on a
 * free local port. Each job is checked by its exit code, its output and the server state read back
 * through HttpTransport. Every test gets a fresh temporary working directory seeded with two
 * German resource files under locale/de. The child runs in that directory, so its locale folder
 * and ezsupport.log are there.
 */
package com.obroren.pm.respush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obroren.pm.respush.util.HttpTransport;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import standin.StandInSwitch;

/** Each job of WTEZSupport, run as a user runs it: a child java process against the stand-in switch. */
public class JobsTest {
    private File workDir;
    private int port;
    private String url;
    private StandInSwitch sw;
    private int exit;
    private String language;

    @Before
    public void startSwitch() throws Exception {
        // Assume marks the test as skipped on a headless machine instead of failing it.
        Assume.assumeFalse("WTEZSupport opens a JFrame and needs a display", GraphicsEnvironment.isHeadless());
        workDir = Files.createTempDirectory("jobs").toFile();
        File de = new File(workDir, "locale/de");
        de.mkdirs();
        Files.write(new File(de, "msg_de.properties").toPath(), "ok=Gut\n".getBytes("UTF-8"));
        Files.write(new File(de, "help_de.html").toPath(), "<p>Hilfe</p>\n".getBytes("UTF-8"));
        port = freePort();
        // url is both the switch argument of every job and the base for reading pages back from
        // the server.
        url = "http://127.0.0.1:" + port;
        sw = new StandInSwitch(port, "71.2");
        sw.start();
    }

    @After
    public void stopSwitch() throws Exception {
        if (sw != null) {
            sw.stop();
        }
    }

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed so the
     * server can bind that port.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** Runs WTEZSupport with the arguments in the work directory; returns its output, keeps its exit code. */
    private String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-classpath",
                System.getProperty("java.class.path"),
                WTEZSupport.class.getName()));
        if (language != null) {
            // Inserting at index 1 puts the -D option right after the java executable and before
            // the class name, so it sets the child JVM's default language instead of becoming a
            // program argument.
            cmd.add(1, "-Duser.language=" + language);
        }
        cmd.addAll(Arrays.asList(args));
        // redirectErrorStream merges stderr into the captured output. The output is read to the
        // end before waitFor, so the child cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        exit = p.waitFor();
        return out.toString("UTF-8");
    }

    private Map<String, String> section(String page, String name) throws Exception {
        // Reads one page of the server as sections and returns the named one, for example ZONING
        // from zoning.html.
        return (Map<String, String>) HttpTransport.doGetHtml(new URL(url), page).get(name);
    }

    @Test
    public void usage() throws Exception {
        String r = run("help");
        assertEquals(0, exit);
        assertTrue(r, r.startsWith("Usage: java -classpath"));
    }

    @Test
    public void setupRunsAllSteps() throws Exception {
        // A setup run with an account and locale "de" must leave zoning at allaccess, enable the
        // basic user, clear the out-of-box flag and upload both files. Its log must not contain a
        // telnet password line.
        String r = run(url, "setup", "admin", "password", "de");
        assertEquals(r, 0, exit);
        assertTrue(r, r.contains("Switch is set up successfully !"));
        assertEquals("allaccess", section("zoning.html", "ZONING").get("defaultZoneAccess"));
        Map<String, String> cfg = section("wtsyscfg.html", "WTSYSCFG");
        assertEquals("1", cfg.get("webtools.basicuser.enabled"));
        assertEquals("0", cfg.get("isOutOfBoxCfg"));
        assertEquals(2, sw.getResources("de").size());
        String log = new String(Files.readAllBytes(new File(workDir, "ezsupport.log").toPath()), "UTF-8");
        assertFalse(log, log.contains("[telnet] password"));
    }

    @Test
    public void manageGivesUrlWithLiveSession() throws Exception {
        String r = run(url, "manage", "admin", "password");
        assertEquals(0, exit);
        String ezUrl = r.trim();
        // The printed URL must carry a session the server still accepts. It is split at "/EZ" into
        // a base and a page, then fetched raw.
        assertTrue(ezUrl, ezUrl.startsWith(url + "/EZManager.html?"));
        assertTrue(HttpTransport.doRawGetHtml(new URL(ezUrl.substring(0, ezUrl.indexOf("/EZ"))),
                ezUrl.substring(ezUrl.indexOf("EZ"))).contains("session=live"));
    }

    @Test
    public void manageWithRefusedLoginGivesBareUrl() throws Exception {
        String r = run(url, "manage", "admin", "wrong");
        assertEquals(0, exit);
        // When the login is refused, the job still exits 0 and prints the URL with only
        // mode=applet.
        assertEquals(url + "/EZManager.html?mode=applet", r.trim());
    }

    @Test
    public void locpushUploadsTheLocaleFolder() throws Exception {
        // The first run gives no account or locale, and the child JVM's language is de; the
        // assertion message states the default admin account is used. The count staying at 2 after
        // the second run shows that re-uploading the same names adds no entries.
        language = "de";
        String r = run(url, "locpush");
        assertEquals("no account: the default admin account", 0, exit);
        assertEquals(2, sw.getResources("de").size());
        language = null;
        r = run(url, "locpush", "admin", "password", "de");
        assertEquals(r, 0, exit);
        assertTrue(r, r.contains("Localization push is successful !!"));
        assertEquals("ok=Gut\n", new String(sw.getResources("de").get("msg_de.properties"), "UTF-8"));
        assertEquals(2, sw.getResources("de").size());
    }

    @Test
    public void errorsExitWithTheirCodes() throws Exception {
        // A port nobody listens on gives exit code 8; a wrong password gives 6, the code of
        // Err_Login_Failed.
        String r = run("http://127.0.0.1:" + freePort(), "setup");
        assertEquals(r, 8, exit);
        assertTrue(r, r.startsWith("Invalid switch ip, cannot reach it"));
        r = run(url, "setup", "admin", "wrong");
        assertEquals(r, 6, exit);
        assertTrue(r, r.startsWith("Login failed"));
    }

    @Test
    public void unsupportedPlatformExitsWith3() throws Exception {
        // The server is restarted on the same port with "99" in place of "71.2". Setup must exit
        // with 3, and zoning must stay at noaccess.
        sw.stop();
        sw = new StandInSwitch(port, "99");
        sw.start();
        String r = run(url, "setup");
        assertEquals(r, 3, exit);
        assertEquals("defaultZoneAccess unchanged", "noaccess", section("zoning.html", "ZONING").get("defaultZoneAccess"));
    }
}
