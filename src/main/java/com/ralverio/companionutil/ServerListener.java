/*
 * Receives the consoles that DiscoveryService's worker thread finds, changes and drops, so its
 * methods run off the main thread.
 */
package com.ralverio.companionutil;

/** Told by DiscoveryService of consoles that appear, change status or go. */
public interface ServerListener {
    void addServer(CompanionUtilServerData server);

    void deleteServer(CompanionUtilServerData server);

    void changeServer(CompanionUtilServerData server);

    /** "ip,broadcast" of this device's Wi-Fi, or null. */
    String getIpAddress();
}
