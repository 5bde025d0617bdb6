/*
 * Keeps a list of consoles on the local network by repeating a UDP search from a daemon worker
 * thread. start resolves the target address, opens a broadcast socket with a one-round receive
 * timeout and hands both to search. stop clears the worker field and closes the socket, which is
 * how the running loop learns to end. Each round, search sends the query, counts a missed round
 * for every known console, collects replies until the round's time runs out, then drops consoles
 * that reached the missed limit, reporting each change to the listener. parse turns one reply into
 * a console record.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.preference.PreferenceManager;

import com.alvilia.psxandroid.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Finds consoles: a SRCH datagram (the title ids asked for) to the discovery target's port 987
 * every {@link #ROUND_MS}; each console answers HELLO with its id, name, session port, status
 * (1 on, 2 rest), standby support and wake-up flag. The listener hears of a new console, of a
 * changed status, and of a console silent for {@link #MISSED_ROUNDS} rounds. The target is the
 * setting DiscoveryConfig.KEY, else DiscoveryConfig.broadcastAddress, else the Wi-Fi's broadcast.
 */
public class DiscoveryService {
    private static final String TAG = DiscoveryService.class.getSimpleName();
    /**
     * Length of one round: it is both the send interval and the socket's receive timeout, so a
     * quiet network still ends each round after about one second.
     */
    static final long ROUND_MS = 1000;
    /**
     * A console is dropped once its missed count reaches 3, and every reply resets the count to 0,
     * so about three rounds of silence remove it.
     */
    static final int MISSED_ROUNDS = 3;

    private final boolean emulator;
    private final Context context;
    private ServerListener listener;
    /**
     * Sent as the query's last field; it stays empty until setSharedId is called.
     */
    private String sharedId = "";
    private ArrayList<String> titleIds;
    /**
     * The running search thread; search keeps looping only while this field still points at it, so
     * stop or a new start ends the old loop.
     */
    private volatile Thread worker;
    private volatile DatagramSocket socket;

    public DiscoveryService(boolean isEmulator, Context context) {
        this.emulator = isEmulator;
        this.context = context;
    }

    public void setListener(ServerListener listener) {
        this.listener = listener;
    }

    public void setSharedId(String sharedId) {
        this.sharedId = sharedId;
    }

    /** The address discovery sends to, or null when there is none. */
    String target() {
        // The stored preference wins, then DiscoveryConfig.broadcastAddress; with no context the
        // preference lookup is skipped.
        String address = context == null ? null
                : PreferenceManager.getDefaultSharedPreferences(context).getString(DiscoveryConfig.KEY, null);
        if (address == null) {
            address = DiscoveryConfig.broadcastAddress;
        }
        if (address == null && listener != null && listener.getIpAddress() != null) {
            // getIpAddress gives "ip,broadcast", so for "A,B" the target becomes B; a value with
            // no comma leaves the target null.
            String[] wifi = listener.getIpAddress().split(",");
            address = wifi.length > 1 ? wifi[1] : null;
        }
        return address;
    }

    public boolean isAvailable() {
        // True when some target resolves, so start will not fail for want of an address.
        return target() != null;
    }

    public boolean isRunning() {
        return worker != null;
    }

    public boolean start(int mode) {
        // mode is only logged; the search reuses the title ids of the last start(ArrayList) call,
        // or null before any such call.
        Logger.debug(TAG, "start mode " + mode + (emulator ? " (emulator)" : ""));
        return start(titleIds);
    }

    public synchronized boolean start(ArrayList<String> titleIds) {
        // Stored before the address check, so a later restart or start(int) reuses these ids even
        // when this call returns false.
        this.titleIds = titleIds;
        final String address = target();
        if (address == null) {
            return false;
        }
        // An earlier search is stopped only once a target is known, so a call with no address
        // leaves a running search untouched.
        stop();
        final DatagramSocket s;
        try {
            s = new DatagramSocket();
            s.setBroadcast(true);
            // A receive blocks for at most one round, so the worker rechecks its field and resends
            // even when no console answers.
            s.setSoTimeout((int) ROUND_MS);
        } catch (Exception e) {
            Logger.error(TAG, "no socket: " + e.getMessage());
            return false;
        }
        socket = s;
        // The loop gets this socket and address as arguments, so a later start that replaces the
        // fields does not change what an older loop uses.
        worker = new Thread(() -> search(s, address), TAG);
        // Daemon, so a running search does not keep the JVM from exiting.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /** Stops and starts again; the reason (0 failed wake-up, 1 wake-up sent, 2 woken) is logged. */
    public void restart(int reason) {
        Logger.debug(TAG, "restart " + reason);
        // Reuses the last title ids; if no target resolves, the old search is stopped and no new
        // one starts.
        stop();
        start(titleIds);
    }

    public synchronized void stop() {
        // Clearing the field first makes the loop's identity check fail; closing the socket then
        // wakes a blocked receive with an exception, which ends search through its catch.
        worker = null;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void search(DatagramSocket s, String address) {
        Map<String, CompanionUtilServerData> found = new HashMap<>();
        Map<String, Integer> missed = new HashMap<>();
        // Built once per search: SRCH, the title ids joined by commas (empty when there are none),
        // and the shared id, in the session's tab-separated line format.
        byte[] query = SessionConnection.encode("SRCH", titleIds == null ? "" : String.join(",", titleIds), sharedId)
                .getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[2048];
        try {
            while (worker == Thread.currentThread()) {
                s.send(new DatagramPacket(query, query.length, InetAddress.getByName(address), DiscoveryConfig.PORT));
                // Every known console is charged a missed round before listening; a reply in this
                // round sets its count back to 0.
                for (String id : found.keySet()) {
                    missed.merge(id, 1, Integer::sum);
                }
                // The round ends at this deadline even while replies keep arriving, but a receive
                // started just before it can still wait up to one more round.
                long end = System.currentTimeMillis() + ROUND_MS;
                while (System.currentTimeMillis() < end) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        s.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    CompanionUtilServerData server = parse(packet);
                    // Replies that are not HELLO are skipped, and so is anything received after
                    // this loop was replaced, so a stopped search reports nothing more.
                    if (server == null || worker != Thread.currentThread()) {
                        continue;
                    }
                    missed.put(server.getId(), 0);
                    // put returns the previous record: none means a new console, and a different
                    // status (say 1 becoming 2) means a change; a reply with the same status
                    // replaces the stored record without a call.
                    CompanionUtilServerData known = found.put(server.getId(), server);
                    if (known == null) {
                        listener.addServer(server);
                    } else if (known.getStatus() != server.getStatus()) {
                        listener.changeServer(server);
                    }
                }
                for (Iterator<Map.Entry<String, Integer>> it = missed.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Integer> entry = it.next();
                    // Removal needs both the missed limit and a current loop, and it goes through
                    // the iterator so the map can shrink while it is walked.
                    if (entry.getValue() >= MISSED_ROUNDS && worker == Thread.currentThread()) {
                        it.remove();
                        // found.remove hands the listener the last record seen for that console.
                        listener.deleteServer(found.remove(entry.getKey()));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the exception a closing socket raises, ends the loop here,
            // and nothing restarts it.
            Logger.info(TAG, "discovery ended: " + e.getMessage());
        }
    }

    /** A HELLO answer as a console's record, its address the sender's. */
    static CompanionUtilServerData parse(DatagramPacket packet) {
        // Only the first getLength() bytes belong to this reply, because the buffer is reused
        // across receives.
        String[] f = SessionConnection.decode(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        // Fewer than seven fields, or a different first field, gives null, which search skips.
        if (f.length < 7 || !f[0].equals("HELLO")) {
            return null;
        }
        // Reply fields 1 to 6 go in order after the sender's host address; field 5 becomes a
        // boolean that is true only for "1", and numeric fields use Integer.parseInt, so a
        // non-numeric one throws.
        return new CompanionUtilServerData(f[1], f[2], packet.getAddress().getHostAddress(), Integer.parseInt(f[3]),
                Integer.parseInt(f[4]), f[5].equals("1"), Integer.parseInt(f[6]));
    }
}
