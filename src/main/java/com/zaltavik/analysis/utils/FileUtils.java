/*
 * Gives the absolute path of the app's external files folder as a string rather than a File.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The app's external files folder, or "" when there is none.
     */
    public static String getExternalSDPath(Context context) {
        // This is null when shared storage is unavailable, for example unmounted, and callers then
        // get the empty string.
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }
}
