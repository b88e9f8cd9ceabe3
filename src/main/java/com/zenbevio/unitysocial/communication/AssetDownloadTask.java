/*
 * Downloads one manifest asset to a file, retrying failed attempts with growing waits, and reports
 * the start, success or failure of each attempt to analytics. The overridden download runs the
 * retry loop in the background. Each attemptDownload call times the inherited single download and
 * logs events tagged with the current retryCount. onPostExecute passes the final boolean to
 * onDownloadResult, which runs the callback in both outcomes and, on failure, first records an
 * error on the shared BundleManager.
 */
package com.zenbevio.unitysocial.communication;

import com.zenbevio.unitysocial.data.AnalyticsClient;
import com.zenbevio.unitysocial.data.AnalyticsEvents;
import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.logging.Logger;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Convenience extension of FileDownloadTask for assets that tracks analytics.
 */
class AssetDownloadTask extends FileDownloadTask {
    final BundleManager bundleManager;
    final BundleManager.ManifestAsset asset;
    final URL assetUrl;
    final Runnable callback;
    /**
     * Number of retries made so far, sent as try_count; the first attempt reports 0.
     */
    private int retryCount = 0;

    AssetDownloadTask(BundleManager bundleManager, URL url, File dest, BundleManager.ManifestAsset asset, URL assetUrl, Runnable callback) {
        super(url, dest);
        this.bundleManager = bundleManager;
        this.asset = asset;
        this.assetUrl = assetUrl;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return download((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDownloadResult((Boolean) result);
    }

    private void logDownloadFailure(long start) {
        Map<String, Object> def = new HashMap<String, Object>();
        def.put("try_count", retryCount);
        def.put("asset", asset.assetName);
        def.put("asset_url", assetUrl.toString());
        def.put("$duration", DataUtils.elapsedSeconds(start, System.nanoTime()));
        AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.prefetchAssetFailed, def);
    }

    private void logDownloadSuccess(long start) {
        Map<String, Object> def = new HashMap<String, Object>();
        def.put("try_count", retryCount);
        def.put("asset", asset.assetName);
        def.put("$duration", DataUtils.elapsedSeconds(start, System.nanoTime()));
        AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.prefetchAssetDone, def);
    }

    private void logDownloadStart() {
        Map<String, Object> def = new HashMap<String, Object>();
        def.put("try_count", retryCount);
        def.put("asset", asset.assetName);
        AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.prefetchAssetStart, def);
    }

    private boolean attemptDownload(Void... params) {
        long startTime = System.nanoTime();
        logDownloadStart();
        // Calls the inherited single download; calling this.download here would re-enter the retry
        // loop.
        boolean result = super.download(params);

        if (result) {
            logDownloadSuccess(startTime);
        } else {
            logDownloadFailure(startTime);
        }

        return result;
    }

    @Override
    protected Boolean download(Void... params) {
        boolean res;
        res = attemptDownload(params);

        // A retries value of -1 retries without limit; otherwise it caps total attempts, e.g.
        // retries 3 gives attempts with retryCount 0, 1 and 2, while 0 or 1 gives a single
        // attempt.
        while (!res && (asset.retries == -1 || (retryCount + 1) < asset.retries)) {
            retryCount++;
            // Waits double per retry: 2, 4 and then 8 seconds.
            int wait = (1 << retryCount); // 2 ^ retryCount
            Logger.error("Fetching asset " + assetUrl + " failed, retrying in "+ wait+" seconds");
            DelayScheduler.getInstance().delay(wait * 1000);
            res = attemptDownload(params);
        }

        return res;
    }

    protected void onDownloadResult(Boolean result) {
        // result was not successful
        if (!result) {
            // The shared errorMessage is what the manager's later steps check to skip installing;
            // the callback still runs so its asset countdown reaches zero.
            bundleManager.errorMessage = "Fetching asset " + assetUrl + " failed";
            Logger.error(bundleManager.errorMessage);
            callback.run();
        } else {
            callback.run(); // all good
        }
    }
}
