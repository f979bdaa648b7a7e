/*
 * Decides whether a service's archive must be downloaded by fetching remote JSON metadata at most
 * once per six hours and comparing its hash with one stored in a per-service local file.
 * checkForUpdate records the service id and the parsed metadata, and updateHash and getMetaData
 * depend on both, so they belong after checkForUpdate on the same instance. The hash file also
 * acts as a timestamp: touch refreshes its modification time after each check, and isCheckDue
 * compares that time with now. Service ids 1, 2 and 3 map to fixed hash file names, versions and
 * subdirectories.
 */
package com.caltavex.mytoodle.d;

import android.content.Context;

import com.caltavex.mytoodle.FileUtils;
import com.caltavex.mytoodle.util.ToodleLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;

/**
 * Checks remote metadata and compares to local to know when to update.
 */
public class MetaManager {
    private ToodleLogger log = new ToodleLogger("MetaMgr", false);
    /**
     * Assigned only when checkForUpdate parses metadata without error; otherwise it keeps its
     * earlier value, which is null on a new instance.
     */
    private MetaData meta;
    /**
     * Stays -1 until checkForUpdate stores the caller's id; hash file lookups before then log an
     * unknown service and get null.
     */
    private int serviceId = -1;

    public MetaData getMetaData() {
        return meta;
    }

    /**
     * Updates hash with the latest one. Call this after verifying
     * that the data was downloaded and unzipped successfully.
     */
    public void updateHash(Context context) {
        // Uses the id stored by the last checkForUpdate call; the hash is only written over an
        // existing file and never created here.
        String fileName = getHashFileName(serviceId);
        if (fileName == null || fileName.isEmpty()) {
            log.error("Hash fileName name is empty or null!");
        } else if (!FileUtils.fileExists(context, fileName)) {
            log.error("Hash fileName does not exist for updating the hash!");
        } else {
            FileUtils.writeFile(context, fileName, meta.hash);
            log.debug("Updated hash to the latest: " + meta.hash);
        }
    }

    public void touch(Context context, int serviceId) {
        // The file is chosen by the stored id; the serviceId argument only feeds the debug message
        // below.
        String hashFileName = getHashFileName(this.serviceId);

        if (hashFileName == null || hashFileName.isEmpty()) {
            log.error("Hash fileName name is empty or null!");
        } else if (!FileUtils.fileExists(context, hashFileName)) {
            log.error("([Touch] Hash fileName does not exist! Creating one.");
            // Placeholder text gives the file a fresh modification time, and because needsUpdate
            // compares it with the remote hash it forces an update unless the remote hash equals
            // that text.
            FileUtils.writeFile(context, hashFileName, "dummyhashcontent");
        } else {
            // Only the timestamp changes, so the stored hash stays intact while the six-hour
            // window restarts.
            FileUtils.setLastModified(context, hashFileName, (new Date()).getTime());
            log.debug("Updated hash to the latest: " + getHashFileName(serviceId));
        }

    }

    private boolean isCheckDue(Context context, int serviceId) {
        boolean result = false;
        long now = (new Date()).getTime(); // Now time in UTC in milliseconds
        String hashFileName = getHashFileName(serviceId);
        // An unknown id has no hash file name, so no check is ever due for it.
        if (hashFileName != null) {
            long lastModified = FileUtils.getLastModified(context, getHashFileName(serviceId)); // timestamp of file modification
            log.debug("Time elapsed since last check " + (now - lastModified) / 1000 / 60 + " minutes.");
            // 6 * 60 * 60 * 1000 = 21,600,000 ms: a file touched 5 hours ago skips the check, one
            // touched 7 hours ago triggers it.
            if ((now - lastModified) > 60 * 60 * 6 * 1000) { // unless a fresh hash exists, we will proceed downloading
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks remote metadata for file and compares to local file to know when to update. If metafile does not exist then it is created.
     *
     * @param context   Context.
     * @param metaUrl   Url from where to fetch metadata.
     * @param serviceId Current service id.
     * @return True if update is needed, false otherwise.
     */
    public boolean checkForUpdate(Context context, String metaUrl, int serviceId) {
        boolean result = false;
        this.serviceId = serviceId;
        // When no check is due, returns false without any network access and leaves meta
        // unchanged.
        if (isCheckDue(context, serviceId)) {
            String jsonString = fetchMetaJson(metaUrl);
            log.debug("JSON from Toodledo: " + jsonString);
            // An empty body also means a non-200 status or I/O error, and touching here still
            // delays the next attempt by six hours.
            if (jsonString == null || jsonString.isEmpty()) {
                touch(context, serviceId);
            } else {
                try {
                    meta = new MetaData(jsonString, getSubDir(serviceId));
                    // needsUpdate runs before touch, so on a first run it writes the real remote
                    // hash rather than finding touch's placeholder.
                    result = needsUpdate(context, meta, serviceId);
                } catch (JSONException ex) {
                    log.error("Get metadata failed: " + ex.getLocalizedMessage());
                }
                // Touches even after a JSON error, which leaves result false and restarts the
                // six-hour window.
                touch(context, serviceId);
            }
        }
        return result;
    }

    /**
     * Checks if update is needed.
     */
    private boolean needsUpdate(Context context, MetaData meta, int serviceId) {
        boolean result = false;
        // The trimmed remote version must equal this build's expected one ("1" for every known
        // id), so " 1 " matches; any other version never requests an update.
        if (!(meta.version.trim().equals(getVersion(serviceId)))) {
            log.debug("Version mismatch, expected: " + getVersion(serviceId) + ", received: " + meta.version.trim());
            result = false;
        } else {
            String hashFileName = getHashFileName(serviceId);
            if (hashFileName != null && !hashFileName.isEmpty()) {
                // Clean up if hash is empty.
                if (meta.hash.isEmpty()) {
                    log.debug("Empty hash, cleaning up the directory.");
                    FileUtils.deleteFile(context, meta.fileName);
                    FileUtils.deleteFileTree(context, meta.subDir);
                } else if (!FileUtils.fileExists(context, hashFileName)) {
                    log.debug("Creating meta fileName: " + hashFileName + ", and writing hash: " + meta.hash);
                    // With no local hash yet, the remote hash is written here, before any
                    // download, and an update is requested.
                    FileUtils.writeFile(context, hashFileName, meta.hash);
                    result = true;
                } else {
                    String hash = FileUtils.readFile(context, hashFileName);
                    log.debug("Hash: " + hash);
                    // An unreadable or empty stored hash is replaced with the remote one and, like
                    // a missing file, requests an update.
                    if (hash == null || hash.isEmpty()) {
                        log.error("Hash file is corrupted, writing a new hash: " + meta.hash);
                        FileUtils.writeFile(context, hashFileName, meta.hash);
                        result = true;
                    } else {
                        // Otherwise an update is needed exactly when the stored and remote hash
                        // strings differ.
                        result = !hash.equals(meta.hash);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unknown ids return null, which every caller here treats as having no hash file.
     */
    private String getHashFileName(int serviceId) {
        switch (serviceId) {
            case 1:
                return "habits_hash.txt";
            case 2:
                return "outlines_hash.txt";
            case 3:
                return "lists_hash.txt";
            default:
                log.error("Unknown updater service: " + serviceId);
                return null;
        }
    }

    private String getVersion(int serviceId) {
        switch (serviceId) {
            case 1:
                return "1";
            case 2:
                return "1";
            case 3:
                return "1";
            default:
                log.error("Unknown updater service: " + serviceId);
                return "-1";
        }
    }

    /**
     * Unknown ids give an empty subdirectory name.
     */
    private String getSubDir(int serviceId) {
        switch (serviceId) {
            case 1:
                return "habits";
            case 2:
                return "outlines";
            case 3:
                return "lists";
            default:
                log.error("Unknown updater service: " + serviceId);
                return "";
        }
    }

    /**
     * Returns the body, or an empty string on a non-200 status or I/O error; connect and read each
     * time out after 5 seconds.
     */
    private String fetchMetaJson(String metaUrl) {
        StringBuilder sb = new StringBuilder();
        final BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpClient httpclient;
        httpclient = new DefaultHttpClient(httpParams);
        HttpGet httpRequest = new HttpGet(metaUrl);
        log.debug("Getting metadata from: " + metaUrl);
        try {
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                InputStream content = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so multi-line JSON is joined into one line,
                    // which JSONObject still parses.
                    sb.append(line);
                }
            } else {
                log.error("Failed to download file, status code: " + statusCode);
            }
        } catch (IOException ex) {
            log.error("Failed to download file, err: " + ex.getLocalizedMessage());
        } finally {
            // Closes the client's connection, and with it the response stream.
            httpclient.getConnectionManager().shutdown();
        }
        return sb.toString();
    }
}
