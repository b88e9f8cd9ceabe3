/*
 * Starts the SDK and runs an embedded React Native app as an overlay on the host activity.
 * initialize() wires analytics, broadcast receivers and activity lifecycle callbacks, then loads a
 * script bundle through BundleManager. When loading ends, onBundleLoaded either builds a
 * ReactInstanceManager or marks the SDK as disabled. The React view is mounted only once both the
 * instance exists and a module name has been given through attachToWindow. Public setters write
 * into the shared launchOptions Bundle so a later mount sees them, and most also push a live event
 * through ReactEventBridge. Crashes, reloads and deinit requests arrive as local broadcasts and go
 * through teardown().
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.BV.LinearGradient.LinearGradientPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.facebook.react.shell.MainReactPackage;
import com.lwansbrough.RCTCamera.RCTCameraPackage;
import com.rnfs.RNFSPackage;
import com.zenbevio.unitysocial.internal.annotation.Keep;
import com.zenbevio.unitysocial.communication.BundleManager;
import com.zenbevio.unitysocial.communication.DelayScheduler;
import com.zenbevio.unitysocial.communication.GameServicesNativeWrapper;
import com.zenbevio.unitysocial.data.AnalyticsClient;
import com.zenbevio.unitysocial.data.AnalyticsEvents;
import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.data.SyncStringSet;
import com.zenbevio.unitysocial.pushnotification.PushNotificationManager;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;
import com.zenbevio.unitysocial.util.DeviceIdProvider;
import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.modules.USBridgeModule;
import com.zenbevio.unitysocial.views.hostsupport.OverlayController;
import com.unity3d.rctavplayer.RCTAVPlayerPackage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main SDK implementation.
 */
class UnitySocialImpl extends UnitySocial implements ReactInstanceManager.ReactInstanceEventListener {
    private static final String TAG = "HeyPlayImpl";

    /**
     * Null means no override was accepted, so getManifestServer builds a density-based default URL
     * on every call.
     */
    private String manifestServer = null;
    private String clientId = null;
    private String moduleName = null;
    private Bundle colorTheme = null;
    /**
     * Set only at the end of initialize(); a second call returns early and registers nothing
     * twice.
     */
    private boolean initialized = false;
    private ReactInstanceManager reactInstanceManager;
    /**
     * Set by onReactContextInitialized and cleared by teardown; entryPointClicked uses it to
     * choose between the loading dialog and forwarding the URL.
     */
    private boolean reactContextReady = false;
    /**
     * True after the bundle reports itself disabled, after teardown, or after deinitialize;
     * initReactNative resets it to false.
     */
    private boolean deinitialized = false;
    private AlertDialog loadingDialog = null;
    private AlertDialog connectionDialog = null;
    /**
     * Makes attachTask call onHostResume only for the first mount of each React instance; teardown
     * resets it.
     */
    private boolean hostResumed = false;
    /**
     * Initial properties handed to startReactApplication on every mount, so values set before
     * mounting still reach the JS app.
     */
    private Bundle launchOptions = new Bundle();
    private UnitySocial.Listener listener = null;
    /**
     * True between a successful initReactNative and the next teardown; it is also what isReady
     * reports.
     */
    private boolean reactInitialized = false;
    private BundleManager bundleLoader;
    /**
     * System.nanoTime() taken when entry point updates start, used to compute the shown duration
     * when they stop.
     */
    private long entryPointStartTime = 0;
    private String gameServicesId;
    private String gameServicesSecret;
    private Bundle entryPointSettings = null;
    /**
     * Starts as a map with imageURL and notificationCount; initReactNative clears and refills
     * whatever map is current.
     */
    private Map<String,Object> entryPointState = new HashMap<>();
    /**
     * Holds the accumulated user tags; every add or remove rewrites the full array into
     * launchOptions.
     */
    private SyncStringSet userTagHolder = new SyncStringSet();
    /**
     * Created on the UI thread, so the crash recovery posted through it runs there.
     */
    private Handler uiHandler;

    @Override
    public void initialize(final Activity activity, String clientId, PushNotificationOptions options) {
        // A repeated call only logs a warning and leaves all existing state unchanged.
        if (initialized) {
            Log.w(TAG, "HeyPlay already initialized...");
            return;
        }

        // The Handler takes the looper of the thread it is built on, so it is created inside
        // runOnUiThread; the assignment happens asynchronously and the rest of initialize does not
        // wait for it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                uiHandler = new Handler();
            }
        });

        this.clientId = clientId;
        // Bound to the main looper; the pause callback clears all of its pending work.
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        // The analytics client is initialized before the first superproperty or track call so
        // those calls have a client ID to attach to.
        AnalyticsClient.getInstance().initialize(activity.getApplicationContext(), "https://analytics.sdk-vendor.example", this.clientId);
        AnalyticsClient.getInstance().registerSuperProperty("client_id", clientId);
        AnalyticsClient.getInstance().registerSuperProperty("sdk_version", "0.15.0");
        AnalyticsClient.getInstance().track(AnalyticsEvents.sdkInit);

        // Both operands are the same literal, so the equality holds and the suffix is the empty
        // alternative.
        String variant = "production".equals("production") ? "" : String.format(" (%s)", "production");
        Logger.info("Initializing HeyPlay SDK version %s%s with client ID %s", "0.15.0", variant, clientId);

        // The tracker supplies the current activity that later dialog and attach code reads, and
        // forwards lifecycle events to LifecycleCallbacks.
        ActivityTracker.setMainActivity(activity);
        ActivityTracker.setListener(new LifecycleCallbacks());

        // Receivers use the application context's local broadcast manager, so only in-process
        // senders such as the bridge module reach them.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity.getApplicationContext());
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This broadcast marks the JS side as ready to run; it reports success to the
                // listener and passes the React context to the event bridge.
                notifyInitResult(true);

                // A loading dialog shown by an earlier entry point click is closed here, and an
                // empty URL is sent so JS clears the pending entry point.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    clearNotification();
                }
            }
        }, new IntentFilter("executeRunAfterInit"));

        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a change to connected closes the no-connection dialog; a lost-connection
                // broadcast is ignored.
                if (intent.getBooleanExtra(DelayScheduler.EXTRA_CONNECTED, false)) {
                    if (connectionDialog != null) {
                        connectionDialog.dismiss();
                        connectionDialog = null;
                        clearNotification();
                    }
                }
            }
        }, new IntentFilter(DelayScheduler.ACTION_CONNECTIVITY_CHANGED));

        // These four receivers are field initializers, so they already exist when registered here;
        // each maps one bridge intent to reload, deinitialize, recover or reloadWithManifest.
        broadcastManager.registerReceiver(reloadReceiver, new IntentFilter(USBridgeModule.INTENT_RELOAD));
        broadcastManager.registerReceiver(deinitReceiver, new IntentFilter(USBridgeModule.INTENT_DEINITIALIZE));
        broadcastManager.registerReceiver(recoverReceiver, new IntentFilter(USBridgeModule.INTENT_RECOVER));
        broadcastManager.registerReceiver(reloadManifestReceiver, new IntentFilter(USBridgeModule.INTENT_RELOAD_WITH_MANIFEST));

        PushNotificationManager.getInstance().initialize(activity.getApplicationContext(), options);

        // Runs asynchronously; initialize returns before the bundle is loaded, and onBundleLoaded
        // continues the startup later.
        startBundleLoad(activity.getApplicationContext());

        GameServicesNativeWrapper.initialize(clientId, gameServicesId, gameServicesSecret);
        showNotifications();

        // Set after the asynchronous work has been started, not after it finishes.
        initialized = true;

    }

    /**
     * Returns true for any well-formed URL whose host differs from the one legacy storage host; a
     * malformed URL logs an error and returns false.
     */
    private boolean isCustomManifestServer() {
        try {
            URL serverUrl = new URL(getManifestServer());

            return !serverUrl.getHost().equals("legacy-bundles.storage.example");

        } catch (Exception e) {
            Logger.error("Invalid manifest server");
            return false;
        }
    }

    /**
     * Reads column 0 of the first row as JSON and returns its access_token, or null when there are
     * no rows, the JSON is invalid, the key is missing, or the value is empty.
     */
    private String parseAccessToken(Cursor cursor) {
        String token = null;

        if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
            try {
                JSONObject jsonObject = new JSONObject(cursor.getString(0));
                token = jsonObject.getString("access_token");

                if (token == null || token.isEmpty()) {
                    token = null;
                }
            } catch (JSONException e) {
                token = null;
            }
        }

        return token;
    }

    /**
     * Reads the session value from the table behind React Native's AsyncStorage, looked up under a
     * fixed key.
     */
    private String loadSessionToken(Context context) {
        ReactDatabaseSupplier databaseSupplier = ReactDatabaseSupplier.getInstance(context);
        String projection[] = {"value"};
        String key[] = {"US:SESSION:2"};

        SQLiteDatabase db = databaseSupplier.get();
        Cursor cursor = db.query("catalystLocalStorage", projection, "key = ?", key, null, null, null);

        // The cursor is closed in finally, so it is released even when parsing throws an unchecked
        // exception.
        try {
            return parseAccessToken(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Headers sent with manifest and bundle requests: package name, device ID, client ID,
     * platform, plus model and OS release when the platform provides them.
     */
    private Map<String,String> buildRequestHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();

        headers.put("x-bundle-id", context.getPackageName());
        headers.put("x-vendor-id", DeviceIdProvider.getDeviceId(context));
        headers.put("x-client-id", clientId);
        headers.put("x-platform", "android");

        if (Build.MODEL != null)
            headers.put("x-device-type", Build.MODEL);

        if (Build.VERSION.RELEASE != null)
            headers.put("x-os-version", Build.VERSION.RELEASE);

        String token = loadSessionToken(context);
        // The bearer token goes out only to a host other than the legacy storage host; with no
        // stored session the header is omitted.
        if (token != null && isCustomManifestServer())
            headers.put("Authorization", "Bearer " + token);

        return headers;
    }

    /**
     * Builds a fresh config per call, so each BundleManager gets headers that reflect the session
     * token at that moment.
     */
    private BundleManager.BundleConfig createLoaderConfig(Context context) {
        BundleManager.BundleConfig config = new BundleManager.BundleConfig();

        config.manifestUrl = getManifestServer();
        // With these literals the comparison is false, so caching is enabled.
        config.useCache = !"production".equals("local");
        config.headers = buildRequestHeaders(context);
        config.embedMain = true;

        return config;
    }

    private void startBundleLoad(final Context context) {
        // The $android tag is added before loading so launchOptions already carries it at the
        // first mount.
        addTags(new String[]{"$android"});

        bundleLoader = new BundleManager(createLoaderConfig(context));

        // Load time is measured with nanoTime and converted to seconds by DataUtils.elapsedSeconds
        // for the $duration analytics value.
        final long startTime = System.nanoTime();

        bundleLoader.install(new Runnable() {
            @Override
            public void run() {
                long endTime = System.nanoTime();
                double duration = DataUtils.elapsedSeconds(startTime, endTime);
                onBundleLoaded(context, duration);
            }
        });
    }


    /**
     * The single continuation after install: it records bundle details, then either starts React
     * Native and a background refresh, or reports failure and marks the SDK disabled.
     */
    private void onBundleLoaded(Context context, double duration) {
        Logger.info("Bundle loaded initializing react native.");

        Bundle bundle = bundleLoader.getBundle();
        storeBundleDetails(bundle);

        Map<String,Object> options = new HashMap<>();
        options.put("$duration", duration);

        // Both conditions are needed: a load error and a bundle flagged disabled each send the SDK
        // down the disabled path.
        if (bundleLoader.getErrorMessage() == null && !BundleManager.isDisabled(bundle)) {
            AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.sdkEnabled, options);
            refreshBundle(context);
            initReactNative();
        } else {
            AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.sdkDisabled, options);
            notifyInitResult(false);
            deinitialized = true;
        }
    }

    /**
     * Copies manifest ID and JS version into analytics superproperties and points analytics at a
     * bundle-supplied server; each is skipped when absent, and a null bundle changes nothing.
     */
    private void storeBundleDetails(Bundle bundle) {
        if (bundle != null) {
            String manifestId = BundleManager.getBundleId(bundle);
            if (manifestId != null)
                AnalyticsClient.getInstance().registerSuperProperty("manifest_id", manifestId);

            String jsVersion = BundleManager.getVersion(bundle);
            if (jsVersion != null)
                AnalyticsClient.getInstance().registerSuperProperty("js_version", jsVersion);

            String analyticsServer = BundleManager.getAnalyticsServer(bundle);
            if (analyticsServer != null)
                AnalyticsClient.getInstance().setServerUrl(analyticsServer);
        }
    }

    /**
     * Only when install served a cached bundle does a second loader fetch a fresh one in the
     * background; bundleLoader is not replaced, so the running app keeps its current bundle.
     */
    private void refreshBundle(Context context) {
        if (bundleLoader.isUsingCache()) {
            final BundleManager bundleManager = new BundleManager(createLoaderConfig(context));

            final long startTime = System.nanoTime();

            // Load a fresh bundle and report it when loading succeeded.
            bundleManager.load(new Runnable() {
                @Override
                public void run() {
                    long endTime = System.nanoTime();
                    double duration = DataUtils.elapsedSeconds(startTime, endTime);

                    Bundle bundle = bundleManager.getBundle();

                    // A missing bundle or any error message means nothing is sent to JS and no
                    // analytics event is recorded.
                    if (bundle != null && bundleManager.getErrorMessage() == null) {
                        ReactEventBridge.getInstance().sendBundleRefreshed(bundle);
                        Logger.debug("Bundle refreshed");

                        Map<String,Object> options = new HashMap<>();
                        options.put("$duration", duration);
                        AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.bundleRefreshed, options);
                    }
                }
            });
        }
    }

    /**
     * Builds the React instance from the loaded bundle; calling it again while initialized only
     * logs.
     */
    private void initReactNative() {
        if (reactInitialized) {
            Logger.info("React context already initialized, not doing it again.");
            return;
        }

        // Without a current activity it returns before setting reactInitialized, so a later call
        // such as reload can try again.
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity == null) {
            Logger.warn("We don't currently have an activity...");
            return;
        }

        // Clearing deinitialized here lets reload revive the SDK after teardown or deinitialize
        // set it.
        deinitialized = false;
        // These launch options are written before the builder runs, so the first mount always sees
        // the current theme, bundle details and client data.
        launchOptions.putParcelable("colorTheme", colorTheme);
        launchOptions.putBundle("bundle_details", bundleLoader.getBundle());
        launchOptions.putString("bundle_identifier", activity.getApplicationContext().getPackageName());
        launchOptions.putString("clientID", clientId);
        launchOptions.putString("sdk_version", "0.15.0");

        ReactInstanceManager.Builder builder = ReactInstanceManager.builder();
        builder.setApplication(activity.getApplication());
        builder.setUIImplementationProvider(new ModalUIImplementationProvider());
        // Points React Native at the main script file located by bundleLoader instead of a
        // development server.
        builder.setJSBundleFile(bundleLoader.getMainUrl());
        builder.setNativeModuleCallExceptionHandler(new NativeModuleCallExceptionHandler() {
            @Override
            public void handleException(Exception e) {
                // Any native module exception is logged with its stack trace, then recover() is
                // scheduled 3000 ms later on the UI thread handler.
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                Logger.error("React native exception: %s", e.getMessage());
                Logger.error("Stacktrace: %s", writer.toString());
                // handle error on ui thread
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recover();
                    }
                }, 3000);
            }
        });
        builder.setJSMainModuleName("index.android");
        builder.addPackage(new MainReactPackage());
        builder.addPackage(new RCTCameraPackage());
        builder.addPackage(new UnitySocialPackage(this));
        builder.addPackage(new LinearGradientPackage());
        builder.addPackage(new RCTAVPlayerPackage());
        builder.addPackage(new RNFSPackage());
        // Developer support is off and the instance starts in BEFORE_RESUME; attachTask moves it
        // to resumed on first mount.
        builder.setUseDeveloperSupport(false);
        builder.setInitialLifecycleState(LifecycleState.BEFORE_RESUME);

        reactInstanceManager = builder.build();
        reactInstanceManager.addReactInstanceEventListener(this);

        // Resets the entry point state to its defaults for the new instance.
        entryPointState.clear();
        entryPointState.put("imageURL", "");
        entryPointState.put("notificationCount", 0);

        // The mount needs a module name; without one, attachToWindow performs the attach later.
        if (moduleName != null) {
            attachToHostWindow();
        } else {
            Logger.debug("No module name set yet. Not attaching to window.");
        }

        reactInitialized = true;
    }

    /**
     * Records the module name and attaches now if React is ready; otherwise initReactNative
     * attaches once it finishes.
     */
    @Override
    public void attachToWindow(String moduleName) {
        this.moduleName = moduleName;
        if (!reactInitialized) {
            Logger.info("ReactNative is not initialized. Will try attaching later.");
        } else {
            Logger.info("Attaching to window now.");
            attachToHostWindow();
        }

    }

    /**
     * Adds a full-size helper view on the UI thread; once that view is attached to a window its
     * callback mounts the React overlay, so mounting waits until the activity's content is in a
     * window.
     */
    private void attachToHostWindow() {
        Logger.info("Attaching to host window...");
        final Activity hostActivity = ActivityTracker.getCurrentActivity();

        if (hostActivity == null) {
            Logger.error("Activity is null. This shouldn't have happened.");
            return;
        }

        // Reads the current activity again, because it may have changed between scheduling and
        // attachment.
        final Runnable attachTask = new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityTracker.getCurrentActivity();
                if (activity == null) {
                    Logger.error("Activity is null. This shouldn't have happened.");
                    return;
                }

                // Create the view and schedule react mount
                reactView = new OverlayController(activity, reactInstanceManager);
                launchOptions.putLong("init_view_timestamp", System.currentTimeMillis());

                // Starts the React app with the shared launchOptions, so every setter called
                // before this point is reflected in the initial properties.
                reactView.getRootView().startReactApplication(reactInstanceManager, moduleName, launchOptions);
                reactView.show();

                // Only the first mount after init or teardown calls onHostResume here; later
                // resumes come from LifecycleCallbacks.
                if (!hostResumed) {
                    reactInstanceManager.onHostResume(activity, reactView);
                    hostResumed = true;
                }
            }
        };

        // Add a temporary view to the current activity; its attach callback mounts the React view
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AttachCallbackView triggerView = new AttachCallbackView(hostActivity);
                triggerView.setAttachCallback(attachTask);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // addContentView triggers onAttachedToWindow on the helper view, which runs
                // attachTask and then removes itself.
                hostActivity.addContentView(triggerView, params);
            }
        });
    }

    private void clearReactView() {
        reactView.hide();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Listener getListener() {
        return listener;
    }

    /**
     * Called by React Native once the JS context exists; entryPointClicked treats the SDK as fully
     * ready only after this.
     */
    @Override
    public void onReactContextInitialized(ReactContext context) {
        Log.d(TAG, "ReactContext initialized.");
        reactContextReady = true;
    }

    /**
     * Chooses one response per click, in this order: disabled dialog, no-connection dialog,
     * loading dialog, or forwarding the URL to JS.
     */
    @Override
    public void entryPointClicked(String url) {
        Map<String,Object> params = new HashMap<>();
        params.put("url", url);
        AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.inGameEntryPointClicked, params);

        try {
            // Ready means React is initialized, the bundle is not marked disabled, and the JS
            // context exists.
            boolean ready = isReady() && isSupported() && reactContextReady;
            boolean hasConnection = DelayScheduler.getInstance().hasConnection();
            Activity activity = ActivityTracker.getCurrentActivity();

            if (deinitialized) {
                Log.d(TAG, "HeyPlay SDK is deinitilized, showing disabled alert.");
                createDisabledDialog(activity).show();
            } else if (!ready && !hasConnection) {
                Log.d(TAG, "HeyPlay SDK is not initilized because there is no internet connection, showing cannot connect alert.");
                connectionDialog = createNoConnectionDialog(activity);
                connectionDialog.show();
            } else if (!reactContextReady) {
                loadingDialog = createLoadingDialog(activity);
                loadingDialog.show();
            } else {
                notifyEntryPointUrl(url);
            }
        } catch (NullPointerException ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Sends an empty URL to JS to clear a pending entry point after a dialog is dismissed by a
     * broadcast.
     */
    private void clearNotification() {
        ReactEventBridge.getInstance().sendEntryPointClicked("");
    }

    private void notifyEntryPointUrl(String url) {
        ReactEventBridge.getInstance().sendEntryPointClicked(url);
    }

    /**
     * Static because it touches no instance state; a null context throws NullPointerException,
     * which entryPointClicked catches.
     */
    private static AlertDialog createDisabledDialog(Context context) {
        if (context == null) {
            throw new NullPointerException("Cannot create a dialog with null context...");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.disabled_alert_title);
        builder.setMessage(R.string.disabled_alert_message);
        builder.setNegativeButton(R.string.alert_close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    private AlertDialog createNoConnectionDialog(Context context) {
        if (context == null) {
            throw new NullPointerException("Cannot create a dialog with null context...");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.no_connection_alert_title);
        builder.setMessage(R.string.no_connection_alert_message);
        builder.setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clearing the field on close stops a later connectivity broadcast from dismissing
                // a dialog that is already gone.
                connectionDialog = null;
            }
        });
        return builder.create();
    }

    private AlertDialog createLoadingDialog(Context context) {
        if (context == null) {
            throw new NullPointerException("Cannot create a dialog with null context...");
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(dialog.getContext().getString(R.string.loading_alert_message));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dismiss listener clears loadingDialog however the dialog closes, so the init
        // receiver never dismisses it twice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(android.content.DialogInterface dialogInterface) {
                loadingDialog = null;
            }
        });
        return dialog;
    }

    /**
     * Stores the position in launchOptions for future mounts and sends it to the running app;
     * synchronized with the other launchOptions writers.
     */
    private synchronized void sendNotificationPosition(Bundle position) {
        launchOptions.putParcelable("notificationActorPosition", position);
        ReactEventBridge.getInstance().sendActorPositionUpdated(position);
    }

    /**
     * Places the notification actor at left 0, top 0; initialize calls this so launchOptions holds
     * a position before the first mount.
     */
    @Override
    public void showNotifications() {
        Bundle position = new Bundle();
        position.putFloat("left", 0);
        position.putFloat("top", 0);

        sendNotificationPosition(position);
    }

    /**
     * An empty position Bundle is the signal for hidden notifications.
     */
    @Override
    public void hideNotifications() {
        sendNotificationPosition(new Bundle());
    }

    /**
     * Records the start time for the shown duration, tracks the shown event, and passes size plus
     * display density to JS.
     */
    @Override
    public void enableEntryPointUpdates(int size) {
        entryPointStartTime = System.nanoTime();
        AnalyticsClient.getInstance().track(AnalyticsEvents.inGameEntryPointShown);

        Bundle settings = new Bundle();
        settings.putInt("size", size);
        settings.putFloat("pixelRatio", DataUtils.getDisplayDensity(ActivityTracker.getCurrentActivity()));

        setEntryPointSettings(settings);
    }

    @Override
    public void disableEntryPointUpdates() {
        Map<String,Object> params = new HashMap<>();
        // Duration is measured from the last enableEntryPointUpdates call; without one the start
        // time is 0, so the result covers the whole nanoTime range.
        params.put("$duration", DataUtils.elapsedSeconds(entryPointStartTime, System.nanoTime()));
        AnalyticsClient.getInstance().trackEvent(AnalyticsEvents.inGameEntryPointHidden, params);

        setEntryPointSettings(new Bundle());
    }

    /**
     * Keeps the settings locally, in launchOptions for future mounts, and sends them to the
     * running app.
     */
    private synchronized void setEntryPointSettings(Bundle settings) {
        entryPointSettings = settings;

        // Update initial properties
        launchOptions.putParcelable("entryPointSettings", settings);

        ReactEventBridge.getInstance().sendEntryPointSettingsUpdated(entryPointSettings);
    }

    private boolean hasEntryPoint() {
        return entryPointSettings != null;
    }

    /**
     * Logs an error when no entry point settings are set, but still returns the state map.
     */
    @Override
    public Map<String,Object> getEntryPointState() {
        if (!hasEntryPoint()) {
            Logger.error("Entry point state is unavailable when no entry point is shown. " +
                    "use UnitySocial.enableEntryPointUpdates to indicate that " +
                    "there is an entry point");
        }

        return entryPointState;
    }

    /**
     * Stores the caller's map itself, not a copy; a later initReactNative clears and refills that
     * same map.
     */
    @Override
    public void setEntryPointState(Map<String, Object> state) {
        entryPointState = state;
    }

    /**
     * Accepts the URL only when its host is a subdomain of one of two allowed domains or equals
     * one of three exact hosts; otherwise, or for a malformed URL, the previous value stays.
     */
    @Override
    synchronized public void setManifestServer(String url) {
        try {
            URL serverUrl = new URL(url);
            String host = serverUrl.getHost();

            boolean valid = host.endsWith(".partner-vendor.example") ||
                    host.endsWith(".sdk-vendor.example") ||
                    host.equals("sdk-vendor.example") ||
                    host.equals("partner-vendor.example") ||
                    host.equals("legacy-bundles.storage.example");

            if (!valid) {
                Logger.error("Manifest server " + url + " is not allowed");
                return;
            }
        } catch (Exception e) {
            // Reject malformed URLs
            Logger.error("Error setting manifest server");
            return;
        }

        manifestServer = url;
    }

    /**
     * Returns the accepted override, or builds a default URL whose density suffix comes from the
     * current activity's display density.
     */
    @Override
    synchronized public String getManifestServer() {
        if (manifestServer != null) {
            return manifestServer;
        }

        String defaults = "https://manifest.sdk-vendor.example/manifest?build=23560&branch=v0.15.0&sdk=0.15.0&platform=android&density=%dx";
        int density = (int)DataUtils.getDisplayDensity(ActivityTracker.getCurrentActivity());
        // Truncates and clamps density to 1..4: 2.75 becomes 2x, 0.75 becomes 1x, and 5.0 becomes
        // 4x.
        density = density >= 1 ? (density <= 4 ? density : 4) : 1;

        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the integer formatted with ASCII digits whatever the device locale is.
        Formatter formatter = new Formatter(sb, Locale.US);
        formatter.format(defaults, density);
        return sb.toString();
    }

    /**
     * Copies the Bundle so later changes by the caller do not alter the theme passed at the next
     * initReactNative.
     */
    @Override
    synchronized public void setColorTheme(Bundle colors) {
        this.colorTheme = new Bundle(colors);
    }

    /**
     * Reports React initialization only; entryPointClicked also checks isSupported and the JS
     * context.
     */
    @Override
    public boolean isReady() {
        return reactInitialized;
    }

    @Override
    public void startSession() {
        ReactEventBridge.getInstance().sendSessionStart();
    }

    @Override
    public void endSession(Bundle results) {
        ReactEventBridge.getInstance().sendSessionEnd(results);
    }

    /**
     * Merges the tags, writes the whole resulting set into launchOptions, and sends only the newly
     * passed tags to JS.
     */
    @Override
    synchronized public void addTags(String[] tags) {
        userTagHolder.addAll(tags);

        String[] tagsArray = new String[userTagHolder.getValues().size()];
        userTagHolder.getValues().toArray(tagsArray);

        launchOptions.putCharSequenceArray("userTags", tagsArray);
        ReactEventBridge.getInstance().sendUserTagsAdded(tags);
    }

    /**
     * Removes the tags, rewrites the remaining set into launchOptions, and sends only the removed
     * tags to JS.
     */
    @Override
    synchronized public void removeTags(String[] tags) {
        userTagHolder.removeAll(tags);

        String[] tagsArray = new String[userTagHolder.getValues().size()];
        userTagHolder.getValues().toArray(tagsArray);

        launchOptions.putCharSequenceArray("userTags", tagsArray);
        ReactEventBridge.getInstance().sendUserTagsRemoved(tags);
    }

    /**
     * Forwards a target name and message string to JS unchanged.
     */
    @Keep
    private void unityMessageReceived(String target, String message) {
        ReactEventBridge.getInstance().sendUnityMessage(target, message);
    }

    /**
     * On success it hands the current React context to the event bridge before notifying the
     * listener; failure only notifies, and a missing listener is skipped.
     */
    private void notifyInitResult(boolean ok) {
        if (ok) {
            ReactEventBridge.getInstance().setReactContext(reactInstanceManager.getCurrentReactContext());
        }

        if (listener != null)
            listener.initialized(ok);
    }

    /**
     * True only when a bundle has been loaded and it has no disabled key.
     */
    @Override
    public boolean isSupported() {
        if (bundleLoader != null) {
            Bundle bundle = bundleLoader.getBundle();
            if (bundle != null && !bundle.containsKey("disabled")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored only in launchOptions with no live event, so new flags take effect at the next mount.
     */
    @Override
    synchronized public void setFlags(String[] flags) {
        launchOptions.putStringArray("flags", flags);
    }

    /**
     * Resets the lifecycle flags, unmounts and hides the overlay, then destroys the React
     * instance; the view is unmounted before the instance it belongs to is destroyed.
     */
    private void teardown() {
        reactInitialized = false;
        hostResumed = false;
        reactContextReady = false;
        deinitialized = true;

        if (reactView != null) {
            reactView.getRootView().unmountReactApplication();
            clearReactView();
            reactView = null;
        }

        if (reactInstanceManager != null) {
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }
    }

    /**
     * Tears down and rebuilds with the current bundleLoader; if no activity is available,
     * initReactNative returns and the SDK stays torn down with deinitialized true.
     */
    private void reload() {
        Logger.info("Reloading HeyPlay...");

        teardown();
        initReactNative();       
    }

    /**
     * Loads a manifest passed as serialized JSON and, if it loads without error, replaces
     * bundleLoader and reloads; this config carries no request headers.
     */
    private void reloadWithManifest(Bundle params) {
        Logger.info("Reloading UnitySocial with custom manifest...");       
        String manifestJson = params.getString(USBridgeModule.KEY_RELOAD_WITH_MANIFEST_SERIALIZED_BUNDLE_DETAILS);
        BundleManager.BundleConfig config = new BundleManager.BundleConfig();

        config.manifestUrl = getManifestServer();
        config.useCache = !"production".equals("local");
        config.embedMain = true;

        final BundleManager manager = new BundleManager(config);
        manager.loadManifest(manifestJson, new Runnable() {
            @Override
            public void run() {
                // On error the current loader and running app are left untouched.
                if (manager.getErrorMessage() != null) {
                    Logger.error("Not reloading: " + manager.getErrorMessage());
                    return;
                }
                bundleLoader = manager;
                storeBundleDetails(manager.getBundle());
                // Saves the old bundle details under a separate key before initReactNative
                // overwrites bundle_details with the new bundle.
                launchOptions.putBundle("previous_bundle_details", launchOptions.getBundle("bundle_details"));

                reload();
            }
        });
    }

    /**
     * Tears down and reports a failed init to the listener.
     */
    private void deinitialize() {
        teardown();
        notifyInitResult(false);
    }

    /**
     * recoveryAttempts is only ever incremented, so at most three crash reloads happen in the
     * object's lifetime.
     */
    private final static int MAX_RECOVERY_COUNT = 3;
    private int recoveryAttempts = 0;
    /**
     * The first three calls reload; the fourth and later calls deinitialize and remove cached
     * manifests, so a later load fetches them again.
     */
    private void recover() {
        Logger.info("React Native application crashed. Recovering...");

        if (recoveryAttempts < MAX_RECOVERY_COUNT) {
            recoveryAttempts++;
            reload();
        } else {
            deinitialize();
            // Remove cached manifests.
            bundleLoader.removeCachedManifests();
        }
    }

    private OverlayController reactView = null;
    private Handler mainThreadHandler = null;

    /**
     * Keeps the React instance and overlay in step with the host activity's create, resume, pause
     * and destroy events.
     */
    private class LifecycleCallbacks implements ActivityTracker.ActivityListener {
        /**
         * Set on create so the resume that follows does not show the overlay; the attach path
         * shows it after mounting.
         */
        private boolean skipNextResume = false;

        public LifecycleCallbacks() {
        }

        @Override
        public void onMainActivityCreated(Activity activity) {
            Logger.debug("Activity created: " + activity);
            // After a recreate, the view is attached again when React is up and a module name
            // exists.
            skipNextResume = true;
            if (reactInitialized && moduleName != null) {
                attachToHostWindow();
            }
        }

        @Override
        public void onMainActivityResumed(Activity activity) {
            Logger.debug("Activity resumed: " + activity);
            if (reactInitialized && reactView != null) {
                // onHostResume is still called even when the show is skipped, so React resumes
                // with the new activity.
                if (!skipNextResume) {
                    reactView.show();
                }

                reactInstanceManager.onHostResume(activity, reactView);
            }

            skipNextResume = false;
        }

        @Override
        public void onMainActivityPaused(Activity activity) {
            Logger.debug("Activity paused: " + activity);
            if (reactInitialized && reactView != null) {
                reactInstanceManager.onHostPause(activity);
                reactView.hide();
            }

            // A null token removes every pending callback and message on the main thread handler.
            mainThreadHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onMainActivityDestroyed(Activity activity) {
            Logger.debug("Activity destroyed: " + activity);
            // Unmounts and drops the overlay so the next created activity gets a fresh view
            // through attachToHostWindow.
            if (reactInitialized && reactView != null) {
                reactInstanceManager.onHostDestroy(activity);
                reactView.getRootView().unmountReactApplication();
                reactView.hide();
                reactView = null;
            }
        }
    }

    // Runs a callback once attached to a window, then removes itself
    private class AttachCallbackView extends View {
        /**
         * The callback run once when the helper view is attached to a window; after running it the
         * view removes itself from its parent.
         */
        private Runnable attachCallback = null;

        public AttachCallbackView(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            if (attachCallback != null) {
                attachCallback.run();
            }

            // Remove from the view hierarchy
            ViewParent parent = this.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(this);
            }
        }

        public void setAttachCallback(Runnable callback) {
            attachCallback = callback;
        }
    }

    /**
     * Each of these receivers is registered in initialize and runs its action on the thread that
     * delivers local broadcasts.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    private BroadcastReceiver deinitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            deinitialize();
        }
    };

    private BroadcastReceiver recoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recover();
        }
    };

    private BroadcastReceiver reloadManifestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras must carry the serialized manifest under the bridge module's
            // key; it is read by reloadWithManifest.
            reloadWithManifest(intent.getExtras());
        }
    };
}
