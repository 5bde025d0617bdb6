/*
 * Immutable copy of one HTTPD packet from the session, built by SessionConnection.dispatch from
 * packet fields 1 to 10 in constructor order. Numeric fields come from Integer.parseInt and
 * strings are taken as decoded, so an empty field gives an empty string. SecondScreenStatus.of
 * reads only status, port and option; the other values travel along for the callback and toString.
 */
package com.ralverio.companionutil;

/** The console's page server for the second screen. */
public class HttpdStatusResult {
    private final int status;
    private final int statusDetail;
    private final int port;
    private final String address;
    private final int addressType;
    private final String version;
    private final String titleId;
    private final String titleName;
    private final String url;
    private final String option;

    /**
     * Argument order matches the packet: status, detail, port, address, address type, version,
     * title id, title name, url, option; swapping two arguments of the same type compiles but
     * mislabels the data.
     */
    public HttpdStatusResult(int status, int statusDetail, int port, String address, int addressType, String version, String titleId, String titleName, String url, String option) {
        this.status = status;
        this.statusDetail = statusDetail;
        this.port = port;
        this.address = address;
        this.addressType = addressType;
        this.version = version;
        this.titleId = titleId;
        this.titleName = titleName;
        this.url = url;
        this.option = option;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusDetail() {
        return statusDetail;
    }

    public int getPort() {
        return port;
    }

    public String getAddress() {
        return address;
    }

    public int getAddressType() {
        return addressType;
    }

    public String getVersion() {
        return version;
    }

    public String getTitleId() {
        return titleId;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getUrl() {
        return url;
    }

    public String getOption() {
        return option;
    }

    @Override
    public String toString() {
        return "HttpdStatusResult" + " status=" + status + " statusDetail=" + statusDetail + " port=" + port + " address=" + address + " addressType=" + addressType + " version=" + version + " titleId=" + titleId + " titleName=" + titleName + " url=" + url + " option=" + option;
    }
}
