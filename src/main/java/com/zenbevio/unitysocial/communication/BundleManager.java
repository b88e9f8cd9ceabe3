package com.zenbevio.unitysocial.communication;

import android.os.Bundle;

import com.zenbevio.unitysocial.data.AnalyticsClient;
import com.zenbevio.unitysocial.data.AnalyticsEvents;
import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.data.UnitySocialFileUtils;
import com.zenbevio.unitysocial.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *   BundleManager synchronises a local cache of bundle files with a remote manifest file. When supplied
 *   with a URL, it can download the manifest and all of the required resources. Failed resource downloads
 *   will be retried as specified in the manifest file.
 * </p>
 */
public class BundleManager {
    public static class BundleConfig {
        public String manifestUrl;                  // The url of the bundle's manifest.
        public boolean useCache = false;            // Should the manager try a previously stored manifest first?
        /**
         * -1 means no limit. Otherwise it is the total number of attempts, so 0 and 1 both mean a
         * single try.
         */
        public int maxRetries = -1;                 // How many times to try downloading the manifest
        public String storageDirectory =            // The local storage directory
                UnitySocialFileUtils.getPrefetchDirectory();
        public Map<String, String> headers = new HashMap<String, String>();  // HTTP headers
        public boolean embedMain = false;
    }

    private Bundle bundle;                          // Bundle details
    private List<ManifestAsset> resources;          // List of all required resources and their metadata
    private String mainUrl;                         // Url of the main javascript bundle

    private boolean usingCache = false;             // Are we using a cached manifest
    /**
     * Any failing step sets this, asset tasks included. Once it is non-null, completion callbacks
     * skip the directory rotation. No path here resets it to null.
     */
    String errorMessage = null;

    private final boolean embedMain;                   // Should we fetch the main.js as a local asset

    private String manifestUrl;                     // URL of manifest JSON object.
    private boolean checkCacheFirst;                // Should we retrieve a file from the cache?
    private int maxRetries;                         // How many times to try downloading the manifest
    private String storageDirectory;                // Local storage directory
    private ExecutorService executor = null;        // Lazily created executor.
    private Map<String, String> requestHeaders;     // HTTP headers

    /**
     *  Construct a bundle manager object
     */
    public BundleManager(BundleConfig config) {
        this.manifestUrl = config.manifestUrl;
        this.checkCacheFirst = config.useCache;
        this.maxRetries = config.maxRetries;
        this.storageDirectory = config.storageDirectory;
        this.requestHeaders = config.headers;
        this.embedMain = config.embedMain;
    }

    /**
     * Returns true if the Bundle is disabled.
     */
    public static boolean isDisabled(Bundle b) {
        // Bundle.getBoolean returns false when the key is absent, so a bundle without "disabled"
        // counts as enabled.
        return b.getBoolean("disabled");
    }

    /**
     * Return the ID of the Bundle.
     */
    public static String getBundleId(Bundle b) {
        return b.getString("id");
    }

    /**
     * Return the bundle version.
     */
    public static String getVersion(Bundle b) {
        return b.getString("v");
    }


    /**
     * Return the analytics server name if it exists.
     */
    public static String getAnalyticsServer(Bundle b) {
        Bundle s = b.getBundle("s");
        return (s == null ? null : s.getString("analytics_server"));
    }

    /**
     * Return the bundle details.
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Was the cached version of the manifest loaded?
     */
    public boolean isUsingCache() {
        return usingCache;
    }

    /**
     * Return an error message if one occurred (or null).
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Return the path to the current JavaScript bundle.
     */
    public String getMainUrl() {
        return mainUrl;
    }

    /**
     * Manually run this bundle given its manifest JSON.
     * @param manifestJson the manifest JSON
     * @param callback the completion callback
     */
    public void loadManifest(String manifestJson, final Runnable callback) {
        // Parse the manifest
        try {
            // Every path below runs callback exactly once. Callers tell success from failure by
            // getErrorMessage().
            JSONObject parsed = new JSONObject(manifestJson);
            if (!applyManifest(parsed)) {
                errorMessage = "Failed to apply manifest JSON";
                Logger.error(errorMessage);
                callback.run();
                return;
            }
        } catch (JSONException e) {
            errorMessage = "Failed to parse manifest JSON: " + e.getMessage();
            Logger.error(errorMessage);
            callback.run();
            return;
        }

        // Install the bundle
        applyOrDisable(new Runnable() {
            @Override
            public void run() {
                if (errorMessage != null) {
                    callback.run();
                } else {
                    try {
                        // Rotation happens only when no asset download set errorMessage, so
                        // ./current is replaced only after all assets reached ./new.
                        BundleManager.this.rotateDirectories();
                    } catch (IOException e) {
                        errorMessage = "Failed to install new bundle: " + e.getMessage();
                        Logger.error(errorMessage);
                        callback.run();
                        return;
                    }
                    callback.run(); // all good
                }
            }
        });
    }

    /**
     * Download and install the configured bundle.
     * @param callback the completion callback
     */
    public void install(final Runnable callback) {
        // Rotate the directories before starting
        try {
            // Rotating first promotes whatever an earlier run left in ./new to ./current. When the
            // renames succeed, this run's downloads start without a ./new directory.
            rotateDirectories();

        } catch (IOException e) {
            errorMessage = "Failed to install new bundle: " + e.getMessage();
            Logger.error(errorMessage);
            callback.run();
            return;
        }

        // Run on exit
        final Runnable installRunnable = new Runnable() {
            @Override
            public void run() {
                if (errorMessage != null) {
                    callback.run();
                } else {
                    try {
                        BundleManager.this.rotateDirectories();
                    } catch (IOException e) {
                        errorMessage = "Failed to install new bundle: " + e.getMessage();
                        Logger.error(errorMessage);
                        callback.run();
                        return;
                    }
                    callback.run(); // all good
                }
            }
        };

        // If useCache is set, then check the cached manifest files
        // Only if one of them exists, do we call applyManifest
        if (checkCacheFirst) {
            // A cached manifest still goes through applyOrDisable, so its assets are verified and
            // copied into ./new before installRunnable rotates.
            loadCachedManifest(new Runnable() {
                @Override
                public void run() {
                    // If we have a cached manifest we're done, otherwise go download the manifest file
                    if (bundle != null) {
                        installRunnable.run();
                    } else {
                        load(installRunnable);
                    }
                }
            });
        } else { // Download the manifest file anyway.
            load(installRunnable);
        }
    }

    /**
     * Load a fresh copy of the manifest file.
     * @param callback a completion callback.
     */
    public void load(final Runnable callback) {
        downloadManifest(new Runnable() {
            @Override
            public void run() {
                if (errorMessage != null) {
                    callback.run();
                } else {
                    applyOrDisable(callback);
                }
            }
        });
    }

    /**
     * Rotate the current working directory.
     * @throws IOException
     */
    private void rotateDirectories() throws IOException{
        // Delete the old directory
        File oldDir = new File(storageDirectory + "/old");
        // Order matters. ./old is removed first so ./current can be renamed onto it, and ./current
        // must move before ./new can take its name.
        if(oldDir.exists()) {
            UnitySocialFileUtils.removeDirectory(oldDir);
        }

        // Make the current new old
        File currDir = new File(storageDirectory + "/current");
        if(currDir.exists()) {
            currDir.renameTo(oldDir);
        }

        // Make the new one current
        File newDir = new File(storageDirectory + "/new");
        if(newDir.exists()) {
            newDir.renameTo(currDir);
        }
    }

    /**
     * Try to load a cached manifest from ./current or ./old and apply it as usual if one exists.
     */
    private void loadCachedManifest(final Runnable callback) {
        // Try loading the manifest from the current directory.
        if (readCachedManifest(storageDirectory + "/current/cached_manifest.json")) {
            // ./current is tried before ./old. The first copy that exists, matches manifestUrl and
            // applies is used.
            Logger.info("Using cached current manifest.");
            usingCache = true;
            applyOrDisable(callback);
            return;
        }

        // Try loading it from the old directory
        if (readCachedManifest(storageDirectory + "/old/cached_manifest.json")) {
            Logger.info("Using cached old manifest.");
            usingCache = true;
            applyOrDisable(callback);
            return;
        }

        // Neither cached copy applied. The caller decides whether to download.
        callback.run();
    }

    private boolean readCachedManifest(String manifestPath) {
        // If the cached manifest doesn't exist, abort
        File cachedManifestFile = new File(manifestPath);
        // Returns true only when the file exists, parses, carries a __sourceURL equal to
        // manifestUrl and is accepted by applyManifest.
        if (!cachedManifestFile.exists()) {
            return false;
        }

        // Read the cached manifest file
        String manifestInString = UnitySocialFileUtils.readFile(manifestPath, true);
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(manifestInString);

            // If manifest has sourceURL that doesn't match this.manifestURL, abort
            String sourceUrl = jsonObject.getString("__sourceURL");
            // applyManifest writes __sourceURL and saveManifest stores it, so a cache written for
            // another manifest URL is skipped. A missing __sourceURL throws and counts as
            // unreadable.
            if (!sourceUrl.equals(this.manifestUrl)) {
                Logger.info("Cached manifest was for the wrong url: " + sourceUrl);
                return false;
            }

        } catch (JSONException e) {
            Logger.error("Error parsing JSON: " + e.getMessage());
            return false;
        }

        return applyManifest(jsonObject);
    }

    /**
     * Copy the resource metadata required by resource downloader.
     * @param jsonObject the manifest file.
     */
    private boolean parseManifestResources(JSONObject jsonObject) {
        // The main URL field
        URL newMainURL;

        // Calculate the main bundle's URL
        try {
            URL manifestURL = new URL("file://" + getCurrentDirectory() + "/");
            newMainURL = new URL(manifestURL, jsonObject.getString("m"));
        } catch (JSONException e) { // if jsonobject m doesn't exist
            Logger.error("Missing main bundle path: " + e.getMessage());
            return false;
        } catch (MalformedURLException e) {
            Logger.error("Invalid URL in main bundle path: " + e.getMessage());
            return false;
        }

        // Parse the main bundle URL
        resources = new ArrayList<ManifestAsset>();
        // A file URL is stored as a plain path. Any other scheme is kept as a full URL.
        if (newMainURL.getProtocol().equals("file")) {
            mainUrl = newMainURL.getFile();
        } else {
            // bundle url
            mainUrl = newMainURL.toString();

            // If we require the embedded bundle, copy it into the list of assets.
            if (embedMain) {
                // With md5 null this entry never matches a local copy, so main.js is downloaded on
                // every install. Retries 3 allows three attempts, waiting 2 and then 4 seconds.
                ManifestAsset bundleEntry = new ManifestAsset();
                bundleEntry.assetName = "static/main.js";
                bundleEntry.localPath = "static/main.js";
                bundleEntry.remotePath = mainUrl;
                bundleEntry.md5 = null;
                bundleEntry.retries = 3;
                resources.add(bundleEntry);

                // now that this file is in the list of assets change the mainUrl to local resource
                mainUrl = getCurrentDirectory() + "/" + bundleEntry.localPath;
            }
        }

        // Add the resources
        try {
            // A missing "f" array or a malformed entry fails the whole manifest, even though
            // mainUrl has already changed.
            JSONArray files = jsonObject.getJSONArray("f");
            for (int i = 0; i < files.length(); i++) {
                ManifestAsset asset = ManifestAsset.fromJson(files.getJSONObject(i));
                resources.add(asset);
            }
        } catch (JSONException e) { // if we dont find the "f" label
            Logger.error("Error parsing manifest resources...");
            return false;
        }

        return true;
    }

    /**
     * Extracts boolean with fallback value
     */
    private boolean getBooleanOr(JSONObject jsonObject, String key, boolean fallback)
    {
        // A missing key, or a value that JSONObject cannot read as a boolean, yields the fallback.
        try {
            return jsonObject.getBoolean(key);
        }
        catch (JSONException err) {
            return fallback;
        }
    }

    /**
     * Apply a manifest file.
     * @param m The Bundle manifest file
     */
    private boolean applyManifest(JSONObject m) {
        // Need a manifest JSON to process
        if (m == null) {
            return false;
        }

        // Unless the bundle is disabled, we require the resource info
        if (getBooleanOr(m, "disabled", false) || parseManifestResources(m)) {
            // Set the details
            try {
                bundle = DataUtils.jsonToBundle(m);
                // __sourceURL lets readCachedManifest later reject this manifest for another URL.
                // "l" records the directory the assets end up in.
                bundle.putString("__sourceURL", manifestUrl);
                bundle.putString("l", getCurrentDirectory());
                return true;
            } catch (JSONException e) {
                Logger.error("Error creating bundle details...");
                return false;
            }
        }

        return false;
    }

    /**
     * Get the path to the current working directory.
     * @return path
     */
    private String getCurrentDirectory() {
        return storageDirectory + "/current";
    }

    /**
     * Download the manifest file and parse it into bundle info.
     * This function needs to specify a callback to apply the manifest
     * @param callback
     */
    private void downloadManifest(final Runnable callback) {
        URL addr;
        try {
            addr = new URL(manifestUrl);
        } catch (MalformedURLException e) {
            errorMessage = "Malformed manifest URL: " + e.getMessage();
            Logger.error(errorMessage);
            callback.run();
            return;
        }

        new JsonFetchTask(addr, requestHeaders) {
            private int retryCount = 0;

            @Override
            protected Object doInBackground(Object[] params) {
                return fetch((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object manifest) {
                handleManifestResult((JSONObject) manifest);
            }

            protected void handleManifestResult(JSONObject m) {
                // A null result after all retries also lands here and fails in applyManifest.
                // callback runs exactly once either way.
                if (!applyManifest(m)) { // Abort when the manifest could not be downloaded or applied
                    Logger.error("Something went wrong. Could not download manifest.");
                    errorMessage = "Failed to download manifest from " + addr;
                    callback.run();
                } else {
                    callback.run();
                }
            }

            private void logManifestFailure(long start) {
                Map<String, Object> def = new HashMap<String, Object>();
                def.put("try_count", retryCount);
                def.put("manifest_url", addr.toString());
                def.put("$duration", DataUtils.elapsedSeconds(start, System.nanoTime()));
                AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.prefetchManifestFailed, def);
            }

            private void logManifestSuccess(long start) {
                Map<String, Object> def = new HashMap<String, Object>();
                def.put("try_count", retryCount);
                def.put("$duration", DataUtils.elapsedSeconds(start, System.nanoTime()));
                AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.prefetchManifestDone, def);
            }

            private void logManifestStart() {
                Map<String, Object> def = new HashMap<String, Object>();
                def.put("try_count", retryCount);
                AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.prefetchManifestStart, def);
            }

            private JSONObject attemptManifestDownload(Void... params) {
                long startTime = System.nanoTime();
                logManifestStart();
                JSONObject res = super.fetch(params);

                if (res != null) {
                    logManifestSuccess(startTime);
                } else {
                    logManifestFailure(startTime);
                }

                return res;
            }

            @Override
            protected JSONObject fetch(Void... params) {
                JSONObject res;
                res = attemptManifestDownload(params);

                // Same rule as the asset tasks: -1 retries without limit, otherwise maxRetries is
                // the total attempt count. The 2, 4, 8 second waits happen on the executor thread.
                while (res == null && (maxRetries == -1 || (retryCount + 1) < maxRetries)) {
                    retryCount++;
                    int wait = (1 << retryCount); // 2 ^ retryCount
                    Logger.error("Failed to download manifest from " + addr + " - retrying in " + wait + " seconds");
                    DelayScheduler.getInstance().delay(wait * 1000);
                    res = attemptManifestDownload(params);
                }

                return res;
            }
        }.executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Start downloading resources if appropriate.
     */
    private void applyOrDisable(final Runnable callback) {
        //  If the bundle is disabled then disable the library.
        if (isDisabled(bundle)) {
            Logger.info("Disabling unity social.");
            // Deleting all three cached copies stops a later cached start from reusing a manifest
            // for a bundle that is now disabled.
            removeCachedManifests();
            callback.run();
        } else {
            // Start downloading resources.
            downloadResources(new Runnable() {
                @Override
                public void run() {
                    // Save the manifest file in the new directory.
                    saveManifest(callback);
                }
            });
        }
    }

    public void removeCachedManifests() {
        UnitySocialFileUtils.removeFile(new File(storageDirectory + "/current/cached_manifest.json"));
        UnitySocialFileUtils.removeFile(new File(storageDirectory + "/old/cached_manifest.json"));
        UnitySocialFileUtils.removeFile(new File(storageDirectory + "/new/cached_manifest.json"));
    }

    /**
     * Save the manifest file.
     * @param callback
     */
    private void saveManifest(Runnable callback) {
        try {
            // The manifest is written into ./new so it is promoted together with the assets it
            // describes. Failures below are only logged, and the callback still runs without an
            // offline copy.
            String path = storageDirectory + "/new/cached_manifest.json";

            if (UnitySocialFileUtils.ensureContainingDirectory(new File(path))) {
                if (!UnitySocialFileUtils.writeFile(path, DataUtils.bundleToJson(bundle).toString())) {
                    Logger.error("Failed to save manifest - bundle will not be available offline!");
                }
            } else {
                Logger.error("Failed to create directory for manifest - bundle will not be available offline!");
            }
        } catch (JSONException e) {
            Logger.error("Failed to serialize the bundle details as JSON: " + e.getMessage());
        }

        // Run the callback
        callback.run();
    }

    /**
     * Fetch all of the resources
     * @param callback
     */
    private void downloadResources(final Runnable callback) {
        // An empty list must finish here. A countdown starting at 0 would go negative and never
        // call back.
        if (resources.size() < 1) {
            callback.run();
            return;
        }

        // Each downloadResource call must run its callback exactly once, on success or failure, or
        // the final callback never fires.
        CountdownRunnable countdown = new CountdownRunnable(callback, resources.size());
        for (ManifestAsset resource : resources) {
            downloadResource(resource, countdown);
        }
    }

    /**
     * Download a single resource asset.
     * @param asset
     * @param cb
     */
    private void downloadResource(final ManifestAsset asset, final Runnable cb) {
        File destFile = new File(storageDirectory + "/new/" + asset.localPath);

        // The asset must resolve to a location inside the new directory
        if (!isInsideDirectory(new File(storageDirectory + "/new"), destFile)) {
            // Failure still counts down. The errorMessage set here later stops the rotation.
            errorMessage = "Invalid local path for asset: " + asset.localPath;
            Logger.error(errorMessage);
            cb.run();
            return;
        }

        // Attempt to open the dest directory for writing
        if (!UnitySocialFileUtils.ensureContainingDirectory(destFile)) {
            errorMessage = "Failed to create directory for file: " + destFile;
            Logger.error(errorMessage);
            cb.run();
            return; // TODO: Use something better than callback switches
        }

        // If we have a valid copy, use that
        if (tryLocalCopy(asset, destFile)) {
            cb.run();
            return;
        }

        // Otherwise fetch the file
        fetchAsset(asset, destFile, cb);
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".", ".." and symbolic links before the comparison, so an
            // "lf" like "../x" is rejected. An I/O error counts as outside.
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling such as <storage>/new2 from passing as a
            // prefix match of <storage>/new.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean tryLocalCopy(ManifestAsset asset, File destFile) {
        // No need to go further if new and asset is valid
        if (isFileValid(asset, destFile)) {
            return true;
        }

        // See if we can steal from ./current
        File existingFileInCurrent = new File(storageDirectory + "/current/" + asset.localPath);
        if (isFileValid(asset, existingFileInCurrent) &&
                UnitySocialFileUtils.copyFile(existingFileInCurrent, destFile)) {
            return true;
        }

        // See if we can steal from ./old
        File existingFileInOld = new File(storageDirectory + "/old/" + asset.localPath);
        if (isFileValid(asset, existingFileInOld) &&
                UnitySocialFileUtils.copyFile(existingFileInOld, destFile)) {
            return true;
        }

        return false;
    }

    private boolean isFileValid(ManifestAsset asset, File file) {
        // An asset without md5 is never valid, so it is always downloaded. The hash comparison
        // ignores case.
        return file.exists() &&
                asset.md5 != null &&
                DataUtils.md5File(file).equalsIgnoreCase(asset.md5);
    }

    private void fetchAsset(final ManifestAsset asset, File destFile, Runnable cb) {
        // Resolve the resource URL
        URL addr;
        try {
            addr =  resolveAssetUrl(asset);
        } catch (MalformedURLException e) {
            errorMessage = "Malformed url: " + e.getMessage();
            Logger.error(errorMessage);
            cb.run();
            return; // TODO: Use something better than callback switches
        }

        // The resolved URL is passed twice: once to download from, and once for log and analytics
        // text.
        new AssetDownloadTask(this, addr, destFile, asset, addr, cb).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Resolve the URL for the resource relative to the base URL.
     * @param resource
     * @return the resolved URL
     * @throws MalformedURLException if the URL cannot be resolved
     */
    private URL resolveAssetUrl(ManifestAsset resource) throws MalformedURLException {
        return resolveUrl(resource.remotePath);
    }

    /**
     * Resolve a path relative to the base URL.
     * @param path to be resolved
     * @return the resolved URL
     * @throws MalformedURLException
     */
    private URL resolveUrl(String path) throws MalformedURLException {
        // remotePath is resolved against "b", which is itself resolved against the manifest URL.
        // With a manifest at .../a/manifest.json, "b" = "v2/" and "rf" = "img.png", the result is
        // .../a/v2/img.png. Without the slash in "b" it would be .../a/img.png.
        URL base = new URL(manifestUrl);
        URL bundleRoot = new URL(base, bundle.getString("b"));

        return new URL(bundleRoot, path);
    }

    private ExecutorService getExecutor() {
        if (executor == null) {
            // One cached pool serves the manifest task and all asset tasks. Assets therefore
            // download in parallel, and a backoff wait holds only its own thread.
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * Convenience class to keep track of countdowns.
     * It is used to work out when all of the assets have been downloaded.
     */
    private static class CountdownRunnable implements Runnable {
        private int remaining = 0;
        private Runnable callback;

        CountdownRunnable(Runnable callback, int count) {
            this.callback = callback;
            this.remaining = count;
        }

        @Override
        public void run() {
            // The callback fires only on the call that brings the count to exactly zero. Extra
            // calls after that do nothing.
            remaining--;

            if(remaining == 0)
            {
                callback.run();
            }
        }
    }

    /**
     * An asset that can be cached.
     */
    static class ManifestAsset {
        String localPath;               // The local path name for the file
        String remotePath;              // The path relative to the bundle root for the resource
        String assetName;               // A nice identifer for the asset
        String md5 = null;              // The MD5 hash of the file
        int retries = 0;                // The number of times to try and download
        List<String> platforms;         // Platforms the file is used on

        private ManifestAsset() {}

        /**
         * Parse a JSONObject into a ManifestAsset instance.
         * @param json
         * @return ManifestAsset
         * @throws JSONException
         */
        static ManifestAsset fromJson(JSONObject json) throws JSONException
        {
            ManifestAsset asset = new ManifestAsset();
            // "lf" and "rf" are required and throw when missing. assetName reuses the local path.
            asset.localPath = json.getString("lf");
            asset.remotePath = json.getString("rf");
            asset.assetName = asset.localPath;
            // Without "r", retries stays 0, which still allows one attempt.
            if (json.has("r")) {
                asset.retries = json.getInt("r");
            }
            if (json.has("md5")) {
                asset.md5 = json.getString("md5");
            }

            // Get the platforms
            ArrayList<String> platforms = new ArrayList<>();

            if (json.has("p"))
            {
                JSONArray jsonPlatforms = json.getJSONArray("p");
                int platformCount = jsonPlatforms.length();
                for (int i = 0; i < platformCount; i++) {
                    String platform = jsonPlatforms.getString(i);
                    platforms.add(platform);
                }
            }
            // This is never null: it is an empty list when "p" is absent.
            asset.platforms = platforms;

            return asset;
        }

        @Override
        public String toString() {
            return ("Local File: " + localPath + " MD5: " + md5 + " Retries: " + retries + " Platforms: " + platforms);
        }
    }
}
