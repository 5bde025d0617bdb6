/*
 * Holds one process-wide copy of the page server's last reported state behind a single shared
 * instance. Every setter and getter is synchronized on that instance, so each single-field read or
 * write is atomic, but a reader that takes several fields in turn, as SecondScreenStatus.current
 * does, may see values from two different updates. clear resets every number to 0 and every string
 * to empty, never null.
 */
package com.ralverio.companionutil;

/** The console's page server as the session last told of it (the second screen's address). */
public final class HttpdStatusHolder {
    /**
     * Created eagerly with the class, so getInstance always returns this same object.
     */
    private static final HttpdStatusHolder INSTANCE = new HttpdStatusHolder();

    private int status;
    private int statusDetail;
    private int port;
    private String address = "";
    private int addressType;
    private String version = "";
    private String titleId = "";
    private String titleName = "";
    private String url = "";
    private String option = "";

    public static HttpdStatusHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        status = statusDetail = port = addressType = 0;
        address = version = titleId = titleName = url = option = "";
    }

    public synchronized void setStatus(int status) { this.status = status; }
    public synchronized void setStatusDetail(int statusDetail) { this.statusDetail = statusDetail; }
    public synchronized void setPort(int port) { this.port = port; }
    public synchronized void setAddress(String address) { this.address = address; }
    public synchronized void setAddressType(int addressType) { this.addressType = addressType; }
    public synchronized void setVersion(String version) { this.version = version; }
    public synchronized void setTitleId(String titleId) { this.titleId = titleId; }
    public synchronized void setTitleName(String titleName) { this.titleName = titleName; }
    public synchronized void setUrl(String url) { this.url = url; }
    public synchronized void setOption(String option) { this.option = option; }
    /**
     * Only these five fields can be read back; the others are kept but have no getter here.
     */
    public synchronized int getStatus() { return status; }
    public synchronized int getPort() { return port; }
    public synchronized String getAddress() { return address; }
    public synchronized String getUrl() { return url; }
    public synchronized String getOption() { return option; }
}
