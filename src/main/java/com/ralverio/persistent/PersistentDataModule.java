/*
 * Exposes the manager to React Native as the "PersistentData" module. Each bridge method forwards
 * its arguments to the matching manager call and resolves the promise with the result. Reads
 * resolve with the stored string or null, while writes, removals and clears resolve with the
 * commit outcome. The two list methods turn a whole file into a WritableMap through
 * makeSerializable. The module builds its own manager through the constructor, not through
 * getInstance, so it keeps its own cache of opened files.
 */
package com.ralverio.persistent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;
import java.util.Set;

public class PersistentDataModule extends ReactContextBaseJavaModule {

    /**
     * Name under which the bridge registers this module, returned from getName.
     */
    private static final String RN_MODULE_NAME = "PersistentData";
    private final PersistentDataManager mPersistentDataManager;

    public PersistentDataModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mPersistentDataManager = new PersistentDataManager(reactContext);
    }

    @Override
    public String getName() {
        return RN_MODULE_NAME;
    }

    @ReactMethod
    public void getPersistentData(String key, Promise promise) {
        // Resolves with null when the key is missing from the default file.
        promise.resolve(mPersistentDataManager.getValue(key));
    }

    @ReactMethod
    public void getPersistentDataFromFile(String key, String fileBasename, Promise promise) {
        promise.resolve(mPersistentDataManager.getValueFromFile(key, fileBasename));
    }

    @ReactMethod
    public void setPersistentData(String key, String value, Promise promise) {
        Boolean res = mPersistentDataManager.setValue(key, value);
        promise.resolve(res);
    }

    @ReactMethod
    public void setPersistentDataFromFile(String key, String value, String fileBasename, Promise promise) {
        Boolean res = mPersistentDataManager.setValueInFile(key, value, fileBasename);
        promise.resolve(res);
    }

    @ReactMethod
    private void removePersistentData(String key, Promise promise) {
        Boolean res = mPersistentDataManager.remove(key);
        promise.resolve(res);
    }

    @ReactMethod
    private void removePersistentDataFromFile(String key, String fileBasename, Promise promise) {
        Boolean res = mPersistentDataManager.removeFromFile(key, fileBasename);
        promise.resolve(res);
    }

    @ReactMethod
    private void clearAllPersistentData(Promise promise) {
        Boolean ret = mPersistentDataManager.clearAll();
        promise.resolve(ret);
    }

    @ReactMethod
    private void clearAllPersistentDataFromFile(String fileBasename, Promise promise) {
        Boolean ret = mPersistentDataManager.clearAllFromFile(fileBasename);
        promise.resolve(ret);
    }

    @ReactMethod
    public void getAllPersistentData(Promise promise) {
        // Reads the default file, the one a null file name selects.
        Map<String, ?> searchResults = mPersistentDataManager.getAll2();
        // Convert the stored entries into a serializable format and return them through the promise
        WritableMap response = makeSerializable(searchResults);
        promise.resolve(response);
    }

    @ReactMethod
    public void getAllPersistentDataFromFile(String fileBasename, Promise promise) {
        Map<String, ?> searchResults = mPersistentDataManager.getAllFromFile(fileBasename);
        // Convert the stored entries into a serializable format and return them through the promise
        WritableMap response = makeSerializable(searchResults);
        promise.resolve(response);
    }

    /**
     * Copies each entry into a bridge map by its runtime type, because the bridge carries only
     * strings, booleans, numbers, null, arrays and maps. Long and Float values become doubles, so
     * a Long above 2^53 loses precision: 9007199254740993 arrives as 9007199254740992.
     */
    private WritableMap makeSerializable(Map<String, ?> map) {
        WritableMap wMap = Arguments.createMap();

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // A null value becomes a JavaScript null, so the key stays present in the result.
            if (value == null) {
                wMap.putNull(key);
            } else if (value instanceof String) {
                wMap.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                wMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                wMap.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                wMap.putDouble(key, (Long) value);
            } else if (value instanceof Float) {
                wMap.putDouble(key, (Float) value);
            } else if (value instanceof Set) {
                // A string set such as {"a", "b"} becomes the JavaScript array ["a", "b"], in
                // whatever order the Set iterates.
                WritableArray wArray = Arguments.createArray();
                Set<?> set = (Set<?>) value;

                // Only string elements of the set are kept
                for (Object element : set) {
                    if (element instanceof String) {
                        wArray.pushString((String) element);
                    }
                }
                wMap.putArray(key, wArray);
            } else {
                wMap.putString(key, value.toString()); // Default conversion to string
            }
        }

        return wMap;
    }
}
