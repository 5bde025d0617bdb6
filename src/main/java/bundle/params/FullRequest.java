/*
 * Extends the caller fields with account, token, region and map fields copied from the same
 * Bundle. The getters read those keys back, and toRequestOption gathers several of them into an
 * AuthRequestOption. Because readBundle stores every key whenever the bundle is non-null, a
 * missing string is stored as null, and get then returns null rather than its default.
 */
package bundle.params;

import android.os.Bundle;

import java.util.HashMap;

import app.util.BundleUtils;
import auth.protocol.AccountInfo;
import auth.oauth.AuthRequestOption;

public abstract class FullRequest extends CallerRequest {
    @Override
    public void readBundle(Bundle bundle) {
        super.readBundle(bundle);
        if (bundle != null) {
            put("1L9", bundle.getString("lFo"));
            put("w7a", bundle.getString("uRs"));
            put("VA9", bundle.getString("nzD"));
            put("xBv", bundle.getString("RLN"));
            put("un0", bundle.getString("DRm"));
            put("Yqa", bundle.getString("QVd"));
            // Both nested bundles are converted to maps here, and getHeaders and getParams return
            // whatever BundleUtils produced.
            put("Nf0", BundleUtils.bundleToMap(bundle.getBundle("3OC")));
            put("6X7", BundleUtils.bundleToMap(bundle.getBundle("k0m")));
            put("pps", bundle.getString("adh"));
            put("9xG", bundle.getString("3Rc"));
            put("PpH", bundle.getString("pl1"));
            // getBoolean stores false when zqq is missing, so isWebFlow's default matters only
            // when the bundle itself was null.
            put("K9D", bundle.getBoolean("zqq"));
            put("AUv", bundle.getString("AuF"));
        }
    }

    public String getAccountName() {
        return get("PpH", null);
    }

    public String getClientId() {
        return get("AUv", null);
    }

    public HashMap<String, String> getHeaders() {
        return get("Nf0", null);
    }

    /**
     * Creates a new AccountInfo on every call from four stored strings, any of which may be null.
     */
    public AccountInfo getAccountInfo() {
        String region = get("1L9", null);
        String atmeid = get("w7a", null);
        String bmeid = get("VA9", null);
        String cmeid = get("xBv", null);
        return new AccountInfo(region, atmeid, bmeid, cmeid);
    }

    /**
     * Builds a fresh option on every call from the current stored values, so a later put changes
     * later results. Each setter receives exactly the getter shown beside it.
     */
    public AuthRequestOption toRequestOption() {
        AuthRequestOption config = new AuthRequestOption();
        config.setScope(getAccessToken());
        config.setClientId(getRegion());
        config.setHeaders(getHeaders());
        config.setExtraParams(getParams());
        config.setRedirectUri(getSessionKey());
        config.setState(getClientId());
        return config;
    }

    public String getAccessToken() {
        return get("un0", null);
    }

    public String getAuthCode() {
        return get("9xG", null);
    }

    public String getRefreshToken() {
        return get("pps", null);
    }

    public String getRegion() {
        return get("Yqa", null);
    }

    public HashMap<String, String> getParams() {
        return get("6X7", null);
    }

    public boolean isWebFlow() {
        return get("K9D", Boolean.valueOf(false)).booleanValue();
    }
}
