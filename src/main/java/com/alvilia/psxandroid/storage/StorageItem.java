/*
 * Carries one stored value's key id, key, tag and sealed bytes, each set once in the constructor
 * and read back through a getter.
 */
package com.alvilia.psxandroid.storage;

/** One stored value: its key, the page's tag (its format), the encrypted data and the id of the key it was encrypted with. */
public class StorageItem {

    private final String keyId;
    private final String key;
    private final String tag;
    /**
     * The array is kept and returned as given, not copied, so changing it from outside changes
     * this item.
     */
    private final byte[] data;

    public StorageItem(String keyId, String key, String tag, byte[] data) {
        this.keyId = keyId;
        this.key = key;
        this.tag = tag;
        this.data = data;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKey() {
        return key;
    }

    public String getTag() {
        return tag;
    }

    public byte[] getData() {
        return data;
    }
}
