/*
 * A mutable holder of the client id, secret and target platform; the fields start as null and 0
 * until set.
 */
package com.ralverio.companionutil;

/** The app's client values as DeviceInfo keeps them for sign-in (none when the native library gives none). */
public class ClientInfoRequest {
    private String clientId;
    private String clientSecret;
    private int targetPlatform;

    public void setClientId(String clientId) { this.clientId = clientId; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public void setTargetPlatform(int targetPlatform) { this.targetPlatform = targetPlatform; }
    public String getClientId() { return clientId; }
    public String getClientSecret() { return clientSecret; }
    public int getTargetPlatform() { return targetPlatform; }
}
