/*
 * Represents a token success result. copyFrom pulls fields from a TokenResponse, ResultFactory
 * adds the package name, auth token and extras, and toBundle writes them into a Bundle flagged
 * successful. Every field lives in BaseResult's map, so setters may run in any order before
 * toBundle, and fields never set read back as null. Most setters are protected, so they are
 * reached through copyFrom or from classes in the same package such as the factory.
 */
package app.result2;

import android.os.Bundle;
import android.text.TextUtils;

import app.util.BundleUtils;

import java.util.ArrayList;
import java.util.HashMap;

import auth.protocol.TokenResponse;

public class TokenResult extends BaseResult {
    public final static Creator<TokenResult> CREATOR = new ResultCreator();

    protected void setVersion(Integer version) {
        put("version", version);
    }

    protected void setExpiryTime(Long expiryTime) {
        put("expiryTime", expiryTime);
    }

    protected void setAccountName(String accountName) {
        put("accountName", accountName);
    }

    protected void setExtras(HashMap<String, ArrayList<Object>> extras) {
        put("extras", extras);
    }

    public void setAuthToken(String authToken) {
        put("authToken", authToken);
    }

    protected void setTokenScope(String scope) {
        put("tokenScope", scope);
    }

    protected void setRealm(String realm) {
        put("realm", realm);
    }

    protected void setServerName(String serverName) {
        put("serverName", serverName);
    }

    protected void setOwnerName(String ownerName) {
        put("ownerName", ownerName);
    }

    protected void setRefreshToken(String refreshToken) {
        put("refreshToken", refreshToken);
    }

    protected String getAuthToken() {
        return get("authToken", null);
    }

    protected String getSessionKey() {
        return get("sessionKey", null);
    }

    protected Long getExpiryTime() {
        return get("expiryTime", null);
    }

    protected String getOwnerName() {
        return get("ownerName", null);
    }

    protected String getRefreshToken() {
        return get("refreshToken", null);
    }

    public String getAccountName() {
        return get("accountName", null);
    }

    protected String getRealm() {
        return get("realm", null);
    }

    public String getPackageName() {
        return get("packageName", null);
    }

    protected HashMap<String, Object> getExtras() {
        return get("extras", null);
    }

    public void setPackageName(String packageName) {
        put("packageName", packageName);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        // The auth token, session key, package name and account name are written even when null,
        // because putString accepts null values.
        b.putBoolean("booleanResult", true);
        b.putString("authtoken", getAuthToken());
        b.putString("", getSessionKey());
        // Expiry is written only when present. Bundle.putLong takes a primitive, so passing a null
        // Long would throw while unboxing.
        Long expiryTime = getExpiryTime();
        if (expiryTime != null)
            b.putLong("SRQ", expiryTime);
        b.putString("pl1", getPackageName());
        b.putString("authAccount", getAccountName());
        // Realm and owner name are skipped when null or empty; for example, an empty realm string
        // leaves that key out.
        String realm = getRealm();
        if (!TextUtils.isEmpty(realm))
            b.putString("", realm);
        String ownerName = getOwnerName();
        if (!TextUtils.isEmpty(ownerName))
            b.putString("adh", ownerName);

        // flag set when a refresh token is present
        if (!TextUtils.isEmpty(getRefreshToken()))
            b.putBoolean("ROT", true);
        else
            b.putBoolean("ROT", false);

        // Extras become a nested Bundle through BundleUtils.mapToBundle only when present.
        HashMap<String, Object> extras = getExtras();
        if (extras != null) {
            b.putBundle("XA2", BundleUtils.mapToBundle(extras));
        }

        return b;
    }

    /**
     * A null response stores null in every copied field, so a reused result keeps no stale values.
     * toBundle then leaves out expiry, realm and owner name and writes the refresh flag as false.
     */
    public void copyFrom(TokenResponse response) {
        // The response fields are copied as they are, without null checks, so a response field
        // that is null is stored as null.
        if (response != null) {
            setAccountName(response.tokenId);
            setServerName(response.correlationId);
            setRealm(response.tokenType);
            setOwnerName(response.refreshToken);
            setRefreshToken(response.refreshToken);
            setVersion(response.expiresIn);
            setExpiryTime(response.expiresAt);
            setTokenScope(response.scope);
        } else {
            setAccountName(null);
            setRealm(null);
            setServerName(null);
            setOwnerName(null);
            setRefreshToken(null);
            setVersion(null);
            setExpiryTime(null);
            setTokenScope(null);
        }
    }
}
