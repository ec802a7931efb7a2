/*
 * Drives the Swing login dialog that PushLocFile.main opens, from the test thread, against a
 * StandInSwitch server. It also checks that PushClient refuses a locale with no files. Setup
 * points user.dir at a temporary folder holding locale/fr/msg_fr.properties, and teardown restores
 * it. clickOk fills the dialog's text fields in component order, presses OK and dismisses the
 * message that follows. waitFor polls the open windows for dialogs.
 */
package com.obroren.pm.respush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import standin.StandInSwitch;

/** The push dialog as PushLocFile.main starts it, and PushClient's rule for a locale with no files. */
public class PushDialogTest {
    private String userDir;
    private int port;
    private StandInSwitch sw;

    @Before
    public void startSwitch() throws Exception {
        userDir = System.getProperty("user.dir");
        File work = Files.createTempDirectory("push").toFile();
        new File(work, "locale/fr").mkdirs();
        Files.write(new File(work, "locale/fr/msg_fr.properties").toPath(), "ok=Bien\n".getBytes("UTF-8"));
        // PushClient resolves the locale folder through System.getProperty("user.dir"), so it is
        // redirected in this JVM; the After method puts it back so later tests see the real
        // directory.
        System.setProperty("user.dir", work.getPath());
        port = JobsTest.freePort();
        sw = new StandInSwitch(port, "71.2");
        sw.start();
    }

    @After
    public void stopSwitch() throws Exception {
        System.setProperty("user.dir", userDir);
        sw.stop();
    }

    @Test
    public void refusedLoginKeepsDialogThenOkPushes() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final JDialog dlg = openDialog("fr");
        // A refused login shows the LoginFailedException text and leaves the dialog open. The
        // second OK, with the right password, disposes the dialog and uploads the file.
        assertEquals("Login failed on account admin", clickOk(dlg, "127.0.0.1", "" + port, "admin", "wrong"));
        assertTrue(dlg.isShowing());
        assertEquals("Localized Resources are Uploaded Successfully ",
                clickOk(dlg, "127.0.0.1", "" + port, "admin", "password"));
        assertFalse(dlg.isDisplayable());
        assertEquals("ok=Bien\n", new String(sw.getResources("fr").get("msg_fr.properties"), "UTF-8"));
    }

    @Test
    public void portThatIsNoNumberAsksToVerifyEntries() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JDialog dlg = openDialog("fr");
        // A port that is not a number ends in a message asking to verify the entries, and the
        // dialog is closed.
        assertTrue(clickOk(dlg, "127.0.0.1", "http", "admin", "password").endsWith("Please verify your entries"));
        assertFalse(dlg.isDisplayable());
    }

    @Test(expected = LocalizedResourceException.class)
    public void localeWithoutFilesIsRefused() throws Exception {
        // No locale/it folder exists, so findResources throws after login; no dialog is involved.
        PushLocFile.pushLocalizedResources("it", "127.0.0.1", "" + port, "admin", "password");
    }

    /** Starts PushLocFile.main and waits for its login dialog. */
    private static JDialog openDialog(String locale) throws Exception {
        Thread main = new Thread(() -> PushLocFile.main(new String[] {locale}));
        // main blocks inside showDialog. A daemon thread keeps a dialog left open from holding the
        // JVM alive.
        main.setDaemon(true);
        main.start();
        return (JDialog) waitFor("Please Login");
    }

    /** Fills the fields, presses OK, and closes the message that follows, returning its text. */
    private static String clickOk(JDialog dlg, String... entries) throws Exception {
        List<Component> all = new ArrayList<Component>();
        collect(dlg.getContentPane(), all);
        // The fields are set on the event thread. Entries are consumed in the order the text
        // fields were collected, so callers must list them in that order.
        SwingUtilities.invokeAndWait(() -> {
            int i = 0;
            for (Component c : all) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setText(entries[i++]);
                }
            }
        });
        for (Component c : all) {
            if (c instanceof JButton && "OK".equals(((JButton) c).getText())) {
                // invokeLater is used instead of invokeAndWait because the click opens a modal
                // message that would block until it is dismissed.
                SwingUtilities.invokeLater(((JButton) c)::doClick);
            }
        }
        JDialog msg = (JDialog) waitFor(null);
        List<Component> parts = new ArrayList<Component>();
        collect(msg.getContentPane(), parts);
        for (Component c : parts) {
            if (c instanceof JOptionPane) {
                JOptionPane pane = (JOptionPane) c;
                // setValue closes the option pane's dialog as if OK were pressed. The loop waits
                // until it is hidden, and the extra pause gives the click handler time to finish,
                // for example disposing the login dialog, before the caller checks it.
                SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                while (msg.isShowing()) {
                    Thread.sleep(50);
                }
                Thread.sleep(200);
                return String.valueOf(pane.getMessage());
            }
        }
        throw new AssertionError("no message");
    }

    /** The showing dialog with this title, or (null) the showing message dialog. */
    private static Window waitFor(String title) throws Exception {
        // 300 rounds of 100 ms give about 30 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                // With a null title, any showing dialog other than the login one matches, which is
                // the message dialog.
                if (w.isShowing() && w instanceof JDialog && (title == null
                        ? !"Please Login".equals(((JDialog) w).getTitle()) : title.equals(((JDialog) w).getTitle()))) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        fail("no dialog " + title);
        // fail throws, so this return only satisfies the method's return type.
        return null;
    }

    /**
     * Walks the tree depth-first, adding each parent before its children.
     */
    private static void collect(Container c, List<Component> into) {
        for (Component child : c.getComponents()) {
            into.add(child);
            if (child instanceof Container) {
                collect((Container) child, into);
            }
        }
    }
}
