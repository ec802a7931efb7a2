// Stand-in for a fibre channel switch, a device that can't be had here: a plain program that serves,
// on 127.0.0.1, the HTTP pages and the telnet console (port 23) this project uses, keeping its state
// in memory. It is not the switch's firmware; it only lets the project's code run.
// Start: java -cp <jar> standin.StandInSwitch <httpPort> [swType]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class StandInSwitch {
    private static final int TELNET_PORT = 23;

    private final int httpPort;
    private final String swType;
    private HttpServer http;
    private ServerSocket telnet;
    private Thread accept;

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Set<String> sessions = new HashSet<String>();
    private boolean outOfBox = true;
    private boolean basicUserEnabled = false;
    private long clockOffset = 0;
    private String defaultZoneAccess = "noaccess";
    private String effectiveConfig = "";
    private String initiatorPorts = "0,3";
    private final Map<String, Map<String, byte[]>> resources = new HashMap<String, Map<String, byte[]>>();

    public StandInSwitch(int httpPort, String swType) {
        this.httpPort = httpPort;
        this.swType = swType;
        passwords.put("admin", "password");
        passwords.put("user", "password");
    }

    public static void main(String[] args) throws IOException {
        new StandInSwitch(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "71.2").start();
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        telnet = new ServerSocket();
        telnet.setReuseAddress(true);
        telnet.bind(new InetSocketAddress(local, TELNET_PORT));
        accept = new Thread(this::acceptTelnet, "telnet");
        accept.setDaemon(true);
        accept.start();
        System.out.println("Stand-in switch: http://127.0.0.1:" + httpPort + ", telnet 127.0.0.1:" + TELNET_PORT
                           + ", swType=" + swType);
    }

    /** Stops both servers; returns once the telnet port is free again. */
    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        telnet.close();
        accept.join();
    }

    /** The files uploaded for a locale, by name. */
    public synchronized Map<String, byte[]> getResources(String locale) {
        Map<String, byte[]> files = resources.get(locale);
        return files == null ? new TreeMap<String, byte[]>() : new TreeMap<String, byte[]>(files);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath().replaceFirst("^/", "");
        boolean post = "POST".equals(ex.getRequestMethod());
        String body = read(ex.getRequestBody());
        int status = 200;
        String answer;
        synchronized (this) {
            String session = liveSession(ex.getRequestHeaders().getFirst("Authorization"));
            boolean live = session != null;
            Map<String, String> in = post ? section(body) : new HashMap<String, String>();
            if (post && !live && !page.equals("authenticate.html") && !page.equals("logout.html")) {
                status = 403;
                answer = error("no live session");
            } else if (page.equals("authenticate.html")) {
                Map<String, String> form = query(body);
                String user = form.get("user");
                boolean ok = form.get("password") != null && form.get("password").equals(passwords.get(user))
                             && (!"user".equals(user) || basicUserEnabled);
                if (ok) {
                    String token = UUID.randomUUID().toString();
                    sessions.add(token);
                    answer = "token=" + token + "\n";
                } else {
                    status = 401;
                    answer = error("login refused");
                }
            } else if (page.equals("logout.html")) {
                sessions.remove(session);
                answer = "";
            } else if (page.equals("wtsyscfg.html")) {
                if (post && in.containsKey("webtools.basicuser.enabled")) {
                    basicUserEnabled = in.get("webtools.basicuser.enabled").trim().equals("1");
                }
                answer = "--BEGIN WTSYSCFG\nisOutOfBoxCfg=" + (outOfBox ? 1 : 0)
                         + "\nwebtools.basicuser.enabled=" + (basicUserEnabled ? 1 : 0) + "\n--END WTSYSCFG\n";
            } else if (page.equals("DynamicData.html")) {
                answer = "--BEGIN SWITCH_INFO\ntimeZone=Etc/UTC\nswTime="
                         + (System.currentTimeMillis() + clockOffset) / 1000 + "\n--END SWITCH_INFO\n";
            } else if (page.equals("SwitchSetting.html") && post) {
                clockOffset = Long.parseLong(in.get("switchTime").trim()) * 1000 - System.currentTimeMillis();
                answer = "--BEGIN SWITCH_SETTING\nstatus=0\n--END SWITCH_SETTING\n";
            } else if (page.equals("newSwitch.html")) {
                answer = "<html><body><script>\nswType=" + swType + "\n</script></body></html>\n";
            } else if (page.equals("zoning.html")) {
                if (post) {
                    defaultZoneAccess = in.get("defaultZoneAccess").trim();
                }
                answer = "--BEGIN ZONING\ninitiatorPorts=" + initiatorPorts + "\ndefaultZoneAccess="
                         + defaultZoneAccess + "\neffectiveConfig=" + effectiveConfig + "\n--END ZONING\n";
            } else if (page.equals("resource.html") && post) {
                Map<String, byte[]> files = resources.get(in.get("locale"));
                if (files == null) {
                    resources.put(in.get("locale"), files = new HashMap<String, byte[]>());
                }
                files.put(in.get("file"), Base64.getDecoder().decode(in.get("data").trim()));
                answer = "--BEGIN RESOURCE\nstatus=0\n--END RESOURCE\n";
            } else if (page.equals("EZManager.html")) {
                String ezSession = liveSession(query(ex.getRequestURI().getRawQuery()).get("Authorization"));
                answer = "<html><body>session=" + (ezSession != null ? "live" : "none") + "</body></html>\n";
            } else {
                status = 404;
                answer = error("no such page");
            }
        }
        System.out.println("HTTP " + ex.getRequestMethod() + " " + page + " -> " + status);
        byte[] out = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The token of an authorization value "Session <token>" when that session is live, else null. */
    private String liveSession(String authorization) {
        if (authorization == null || !authorization.startsWith("Session ")) {
            return null;
        }
        String token = authorization.substring(8);
        return sessions.contains(token) ? token : null;
    }

    private static String error(String msg) {
        return "--BEGIN ERROR\nmessage=" + msg + "\n--END ERROR\n";
    }

    /** The key=value lines of the first --BEGIN/--END block of a posted body. */
    private static Map<String, String> section(String body) {
        Map<String, String> map = new HashMap<String, String>();
        int begin = body.indexOf("--BEGIN ");
        if (begin < 0) {
            return map;
        }
        for (String line : body.substring(begin).split("\r?\n")) {
            if (line.startsWith("--END")) {
                break;
            }
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("--")) {
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        }
        return map;
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    // ---------------------------------------------------------------- telnet

    private void acceptTelnet() {
        while (!telnet.isClosed()) {
            try {
                final Socket s = telnet.accept();
                Thread t = new Thread(() -> console(s), "telnet-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void console(Socket s) {
        System.out.println("TELNET connection from " + s.getRemoteSocketAddress());
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String account;
            while (true) {
                write(out, "login: ");
                account = readLine(in);
                if (account == null) {
                    return;
                }
                if (account.isEmpty()) {
                    continue;
                }
                write(out, "Password: ");
                String pwd = readLine(in);
                if (pwd == null) {
                    return;
                }
                synchronized (this) {
                    if (pwd.equals(passwords.get(account))) {
                        break;
                    }
                }
                System.out.println("TELNET login of " + account + " refused");
                write(out, "\r\nLogin incorrect\r\n");
            }
            System.out.println("TELNET login of " + account);
            boolean changePwd;
            synchronized (this) {
                changePwd = outOfBox;
            }
            if (changePwd) {
                write(out, "\r\nPlease change your passwords now.\r\n"
                           + "Use Control-C to exit or press 'Enter' key to proceed.\r\n");
                if (readLine(in) == null) {
                    return;
                }
                String newPwd;
                while (true) {
                    write(out, "Enter new password for " + account + ": ");
                    newPwd = readLine(in);
                    write(out, "\r\nRe-type new password: ");
                    String again = readLine(in);
                    if (newPwd == null || again == null) {
                        return;
                    }
                    if (newPwd.length() > 0 && newPwd.equals(again)) {
                        break;
                    }
                    write(out, "\r\nPasswords do not match. Try again\r\n");
                }
                synchronized (this) {
                    passwords.put(account, newPwd);
                    outOfBox = false;
                }
                System.out.println("TELNET password of " + account + " changed, out-of-box cleared");
                write(out, "\r\nPassword of " + account + " updated successfully\r\n");
            }
            String prompt = "\r\nswitch:" + account + "> ";
            for (String cmd; ; ) {
                write(out, prompt);
                cmd = readLine(in);
                if (cmd == null || cmd.trim().equals("exit")) {
                    break;
                }
                if (cmd.trim().length() > 0) {
                    write(out, "\r\n" + cmd.trim() + ": command not found");
                }
            }
        } catch (IOException e) {
            System.out.println("TELNET " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
            System.out.println("TELNET connection closed");
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }

    /** A line ended by CR, as telnet clients send it; LF, NUL and telnet commands (IAC) are skipped. Null at the end. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            if (c == 255) {
                in.read();
                in.read();
            } else if (c == '\r') {
                return sb.toString();
            } else if (c != '\n' && c != 0) {
                sb.append((char) c);
            }
        }
        return null;
    }
}
