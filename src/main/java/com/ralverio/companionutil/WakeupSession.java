/*
 * Sends a wake-up datagram to one host and port from a background daemon thread until stop is
 * called. start and stop are synchronized and swap the sender field. The loop runs only while that
 * field still points at its own thread, so stop ends it by clearing the field and interrupting the
 * sleep. Each thread builds the payload once from the credential through SessionConnection.encode.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Wakes a resting console: a WAKEUP datagram with this device's credential, repeated every
 * {@link #INTERVAL_MS} until stopped (the console answers by changing its discovered status).
 */
public class WakeupSession {
    private static final String TAG = WakeupSession.class.getSimpleName();
    static final long INTERVAL_MS = 3000;

    private final String host;
    private final int port;
    private final String credential;
    private volatile Thread sender;

    public WakeupSession(String host, int port, String credential) {
        this.host = host;
        this.port = port;
        this.credential = credential;
    }

    public synchronized void start() {
        // A second start while a sender runs is ignored, so this object never has more than one
        // sending thread.
        if (sender != null) {
            return;
        }
        sender = new Thread(() -> {
            byte[] data = SessionConnection.encode("WAKEUP", credential).getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket()) {
                // This check runs on every pass. Once stop nulls the field, or a later start
                // installs a new thread, this thread leaves the loop.
                while (sender == Thread.currentThread()) {
                    // The host name is resolved on every send, so a lookup failure ends the thread
                    // through the catch below.
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                    // The interrupt from stop wakes this sleep with InterruptedException, which
                    // also lands in the catch and is logged as the end of the wake-up.
                    Thread.sleep(INTERVAL_MS);
                }
            } catch (Exception e) {
                Logger.info(TAG, "wake-up ended: " + e.getMessage());
            }
        }, TAG);
        // The thread is a daemon, so a sender that is never stopped does not keep the process
        // alive.
        sender.setDaemon(true);
        sender.start();
    }

    public synchronized void stop() {
        Thread t = sender;
        sender = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
