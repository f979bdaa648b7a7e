/*
 * Static helpers for files in the app's private internal storage, each named by a bare filename
 * that the Context resolves. Writing overwrites the whole file and turns any failure into an
 * unchecked exception. Reading only logs failures and returns whatever text it gathered. The other
 * helpers resolve the same path with getFileStreamPath to test, timestamp or delete the file, and
 * deleteFileTree also removes a directory with its contents.
 */
package com.caltavex.mytoodle;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {

    public static void writeFile(Context context, String filename, String data) {
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
        } catch (Exception x) {
            // Any failure, including an IOException from open or write, reaches the caller
            // unchecked, and the stream is still closed in finally.
            throw new RuntimeException(x);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String readFile(Context context, String filename) {
        String newLine = System.getProperty("line.separator");
        StringBuffer cachedContents = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
            String line;
            // Lines are appended as readLine returns them, without their terminators.
            while ( (line = reader.readLine()) != null ) {
                cachedContents.append(line);
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A missing file or a read error yields an empty string or the text read before the error,
        // never null.
        return cachedContents.toString();
    }

    public static boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        return file != null && file.exists();
    }

    public static boolean setLastModified(Context context, String filename, long timestamp) {
        File file = context.getFileStreamPath(filename);
        if (file != null && file.exists()) {
            file.setLastModified(timestamp);
            return true;
        }
        return false;
    }

    public static long getLastModified(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if (file != null && file.exists()) {
            return file.lastModified();
        }
        // 0 stands for a missing file.
        return 0;
    }

    public static boolean deleteFile(Context context, String filename) {
        if (fileExists(context, filename)) {
            File file = context.getFileStreamPath(filename);
            return file.delete();
        }
        return false;
    }

    public static void deleteFileTree(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        deleteRecursively(file);
    }

    /**
     * Children are deleted first because File.delete fails on a directory that still has entries.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) deleteRecursively(child);
        }
        file.delete();
    }

}
