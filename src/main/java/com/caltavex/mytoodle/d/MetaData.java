/*
 * Holds one parsed metadata record for a downloadable archive: its remote path, bare file name,
 * version, expected hash and local target subdirectory.
 */
package com.caltavex.mytoodle.d;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaData {
    String fileName = null;
    String fullName = null;
    String version = null;
    String hash = null;
    String subDir = null;

    public MetaData() {
        fileName = "";
        version = "";
        hash = "";
        subDir = "";
    }

    /**
     * Throws JSONException if the file, hash or version key is missing; the subdirectory comes
     * from the caller, not from the JSON.
     */
    public MetaData(String meta, String subDir) throws JSONException {
        JSONObject json = new JSONObject(meta);
        fullName = json.getString("file");
        // Keeps only the text after the last slash, so "x/pack.zip" gives fileName "pack.zip"
        // while fullName keeps the whole path for building the download URL.
        if (fullName.contains("/"))
            fileName = fullName.substring(fullName.lastIndexOf('/') + 1, fullName.length());
        else
            fileName = fullName;
        hash = json.getString("hash");
        version = json.getString("version");
        this.subDir = subDir;
    }

    @Override
    public String toString() {
        return "MetaData{" +
                "fileName='" + fileName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", version='" + version + '\'' +
                ", hash='" + hash + '\'' +
                ", subDir='" + subDir + '\'' +
                '}';
    }
}
