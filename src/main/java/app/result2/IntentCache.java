/*
 * Keeps a process-wide static map from an intent key to the Intent built for it. Entries are added
 * from within the package and are not removed here.
 */
package app.result2;

import android.content.Intent;

import java.util.HashMap;

public class IntentCache {
    private final static HashMap<String, Intent> intents = new HashMap<>();

    public static Intent getIntent(String intentKey) {
        return intents.get(intentKey);
    }

    static void putIntent(String intentKey, Intent intent) {
        intents.put(intentKey, intent);
    }
}
