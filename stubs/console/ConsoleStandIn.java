/*
 * Stand-in for a game console on the LAN, which this machine lacks, speaking the companion
 * library's own wire format (README "The console companion library"): it answers discovery
 * datagrams on UDP port 987 (SRCH -> HELLO with its id, name, session port and status), takes
 * WAKEUP datagrams from a device it registered (status 2 rest -> 1 on), and accepts sessions on a
 * TCP port of its own. A session logs in with the device's id: an unknown device must give the
 * PIN this stand-in was given (20 PIN needed, 23 wrong PIN), then the passcode if it has one (22
 * needed, 24 wrong); 0 logs in and the stand-in tells of its page server (HTTPD, a small HTTP
 * server it runs). It then answers each command from what it received: game boots (another app
 * running gives 31), the on-screen keyboard (its text field's string, edits, done / cancel),
 * standby (goes to rest), logout, the remote control pad's keys while the pad is open, the comment viewer (its
 * text field as the first comment, a comment sent while the viewer is open relayed back). It prints every packet it
 * gets.
 */
package console;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.ralverio.companionutil.SessionConnection;

public class ConsoleStandIn {
    public static final int PORT = 987;

    private final String pin;
    private final String passcode;
    private final String name;
    private final String id = "console-" + Long.toHexString(System.nanoTime());
    private final Consumer<String> log;
    /** Every packet received, as "FROM: fields" lines. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<String> registered = new HashSet<>();
    private volatile int status = 1;
    /** The console's text field that the on-screen keyboard edits. */
    public volatile String oskText = "";
    private volatile String running;
    private volatile boolean remoteControl;
    private volatile boolean commentViewer;
    /** The remote control pad's keys by bit (RemoteControlActivity's RemoteKey). */
    private static final String[] KEYS = { "UP", "DOWN", "RIGHT", "LEFT", "ENTER", "BACK", "OPTION", "PS", "KEY_OFF", "CANCEL" };
    private DatagramSocket udp;
    private ServerSocket tcp;
    private HttpServer http;

    public ConsoleStandIn(String name, String pin, String passcode, Consumer<String> log) {
        this.name = name;
        this.pin = pin;
        this.passcode = passcode == null ? "" : passcode;
        this.log = log;
    }

    public void setResting(boolean resting) {
        status = resting ? 2 : 1;
    }

    public int getStatus() {
        return status;
    }

    public String getRunning() {
        return running;
    }

    public void start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(PORT));
        tcp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] page = ("<html><body>" + name + " second screen</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        thread(this::discovery);
        thread(this::accept);
        log.accept("CONSOLE " + name + " id=" + id + " discovery udp/" + PORT + " session tcp/" + tcp.getLocalPort());
    }

    public synchronized void stop() {
        if (udp.isClosed()) {
            return;
        }
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
            // stopping
        }
        http.stop(0);
        // switched off: its sessions end
        for (Socket session : sessions) {
            try {
                session.close();
            } catch (IOException ignored) {
                // stopping
            }
        }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "console");
        t.setDaemon(true);
        t.start();
    }

    private void record(String from, String[] f) {
        String line = from + ": " + String.join(" ", f);
        received.add(line);
        log.accept("CONSOLE GOT " + line);
    }

    private void discovery() {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String[] f = SessionConnection.decode(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                record("udp", f);
                if (f[0].equals("SRCH")) {
                    byte[] hello = SessionConnection.encode("HELLO", id, name, tcp.getLocalPort(), status, 1, 1)
                            .getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(hello, hello.length, packet.getSocketAddress()));
                } else if (f[0].equals("WAKEUP") && f.length > 1 && registered.contains(f[1])) {
                    status = 1;
                    log.accept("CONSOLE woken by " + f[1]);
                }
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = tcp.accept();
                thread(() -> session(s));
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private final java.util.Set<Socket> sessions = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private void session(Socket s) {
        sessions.add(s);
        try (Socket socket = s) {
            if (status != 1) {
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            boolean loggedIn = false;
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = SessionConnection.decode(line);
                record("tcp", f);
                if (f[0].equals("LOGIN")) {
                    int code = login(f);
                    send(out, "LOGIN", code, status);
                    loggedIn = code == 0;
                    if (loggedIn) {
                        send(out, "SERVER", 1, 1);
                        send(out, "HTTPD", 3, 0, http.getAddress().getPort(), "127.0.0.1", 0, "1.0",
                                running == null ? "" : running, name, "http://127.0.0.1:" + http.getAddress().getPort() + "/", "");
                    }
                } else if (loggedIn && !command(out, f)) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            sessions.remove(s);
        }
    }

    private int login(String[] f) {
        String device = f[1];
        synchronized (registered) {
            if (!registered.contains(device)) {
                if (f[2].isEmpty()) {
                    return 20;
                }
                if (!f[2].equals(pin)) {
                    return 23;
                }
                registered.add(device);
            }
        }
        if (!passcode.isEmpty()) {
            return f[3].isEmpty() ? 22 : f[3].equals(passcode) ? 0 : 24;
        }
        return 0;
    }

    /** Answers one command of a logged-in session; false ends the session. */
    private boolean command(Writer out, String[] f) throws IOException {
        switch (f[0]) {
            case "BOOT":
                List<String> titles = f[1].isEmpty() ? new ArrayList<>() : Arrays.asList(f[1].split(","));
                if (titles.isEmpty()) {
                    send(out, "BOOT", 1);
                } else {
                    running = titles.get(0);
                    send(out, "BOOT", 0);
                }
                return true;
            case "BOOT2":
                List<String> wanted = f[3].isEmpty() ? new ArrayList<>() : Arrays.asList(f[3].split(","));
                if (running != null && !wanted.contains(running)) {
                    send(out, "BOOT2", 31, 0, 1, running, running, "", running);
                } else if (wanted.isEmpty()) {
                    send(out, "BOOT2", 1, 0, 0, "", "", "", "");
                } else {
                    running = wanted.get(0);
                    send(out, "BOOT2", 0, 0, Integer.parseInt(f[1]), running, running, "", "");
                }
                return true;
            case "STOP":
                running = null;
                return true;
            case "OSKSTART":
                send(out, "OSK", 0, 0, 0, 0, 1, 1, 64, oskText);
                return true;
            case "OSKCHANGE":
                oskText = f[6];
                return true;
            case "OSKCONTROL":
                log.accept("CONSOLE osk " + (f[1].equals("0") ? "done: " + oskText : "cancel"));
                return true;
            case "STANDBY":
                status = 2;
                send(out, "STANDBY", 0);
                return false;
            case "LOGOUT":
                send(out, "LOGOUT", 0);
                return false;
            case "RCSTATUS":
                // the remote control pad: OPEN_RC and CLOSE_RC open and close it, any other bit is a key
                int key = Integer.parseInt(f[1]);
                if (key == 1024 || key == 2048) {
                    remoteControl = key == 1024;
                } else if (remoteControl) {
                    log.accept("CONSOLE key " + KEYS[Integer.numberOfTrailingZeros(key)] + " held " + f[2] + " ms");
                }
                return true;
            case "CVSTART":
                // the comment viewer: opened, its first comment is the console's text field
                commentViewer = true;
                send(out, "CVSTART", 0);
                if (!oskText.isEmpty()) {
                    send(out, "CVCOMMENT", oskText);
                }
                return true;
            case "COMMENT":
                if (commentViewer) {
                    send(out, "CVCOMMENT", f[1]);
                }
                return true;
            case "CVEND":
                commentViewer = false;
                log.accept("CONSOLE comment viewer closed");
                return true;
            default:
                return true;
        }
    }

    private static void send(Writer out, Object... fields) throws IOException {
        out.write(SessionConnection.encode(fields) + "\n");
        out.flush();
    }

    /** Runs alone: java console.ConsoleStandIn NAME PIN [PASSCODE]. */
    public static void main(String[] args) throws Exception {
        new ConsoleStandIn(args[0], args[1], args.length > 2 ? args[2] : "", System.out::println).start();
        Thread.currentThread().join();
    }
}
