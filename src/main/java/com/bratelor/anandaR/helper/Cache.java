/*
 * Keeps values in an in-memory LruCache and also writes each one, by Java serialization, to a file
 * in the given directory, so get can fall back to disk after the memory copy is evicted. Values
 * must be Serializable for the disk copy to be written. put and get turn every disk error into a
 * skipped write or a miss.
 */
package com.bratelor.anandaR.helper;

import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/*
* Two level cache: values kept in memory, backed by files in a cache directory
* */
public class Cache<T> {

    private LruCache<String, T> memoryCache;
    private File directory;

    public Cache(int memorySize, long diskSize, File directory) {
        // LruCache counts entries by default, so memorySize here is a number of values, not bytes.
        this.memoryCache = new LruCache<>(memorySize);
        this.directory = directory;
    }

    public T get(String key) {
        T value = memoryCache.get(key);
        if (value != null) {
            return value;
        }
        // File names are the key's hash in hex. For example, key "a" hashes to 97 and is stored as
        // "61".
        File file = new File(directory, Integer.toHexString(key.hashCode()));
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream stream = new FileInputStream(file);
            try {
                ObjectInputStream input = new ObjectInputStream(stream);
                // a file holds its key, then its value: another key may have the same hash
                if (!key.equals(input.readObject())) {
                    return null;
                }
                // Unchecked cast, so a file holding another type fails only where the caller uses
                // the value, not here.
                value = (T) input.readObject();
            } finally {
                stream.close();
            }
            // A value read from disk goes back into memory, so the next get for this key skips the
            // file.
            memoryCache.put(key, value);
        } catch (Exception e) {
            // Any read or deserialization failure is reported as a miss.
            value = null;
        }
        return value;
    }

    public void put(String key, T value) {
        // The memory copy stays even if writing the file fails, and a later put with a key of the
        // same hash overwrites the file.
        memoryCache.put(key, value);
        try {
            ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(
                    new File(directory, Integer.toHexString(key.hashCode()))));
            try {
                output.writeObject(key);
                output.writeObject(value);
            } finally {
                output.close();
            }
        } catch (Exception e) {
        }
    }
}
