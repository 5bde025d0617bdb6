package com.ralverio.companionutil;

import java.util.UUID;

/** This device as consoles know it: an id made once per process. */
public final class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private final String id = UUID.randomUUID().toString();
    private volatile ClientInfoRequest clientInfo;

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public void setClientInfo(ClientInfoRequest clientInfo) {
        this.clientInfo = clientInfo;
    }

    public ClientInfoRequest getClientInfo() {
        return clientInfo;
    }

    public String getId() {
        return id;
    }
}
