/*
 * Fetches a service's zip archive into app-private storage, checks its MD5 digest against the
 * metadata hash and extracts it into the service subdirectory. downloadUpdate drives the sequence:
 * downloadFile reads the whole body into memory before writing the zip, verifyHash deletes the zip
 * on mismatch, and unzip replaces the subdirectory's contents. Once an unzip is attempted the zip
 * is deleted either way, and a failed unzip also removes the subdirectory.
 */
package com.caltavex.mytoodle.d;

import android.content.Context;

import com.caltavex.mytoodle.FileUtils;
import com.caltavex.mytoodle.util.ToodleLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handles downloading and unpacking a zip file.
 */
public class UpdateDownloader {
    /**
     * Resolves names against app-private files through getFileStreamPath and is passed to every
     * FileUtils call.
     */
    private Context context;
    private ToodleLogger log = new ToodleLogger("DownloadMgr", false);

    public UpdateDownloader(Context context) {
        this.context = context;
    }

    public boolean downloadUpdate(MetaData meta, String fileUrl) {
        boolean result = false;
        // Adds a slash only when the base lacks one: bases "host" and "host/" with fullName
        // "x/p.zip" both give "host/x/p.zip"; an empty base throws
        // StringIndexOutOfBoundsException.
        String fullfileUrl = fileUrl +
                (fileUrl.substring(fileUrl.length() - 1).equals("/") ? "" : "/") + meta.fullName;
        log.debug("Starting download from: " + fullfileUrl);
        // Nothing is deleted here when the download fails; verifyHash removes a zip whose digest
        // does not match.
        if (downloadFile(fullfileUrl, meta)) {
            if (unzip(meta)) {
                FileUtils.deleteFile(context, meta.fileName);
                result = true;
            } else {
                // A failed unzip removes both the zip and whatever was extracted, leaving no
                // subdirectory for the service.
                FileUtils.deleteFile(context, meta.fileName);
                FileUtils.deleteFileTree(context, meta.subDir);
            }
        }
        return result;
    }

    /**
     * Unzips a file into the internal storage.
     *
     * @param meta Metadata of the downloaded zip; its sub directory is the destination.
     * @return True if success, false on any exception.
     */
    public boolean unzip(MetaData meta) {
        // First, delete all old files.
        FileUtils.deleteFileTree(context, meta.subDir);

        File zipFile = context.getFileStreamPath(meta.fileName);
        String folder = context.getFileStreamPath(meta.subDir).getPath();
        // mkdir creates only the last level and returns false if the folder already exists, so it
        // depends on the deletion above.
        boolean success = new File(folder).mkdir();
        if (!success) {
            log.error("Could not create a directory before unzipping.");
            return false;
        }

        ZipFile zipinput = null;
        try {
            zipinput = new ZipFile(zipFile);

            int size = zipinput.size();
            // Archives with fewer than 10 entries, directories included, are rejected before
            // extraction, and downloadUpdate then removes the empty folder.
            if (size < 10) {
                log.error("Zipfile has too few entries (<10).");
                return false;
            }
            final int BUFFER = 1024;
            // The trailing separator keeps the prefix check exact, so a sibling such as "habits2"
            // does not pass for "habits".
            String folderPath = new File(folder).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> files = zipinput.entries();
            while (files.hasMoreElements()) {
                ZipEntry zipEntry = files.nextElement();
                File destinationFilePath = new File(folder, zipEntry.getName());
                // An entry whose canonical path leaves the folder, such as "../x", stops the whole
                // extraction with false.
                if (!destinationFilePath.getCanonicalPath().startsWith(folderPath)) {
                    log.error("Zip entry is outside of the target directory: " + zipEntry.getName());
                    return false;
                }
                // mkdirs also returns false when the directories already exist, so the logged
                // error does not by itself mean failure, and extraction continues either way.
                success = destinationFilePath.getParentFile().mkdirs();
                if (!success)
                    log.error("Could not create directories while unzipping.");
                if (!zipEntry.isDirectory()) {
                    log.debug("Unzipping: " + destinationFilePath);
                    BufferedInputStream is = new BufferedInputStream(zipinput
                            .getInputStream(zipEntry));
                    int count;
                    byte data[] = new byte[BUFFER];
                    FileOutputStream fos = new FileOutputStream(destinationFilePath);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            BUFFER);
                    try {
                        // Copies in 1024-byte chunks until read returns -1; the finally block
                        // closes both streams even if a write fails.
                        while ((count = is.read(data, 0, BUFFER))
                                != -1) {
                            dest.write(data, 0, count);
                        }
                    } finally {
                        is.close();
                        dest.close();
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Unzip failed: " + ex.getLocalizedMessage());
            return false;
        } finally {
            // Closes the archive on every path, including the early false returns inside the try.
            try {
                if (zipinput != null)
                    zipinput.close();
            } catch (IOException ex) {
                log.error("Unzip file close failed: " + ex.getLocalizedMessage());
            }
        }
        return true;
    }

    /**
     * Downloads a file with MD5 hash checking.
     *
     * @param fileUrl Url from which to download.
     * @param meta    File metadata, needs "fileName" and "hash".
     * @return True if success, false on any failure.
     */
    public boolean downloadFile(String fileUrl, MetaData meta) {
        boolean result = false;
        String zipHash;
        try {
            int len;
            File destFile = context.getFileStreamPath(meta.fileName);
            log.debug("From url: " + fileUrl + ", destination path: " + destFile.getAbsolutePath() + ", name: " + meta.fileName);

            URL url = new URL(fileUrl);
            URLConnection ucon = url.openConnection();

            DataInputStream is;

            ucon.setConnectTimeout(5000);
            ucon.setReadTimeout(5000);

            // Check length before allocating a large array.
            len = ucon.getContentLength();
            // A missing (-1) or zero Content-Length aborts before the buffer is sized, so the
            // body's length must be known up front.
            if (len <= 0) {
                log.error("URL content length is " + len);
                return false;
            }

            // Read the whole file and calculate its MD5 digest.
            is = new DataInputStream(ucon.getInputStream());
            byte[] content;
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            // The whole body is held in memory; readFully throws EOFException, an IOException, if
            // the stream ends before len bytes.
            content = new byte[len];
            try {
                is.readFully(content);
            } finally {
                is.close();
            }
            md5Digest.update(content, 0, len);

            // Save to file.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(destFile));
            try {
                out.write(content);
                out.flush();
            } finally {
                out.close();
            }

            zipHash = toHex(md5Digest.digest());
            log.debug("Download done, digest: " + zipHash);
        } catch (NoSuchAlgorithmException ex) {
            log.error("Cannot get MD5 algorithm: " + ex.getLocalizedMessage());
            return false;
        } catch (FileNotFoundException ex) {
            log.error("Failed to download file, err: " + ex.getLocalizedMessage());
            return false;
        } catch (IOException ex) {
            log.error("Failed to download file, err: " + ex.getLocalizedMessage());
            return false;
        }
        // Reached only when no exception occurred, so zipHash is assigned by this point.
        result = verifyHash(zipHash, meta);
        return result;
    }

    /**
     * Verifies a downloads hash code against one in meta file.
     *
     * @param hash Hash calculated for downloaded file.
     * @param meta File's metadata.
     * @return True if hashes match, false otherwise.
     */
    private boolean verifyHash(String hash, MetaData meta) {
        boolean result;
        // Exact comparison against toHex's lowercase output, so an uppercase remote hash never
        // matches.
        if (hash.equals(meta.hash)) {
            log.debug("Comparing zip hash to meta hash...they are equal.");
            result = true;
        } else {
            log.debug("Comparing zip hash to meta hash...the differ. Deleting zip. ");
            FileUtils.deleteFile(context, meta.fileName);
            result = false;
        }
        return result;
    }

    private String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            // The & 0xFF undoes sign extension, and values below 0x10 are padded: byte 0x0A gives
            // "0a", byte -1 gives "ff".
            if ((aB & 0xFF) < 0x10) {
                sb.append("0").append(Integer.toHexString(aB & 0xFF));
            } else {
                sb.append(Integer.toHexString(aB & 0xFF));
            }
        }
        return sb.toString();
    }
}
