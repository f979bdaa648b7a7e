/*
 * Runs one service's update in two calls: checkForUpdate creates a MetaManager and asks whether
 * new data is due, then downloadUpdate fetches and unpacks the archive using the metadata that
 * manager parsed and, on success, records the new hash.
 */
package com.caltavex.mytoodle.d;

import android.content.Context;

import com.caltavex.mytoodle.util.ToodleLogger;

public class UpdaterService {
    protected static String tag = "UpdaterServiceImpl";
    private ToodleLogger log = new ToodleLogger(tag, false);
    private int serviceId;
    private String downloadUrl;
    private MetaManager metaManager;
    private Context context;
    private String metaUrl;

    public UpdaterService(Context context, int serviceId, String downloadUrl, String metaUrl) {
        this.context = context;
        this.serviceId = serviceId;
        this.downloadUrl = downloadUrl;
        this.metaUrl = metaUrl;
        log.debug("Service: " + this.serviceId + ", downloadUrl: " +  downloadUrl + ", metaUrl:" +  metaUrl);
    }

    public boolean checkForUpdate() {
        metaManager = new MetaManager();
        return metaManager.checkForUpdate(context, metaUrl, serviceId);
    }

    /**
     * Must follow checkForUpdate on the same instance, since metaManager and its parsed metadata
     * only exist after that call.
     */
    public boolean downloadUpdate() {
        UpdateDownloader downloader = new UpdateDownloader(context);
        log.debug("Starting a download with: " + metaManager.getMetaData().toString());
        if (downloader.downloadUpdate(metaManager.getMetaData(), downloadUrl)) {
            log.debug("Update was successful.");
            metaManager.updateHash(context);
            return true;
        } else {
            log.debug("DownloadUpdate finished.");
            return false;
        }
    }
}
