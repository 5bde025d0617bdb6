/*
 * Record of one console. Discovery fills the fixed fields through the constructors, and the
 * connect flow later sets the title id, running app, state, error code and flag. Identity is the
 * id alone, so ConnectState's map and DiscoveryResult's list replace a console's record when it is
 * reported again with new values.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * A console as discovery reports it (id, name, address, session port, status 1 on / 2 rest,
 * standby support, wake-up flag), and what a connect flow adds (title, state, error code).
 * Two records are equal when their ids are.
 */
public class CompanionUtilServerData implements Serializable {
    private String id;
    private String name;
    private String address;
    private int port;
    private int status;
    private boolean supportStandby;
    private int wakeupFlag;
    /**
     * The text fields start as empty strings rather than null, so a newly built record never
     * returns null for them.
     */
    private String titleId = "";
    private String title = "";
    private String description = "";
    private String runningAppName = "";
    private int state;
    private int errorCode;
    private boolean flag;

    /**
     * The four-argument form leaves status, standby support and wake-up flag at 0 and false.
     * ConnectState uses it with an empty name and address for a target not yet found.
     */
    public CompanionUtilServerData(String id, String name, String address, int port) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.port = port;
    }

    public CompanionUtilServerData(String id, String name, String address, int port, int status, boolean supportStandby,
            int wakeupFlag) {
        this(id, name, address, port);
        this.status = status;
        this.supportStandby = supportStandby;
        this.wakeupFlag = wakeupFlag;
    }

    public String getId() { return id; }
    /**
     * getGuid and getHostId are other names for the id, as getHostAddress is for the address.
     */
    public String getGuid() { return id; }
    public String getHostId() { return id; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getHostAddress() { return address; }
    public int getPort() { return port; }
    public int getStatus() { return status; }
    public boolean isSupportStandby() { return supportStandby; }
    public int getWakeupFlag() { return wakeupFlag; }
    public String getTitleId() { return titleId; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getRunningAppName() { return runningAppName; }
    public int getState() { return state; }
    public int getErrorCode() { return errorCode; }
    public boolean getFlag() { return flag; }

    public void setTitleId(String titleId) { this.titleId = titleId; }
    public void setRunningAppName(String runningAppName) { this.runningAppName = runningAppName; }
    public void setState(int state) { this.state = state; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public void setFlag(boolean flag) { this.flag = flag; }

    @Override
    public boolean equals(Object other) {
        // Only the id counts, so the same console with a new status or address is equal, and
        // indexOf or remove finds its earlier record.
        return other instanceof CompanionUtilServerData && String.valueOf(id).equals(((CompanionUtilServerData) other).id);
    }

    @Override
    public int hashCode() {
        // Hashes the same id string that equals compares, so equal records share a hash code.
        return String.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return name + " [" + id + "] " + address + ":" + port + " status=" + status;
    }
}
