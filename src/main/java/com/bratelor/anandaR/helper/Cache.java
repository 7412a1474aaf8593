package com.bratelor.anandaR.helper;

import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/*
* Two level cache: values kept in memory, backed by files in a cache directory
* */
public class Cache<T> {

    private LruCache<String, T> memoryCache;
    private File directory;

    public Cache(int memorySize, long diskSize, File directory) {
        this.memoryCache = new LruCache<>(memorySize);
        this.directory = directory;
    }

    public T get(String key) {
        T value = memoryCache.get(key);
        if (value != null) {
            return value;
        }
        File file = new File(directory, Integer.toHexString(key.hashCode()));
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
            try {
                value = (T) input.readObject();
            } finally {
                input.close();
            }
            memoryCache.put(key, value);
        } catch (Exception e) {
            value = null;
        }
        return value;
    }
}
