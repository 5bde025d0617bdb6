/*
 * Reads a server answer from JSON text parsed once in the constructor; a body that fails to parse
 * becomes RedirectParseException. A key counts as present only when it exists with a non-null
 * value.
 */
package auth.protocol;

import errors.RedirectParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An answer carried in a JSON body (the token endpoint's, or an ID token's payload).
 */
public class JsonAuthResponse extends ParsedRedirect {
    private final JSONObject json;
    private final String sessionState;

    public JsonAuthResponse(String body, String sessionState) throws RedirectParseException {
        try {
            this.json = new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            throw new RedirectParseException(e);
        }
        this.sessionState = sessionState;
    }

    @Override
    public boolean has(String key) {
        return json.has(key) && !json.isNull(key);
    }

    @Override
    protected String opt(String key) {
        if (!has(key)) {
            return null;
        }
        String value = json.optString(key);
        // An empty string is reported as null, as the query reader does, so get treats "" as
        // missing. optString also turns a number or boolean into text.
        return value.isEmpty() ? null : value;
    }

    @Override
    public Object getValue(String key) throws RedirectParseException {
        if (!has(key)) {
            throw new RedirectParseException();
        }
        return json.opt(key);
    }

    /** expires_in must be a JSON number. */
    @Override
    protected int getInt(String key) throws RedirectParseException {
        Object value = getValue(key);
        // Only a value the JSON parser produced as Integer passes: a string "3600" or a number
        // 3600.5 is rejected, unlike the base class, which parses text.
        if (!(value instanceof Integer)) {
            throw new RedirectParseException();
        }
        return (Integer) value;
    }
}
