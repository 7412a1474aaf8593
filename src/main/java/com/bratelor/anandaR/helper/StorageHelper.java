/*
 * Null-safe file checks: a null File gives false for both existence and deletion instead of
 * throwing.
 */
package com.bratelor.anandaR.helper;

import java.io.File;

public class StorageHelper {

    public static boolean hasExternalStorageFile(File file) {
        return file != null && file.exists();
    }

    public static boolean deleteExternalStorageFile(File file) {
        return file != null && file.delete();
    }
}
