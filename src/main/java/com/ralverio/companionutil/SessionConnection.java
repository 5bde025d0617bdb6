/*
 * Runs one TCP session with a console from a daemon reader thread that start launches. The thread
 * connects with a ten-second timeout, publishes the output stream, logs in, then reads lines until
 * the console closes, decoding each one and dispatching it by its first field to one
 * SessionResultCallbacks method. Outgoing requests from any thread go through the synchronized
 * send, which writes one encoded line and flushes. Boot and standby requests are gated by pending
 * flags that a matching reply or a reset clears. close marks the session as ended by this side, so
 * the reader reports nothing when it stops.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The session with a console over TCP: one line per packet, its fields tab-separated (see
 * {@link #encode} / {@link #decode}). The login goes first and again on each retry; the console's
 * packets come back as SessionResultCallbacks calls on this connection's reader thread.
 */
public class SessionConnection {
    private static final String TAG = SessionConnection.class.getSimpleName();
    /**
     * When the console never answers, run gives up after this timeout and reports a failed login.
     */
    static final int CONNECT_TIMEOUT_MS = 10000;

    private final String host;
    private final int port;
    private SessionResultCallbacks callback;
    private Socket socket;
    private OutputStream out;
    /**
     * True from a successful connect until the reader ends or close runs; isSocketAlive reads it
     * from any thread.
     */
    private volatile boolean alive;
    /**
     * Set only by close, so run can tell its own side's close from the console going away.
     */
    private volatile boolean closed;
    /**
     * Both pending flags are guarded by this object's lock through begin and the reset methods.
     */
    private boolean bootPending;
    private boolean standbyPending;

    public SessionConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setCallback(SessionResultCallbacks callback) {
        this.callback = callback;
    }

    /** Connects and logs in on a thread of its own; a failed connect reports a closed socket. */
    public void start() {
        // Returns at once; results arrive later through the callback, on this thread.
        Thread reader = new Thread(this::run, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    private void run() {
        try {
            Socket s = new Socket();
            // The socket is published under the lock before connecting, so a close during a slow
            // connect can close it and end the wait.
            synchronized (this) {
                socket = s;
            }
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // out is set before alive under the same lock; until then send does nothing, so
            // requests made before the connect completes are dropped.
            synchronized (this) {
                out = s.getOutputStream();
                alive = true;
            }
            // The login is the first line sent, before any packet is read.
            retryLogin();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Reads until the console closes the stream (null) or the read fails; each line is one
            // packet.
            for (String line; (line = in.readLine()) != null; ) {
                dispatch(decode(line));
            }
        } catch (IOException e) {
            Logger.info(TAG, "session ended: " + e.getMessage());
        }
        // The console closed or could not be reached; a close of our own reports nothing.
        boolean connected = alive;
        alive = false;
        if (!closed && callback != null) {
            if (connected) {
                callback.socketCloseCallback();
            } else {
                callback.loginResultCallback(new CompanionUtilEvent(0x80F80803, 0));
            }
        }
    }

    public synchronized void close() {
        // closed is set before the socket closes, so the reader's exception path sees it and stays
        // silent.
        closed = true;
        alive = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    public boolean isSocketAlive() {
        return alive;
    }

    /** Logs in with this device's id and the PIN / passcode the account store holds. */
    public void retryLogin() {
        // Sends LOGIN with the credential, PIN, passcode and user name from AccountStore, in that
        // order; run also calls this by itself right after connecting.
        AccountStore store = AccountStore.getInstance();
        send("LOGIN", store.getCredential(), store.getPinCode(), store.getPassCode(), store.getUserName());
    }

    public void bootGame(ArrayList<String> titleIds) {
        if (begin(true)) {
            // A null list sends an empty title field; while a boot is pending this request is
            // dropped without sending.
            send("BOOT", titleIds == null ? "" : String.join(",", titleIds));
        }
    }

    public void bootGame(Object request) {
        // The argument must be a GameBootRequest, or the cast throws; its titles are joined with
        // commas.
        GameBootRequest boot = (GameBootRequest) request;
        if (begin(true)) {
            send("BOOT2", boot.getAppId(), boot.getFlag(), String.join(",", boot.getTitles()));
        }
    }

    public synchronized void resetGameBoot() {
        // Runs when a BOOT or BOOT2 reply arrives; callers may also call it to allow a new boot
        // without a reply.
        bootPending = false;
    }

    public void standby() {
        if (begin(false)) {
            send("STANDBY");
        }
    }

    public synchronized void resetStandby() {
        standbyPending = false;
    }

    /** One boot and one standby at a time: a second waits for the answer or a reset. */
    private synchronized boolean begin(boolean boot) {
        // Example: after bootGame sends, a second bootGame returns false here and sends nothing
        // until a BOOT reply runs resetGameBoot; a pending boot does not block a standby.
        if (boot ? bootPending : standbyPending) {
            return false;
        }
        if (boot) {
            bootPending = true;
        } else {
            standbyPending = true;
        }
        return true;
    }

    public void startOsk() {
        send("OSKSTART");
    }

    public void changeOskString(Object change) {
        ChangeStringData c = (ChangeStringData) change;
        // Fields go out in ChangeStringData's getter order: pre-edit index and length, caret, edit
        // index and length, then the text, which encode escapes.
        send("OSKCHANGE", c.getPreEditIndex(), c.getPreEditLength(), c.getCaretIndex(), c.getEditIndex(),
                c.getEditLength(), c.getText());
    }

    public void controlOsk(Object option) {
        send("OSKCONTROL", ((OptionData) option).getOption());
    }

    /** The remote control pad's state: the key's bit and how long it has been held (ms), CompanionUtilRemoteControl's int pair. */
    public void sendRcStatus(Object status) {
        // The array must hold at least two ints: the key bit first, the held time second.
        int[] key = (int[]) status;
        send("RCSTATUS", key[0], key[1]);
    }

    public void logout() {
        send("LOGOUT");
    }

    public void cancelBootDialog(Object stop) {
        send("STOP", ((StopRequestPacket) stop).getAppId());
    }

    /** Whether a screen of the library is active on this device. */
    public void sendClientStatus() {
        // encode sends the boolean as "1" or "0".
        send("STATUS", SessionManager.getInstance().isActive());
    }

    public void startCommentViewer(Object value) {
        // encode passes the value through String.valueOf, so null goes out as "null".
        send("CVSTART", value);
    }

    public void endCommentViewer(Object value) {
        send("CVEND", value);
    }

    public void sendComment(Object value) {
        send("COMMENT", value);
    }

    /**
     * Synchronized so lines written from several threads never interleave within the stream.
     */
    private synchronized void send(Object... fields) {
        if (out == null) {
            return;
        }
        try {
            // The newline ends the packet; encode escapes any newline inside a field, so a field
            // cannot split a line.
            out.write((encode(fields) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told.
            Logger.error(TAG, "send " + fields[0] + ": " + e.getMessage());
        }
    }

    private void dispatch(String[] f) {
        // With no callback set, packets are read and discarded, and the BOOT and STANDBY resets
        // below do not run either.
        if (callback == null) {
            return;
        }
        switch (f[0]) {
            case "LOGIN":
                callback.loginResultCallback(new CompanionUtilEvent(num(f[1]), num(f[2])));
                break;
            case "BOOT":
                // The pending flag is cleared before the callback, so the callback itself may
                // start another boot.
                resetGameBoot();
                callback.packetBootResultCallback(new LegacyBootResultPacket(num(f[1])));
                break;
            case "BOOT2":
                resetGameBoot();
                // BOOT2 answers carry three numbers and then four strings, in fields 1 to 7.
                callback.packetBootResult2Callback(new BootResultPacket(num(f[1]), num(f[2]), num(f[3]), f[4], f[5], f[6], f[7]));
                break;
            case "OSK":
                callback.oskStartResultCallback(new InitialStringData(num(f[1]), f[2].equals("1"), f[3].equals("1"),
                        f[4].equals("1"), num(f[5]), num(f[6]), num(f[7]), f[8]));
                break;
            case "OSKCHANGE":
                callback.oskChangeStringsCallback(new ChangeStringData(num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]), f[6]));
                break;
            case "OSKCONTROL":
                callback.oskControlCallback(new OptionData(num(f[1])));
                break;
            case "STANDBY":
                resetStandby();
                callback.standbyResultCallback(new StandbyResult(num(f[1])));
                break;
            case "LOGOUT":
                callback.logoutResultCallback(new LogoutResult(num(f[1])));
                break;
            case "HTTPD":
                // Ten fields, in HttpdStatusResult's constructor order.
                callback.httpdStatusCallback(new HttpdStatusResult(num(f[1]), num(f[2]), num(f[3]), f[4], num(f[5]), f[6],
                        f[7], f[8], f[9], f[10]));
                break;
            case "SCREEN":
                callback.screenStatusCallback(new ScreenStatusResult(f[1].equals("1")));
                break;
            case "SERVER":
                callback.serverStatusCallback(new ServerStatusResult(f[1].equals("1"), f[2].equals("1")));
                break;
            case "CVSTART":
                callback.commentViewerStartResultCallback(new CommentViewerStartResult(f[1]));
                break;
            case "CVCOMMENT":
                callback.commentViewerNewCommentCallback(new CommentViewerNewComment(f[1]));
                break;
            case "CVHALF":
                callback.commentViewerNewCommentHalfCallback(new CommentViewerNewCommentHalf(f[1]));
                break;
            case "CVEVENT":
                callback.commentViewerEventCallback(new CommentViewerEvent(f[1]));
                break;
            default:
                // Unknown first fields are logged and skipped, so the session stays up.
                Logger.warn(TAG, "unknown packet " + f[0]);
        }
    }

    private static int num(String field) {
        // Decimal only; Integer.parseInt accepts an optional sign but no spaces.
        return Integer.parseInt(field);
    }

    /** One packet as a line: fields joined by tabs; backslash, tab and newline escaped. */
    public static String encode(Object... fields) {
        StringBuilder line = new StringBuilder();
        for (Object field : fields) {
            if (line.length() > 0) {
                line.append('\t');
            }
            // Booleans become "1" or "0", matching the equals("1") checks on the reading side;
            // every other value goes through String.valueOf.
            String value = field instanceof Boolean ? ((Boolean) field ? "1" : "0") : String.valueOf(field);
            // The backslash is escaped first, because escaping it afterwards would double the
            // backslashes that the tab and newline escapes add; a field holding a tab becomes a
            // backslash followed by t.
            line.append(value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
        }
        return line.toString();
    }

    /**
     * Splits on unescaped tabs and undoes encode's escapes; a backslash before any letter other
     * than t or n gives that letter. "BOOT", tab, "0" gives {"BOOT", "0"}, and an empty line gives
     * one empty field, never an empty array.
     */
    public static String[] decode(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\t') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                field.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            } else {
                field.append(c);
            }
        }
        // The last field has no tab after it, so it is added here; a line ending in a tab gets an
        // empty last field.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
