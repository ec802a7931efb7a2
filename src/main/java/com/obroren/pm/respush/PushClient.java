/*
 * Uploads every regular file in locale/<locale>/ under the working directory to the switch's
 * resource page, one POST per file, inside a session opened through SecureSANManager.
 * doPushProcess binds the peer and logs in, then asks findResources for a sorted file list. Each
 * file's bytes are wrapped in a BEGIN/END RESOURCE section and posted through HttpTransport, which
 * adds the session's authorization header. The logout in the finally block runs whether an upload
 * fails or all of them succeed.
 */
package com.obroren.pm.respush;

import com.obroren.pm.respush.util.HttpTransport;
import com.obroren.wtcommon.debug.Debug;
import com.obroren.wtcommon.secsan.SecureSANManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Pushes the localized resources of a locale, the files under locale/&lt;locale&gt;/ in the
 * working directory, to the switch.
 */
public class PushClient implements PushConstants {

    /**
     * Logs in to the switch of the model, uploads each resource file of its locale, then logs out.
     */
    public void doPushProcess(PushModel model)
            throws IOException, LoginFailedException, LocalizedResourceException, PushFailedException {
        String urlStr = "http://" + model.getSwitchIP() + ":" + model.getHttpPort();
        URL url = new URL(urlStr);
        // The peer is bound before the manager is fetched and authenticated; ZoningWorker later
        // rebuilds its switch URL from this same peer name.
        SecureSANManager.bindPeerName(urlStr);
        SecureSANManager ssmgr = SecureSANManager.getInstance();
        ssmgr.verifyAuthen(new String[] {model.getUserName(), model.getPassword()});
        // A refused login throws before the try block, so no logout is attempted for a session
        // that never opened.
        if (!ssmgr.isAuthenticated()) {
            throw new LoginFailedException("Login failed on account " + model.getUserName());
        }
        try {
            // findResources throws when the folder is empty or missing; that exception still
            // passes through the finally block and logs out.
            File[] files = findResources(model.getLocale());
            for (File file : files) {
                // Base64 keeps binary or multi-line content from breaking the line-based key=value
                // format; for example the bytes "ok=Gut\n" become data=b2s9R3V0Cg==.
                String postStr = "--BEGIN RESOURCE\n"
                               + "locale=" + model.getLocale() + "\n"
                               + "file=" + file.getName() + "\n"
                               + "data=" + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "\n"
                               + "--END RESOURCE\n";
                // The whole section is sent as one field, resource=<section>. An ERROR section, a
                // non-2xx status or an empty answer stops the loop, and files uploaded before it
                // stay on the switch.
                if (HttpTransport.hasError(HttpTransport.doPostHtml(url, RESOURCE_PAGE, "resource", postStr))) {
                    throw new PushFailedException("Uploading " + file.getName() + " failed");
                }
                Debug.print("PushClient", "Uploaded " + file.getName() + " in locale " + model.getLocale());
            }
        } finally {
            ssmgr.logout();
        }
    }

    /**
     * Keeps only regular files (no subfolders) of the locale folder under user.dir and sorts them
     * by path, so uploads follow a fixed alphabetical order.
     */
    private File[] findResources(String locale) throws LocalizedResourceException {
        File dir = new File(System.getProperty("user.dir"), LOCALE_FOLDER + File.separator + locale);
        List<File> files = new ArrayList<File>();
        File[] all = dir.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read; that case falls
        // through to the empty check below.
        if (all != null) {
            for (File f : all) {
                if (f.isFile()) {
                    files.add(f);
                }
            }
        }
        if (files.isEmpty()) {
            throw new LocalizedResourceException("No localized resources found in " + dir.getPath());
        }
        File[] sorted = files.toArray(new File[files.size()]);
        Arrays.sort(sorted);
        return sorted;
    }
}
