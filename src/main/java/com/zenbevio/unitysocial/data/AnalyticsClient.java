/*
 * Collects analytics events, profile updates and alias requests, adds device properties and a
 * persisted per-event counter to them, and POSTs each one as JSON to a configurable server from a
 * single background HandlerThread. Public calls build a payload on the caller's thread and post a
 * send to the worker handler. send attaches distinct_id and delivers the request, or buffers it
 * when no server URL is set or the response is not 200 or 201. Buffered requests go out when
 * flushTask runs after flushIntervalMs, or first in line before the next direct send. initialize
 * must run before any other call, since handler, context and deviceInfo are created there.
 */
package com.zenbevio.unitysocial.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.zenbevio.unitysocial.util.DeviceIdProvider;
import com.zenbevio.unitysocial.util.DeviceInfo;
import com.zenbevio.unitysocial.logging.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AnalyticsClient {

  private String distinctId = "UNSET";

  private DeviceInfo deviceInfo;

  private String status;
  private Date startTime;
  /**
   * Device and app attributes plus anything callers register. They are copied into every tracked
   * event last, so these keys replace same-named event properties.
   */
  private Map<String, Object> superProperties = new HashMap<String, Object>();
  /**
   * In-memory cache of per-event counts, filled lazily from the counter preferences store by
   * incrementCounter.
   */
  private Map<String, Integer> eventCounters = new HashMap<String, Integer>();
  private static class PendingRequest {
    String path;
    Map<String, Object> properties;
  }
  /**
   * Requests awaiting redelivery. The field is null rather than an empty list when nothing is
   * buffered, and flushBuffer swaps it out whole under the instance lock.
   */
  private List<PendingRequest> pendingOperations = null;

  private Context context;

  private String serverUrl = null;

  private HandlerThread workerThread;
  private String clientId;
  private Handler handler;
  /**
   * True while a delayed flushTask is posted. It stops a second flush from being scheduled and
   * tells send whether to flush the buffer itself.
   */
  private boolean flushScheduled = false;
  private long flushIntervalMs = 5000L;
  private final Runnable flushTask = new Runnable() {
    @Override
    public void run() {
      flushBuffer();
    }
  };

  /**
   * The holder class is loaded on the first getInstance call, so the single instance is created
   * lazily, and JVM class initialization ensures it is created only once.
   */
  private static class InstanceHolder {
    static final AnalyticsClient instance = new AnalyticsClient();
  }

  public static AnalyticsClient getInstance() {
    return InstanceHolder.instance;
  }

  private boolean initialized = false;

  /**
   * Repeated calls return immediately, so later context, URL or client id arguments are ignored;
   * setServerUrl is the only way to change the URL afterwards.
   */
  public void initialize(Context context, String serverUrl, String clientId) {
    if (initialized) {
      return;
    }

    this.clientId = clientId;
    this.context = context;
    deviceInfo = new DeviceInfo(context);

    workerThread = new HandlerThread("tracker.example");
    workerThread.start();
    // Every send and flush runs on this one looper, so network requests go out one at a time in
    // posting order.
    handler = new Handler(workerThread.getLooper());

    // Must follow the context assignment because it reads SharedPreferences; setDeviceProperties
    // likewise needs the deviceInfo built above.
    loadDistinctId();

    setDeviceProperties();

    onStart();
    status = "active";
    startTime = new Date();
    onReady();
    // Comes last because it posts flushTask to the handler created above.
    setServerUrl(serverUrl);

    initialized = true;
  }

  private void loadDistinctId() {
    SharedPreferences prefs = context.getSharedPreferences("unity_social_distinct_id_store", Context.MODE_PRIVATE);
    // Falls back to the device id on first run. Storing the result at once means later runs read
    // back the same value from preferences.
    storeDistinctId(prefs.getString("distinct_id", DeviceIdProvider.getDeviceId(context)));
  }

  private void storeDistinctId(String newId) {
    synchronized (newId) {
      distinctId = newId;
    }
    SharedPreferences prefs = context.getSharedPreferences("unity_social_distinct_id_store", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("distinct_id", distinctId);
    // commit writes synchronously on the calling thread, unlike apply.
    editor.commit();
  }

  private void setDeviceProperties() {
    superProperties.put("$os", "Android");
    superProperties.put("$os_version", Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE);
    superProperties.put("$manufacturer", Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
    superProperties.put("$brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
    superProperties.put("$model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);
    DisplayMetrics displayMetrics = deviceInfo.getDisplayMetrics();
    superProperties.put("$screen_dpi", displayMetrics.densityDpi);
    superProperties.put("$screen_pixel_density", displayMetrics.density);
    // Pixels divided by density give dp, so 1920 px at density 3.0 stores 640.0.
    superProperties.put("$screen_height", displayMetrics.heightPixels / displayMetrics.density);
    superProperties.put("$screen_width", displayMetrics.widthPixels / displayMetrics.density);
    superProperties.put("$language", context.getResources().getConfiguration().locale);
    superProperties.put("bundle_id", context.getPackageName());
    superProperties.put("vendor_id", DeviceIdProvider.getDeviceId(context));
    String appVersion = deviceInfo.getAppVersionName();
    if (appVersion != null) {
      superProperties.put("$app_version", appVersion);
      superProperties.put("$app_version_string", appVersion);
    }
    Integer appRelease = deviceInfo.getAppVersionCode();
    if (appRelease != null) {
      superProperties.put("$app_release", appRelease);
      superProperties.put("$app_build_number", appRelease);
    }
    Boolean hasNFC = deviceInfo.hasNfc();
    if (hasNFC != null) {
      superProperties.put("$has_nfc", hasNFC);
    }
    Boolean hasTelephone = deviceInfo.hasTelephony();
    if (hasTelephone != null) {
      superProperties.put("$has_telephone", hasTelephone);
    }
    String carrier = deviceInfo.getCarrier();
    if (carrier != null) {
      superProperties.put("$carrier", carrier);
    }
    Boolean wifi = deviceInfo.isWifiConnected();
    if (wifi != null) {
      superProperties.put("$wifi", wifi);
    }
    Boolean bluetoothEnabled = deviceInfo.isBluetoothEnabled();
    if (bluetoothEnabled != null) {
      superProperties.put("$bluetooth_enabled", bluetoothEnabled);
    }
    String bluetoothVersion = deviceInfo.getBluetoothVersion();
    if (bluetoothVersion != null) {
      superProperties.put("$bluetooth_version", bluetoothVersion);
    }
  }

  private void onStart() { }

  private void onReady() { }

  private Number currentTime() {
    // Math.floor takes a double, so the long millisecond value is widened and returned as a boxed
    // Double; setupJSONRequest converts it back with longValue.
    return Math.floor(System.currentTimeMillis());
  }

  public void setServerUrl(String url) {
    serverUrl = url;
    // Posting flushTask right away sends anything buffered while the URL was null, without waiting
    // for the delayed flush.
    handler.post(flushTask);
  }

  public void alias(String newId) {
    Map<String, Object> payload = new HashMap<String, Object>();
    payload.put("new_id", newId);
    payload.put("bundle_id", context.getPackageName());
    // distinct_id is attached later, in send on the worker thread, so this request carries
    // whichever id is current when it actually runs.
    enqueueRequest("/alias", payload);

    storeDistinctId(newId);
  }

  public void track(String eventName) {
    Map<String, Object> properties = new HashMap<String, Object>();
    trackEvent(eventName, properties);
  }

  public void trackEvent(String eventName, Map<String, Object> properties) {
    // Copying leaves the caller's map untouched. The order of the steps matters: event_count
    // always overwrites, a caller-supplied time is kept, and super properties applied last replace
    // any same-named key.
    Map<String, Object> event = new HashMap<String, Object>(properties);
    event.put("event_count", incrementCounter(eventName));
    if (!event.containsKey("time")) {
      event.put("time", currentTime());
    }
    event.putAll(superProperties);

    Map<String, Object> payload = new HashMap<String, Object>();
    payload.put("event_name", eventName);
    payload.put("properties", event);
    enqueueRequest("/events", payload);
  }

  public void registerSuperProperties(Map<String, Object> properties) {
    superProperties.putAll(properties);
  }

  public void registerSuperProperty(String key, Object value) {
    superProperties.put(key, value);
  }

  public void updateProfile(Map<String, Object> properties) {
    Map<String, Object> payload = new HashMap<String, Object>();
    payload.put("properties", properties);
    payload.put("bundle_id", context.getPackageName());
    enqueueRequest("/profile", payload);
  }

  private void enqueueRequest(String path, Map<String, Object> payload) {
    final PendingRequest request = new PendingRequest();
    request.path = path;
    request.properties = payload;

    handler.post(new Runnable() {
        @Override
        public void run() {
            send(request);
        }
    });
  }

  private URL buildUrl(String path) throws MalformedURLException {
    // A null result tells send to buffer. The path is appended directly to the base string, so a
    // base ending in /api plus /events gives /api/events.
    return (serverUrl == null) ? null : new URL(serverUrl + path);
  }

  private void send(PendingRequest request) {
    try {
      URL url = buildUrl(request.path);

      if (url == null) {
          buffer(request);
      } else {
        // Sending buffered requests first keeps them ahead of this one when no delayed flush is
        // pending; when one is pending, they are left to flushTask.
        if (!flushScheduled) {
          flushBuffer();
        }

        // Added at delivery time, so buffered and retried requests carry the id current when they
        // are finally sent.
        request.properties.put("distinct_id", distinctId);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        setupJSONRequest(connection);
        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
        out.write(DataUtils.mapToJson(request.properties).toString());
        out.flush();
        out.close();
        int responseCode = connection.getResponseCode();
        connection.disconnect();
        // Only 200 and 201 count as delivered. Any other status marks the payload as retried and
        // buffers it, which also schedules a flush after flushIntervalMs.
        if (responseCode == 200 || responseCode == 201) {
            Logger.debug("[Analytics] Request delivered successfully");
        } else {
          Logger.warn("[Analytics] Request delivery failed " + responseCode);
          request.properties.put("retried", true);
          buffer(request);
        }
      }
    } catch (JSONException e) {
      // In every exception branch the request is only logged and not buffered again, unlike a
      // non-success status.
      Logger.error("[Analytics] JSON serialization failed: " + e.getMessage());
    } catch (MalformedURLException e) {
      Logger.error("[Analytics] Malformed url: " + e.getMessage());
    } catch (ProtocolException e) {
      Logger.error("[Analytics] Protocol exception: " + e.getMessage());
    } catch (IOException e) {
      Logger.error("[Analytics] Request delivery failed: " + e.getMessage());
    } catch (Exception e) {
      Logger.error("[Analytics] Request delivery failed: " + e);
    }
  }

  private void setupJSONRequest(HttpURLConnection connection) throws JSONException, ProtocolException {
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("x-sent-timestamp", String.valueOf(currentTime().longValue()));
    connection.setRequestProperty("x-client-id", this.clientId);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
  }

  // Queues a request for later delivery; only the first caller schedules a flush.
  private void buffer(PendingRequest request) {
    // Same lock as flushBuffer and incrementCounter, so adding to the list and swapping it out
    // cannot interleave.
    synchronized (this) {
      if (pendingOperations == null) {
          pendingOperations = new LinkedList<PendingRequest>();
      }
      pendingOperations.add(request);
      Logger.debug("[Analytics] Buffered operation");
      if (flushScheduled) {
        return;
      } else {
        flushScheduled = true;
      }
    }
    // Posted outside the lock. While no URL is set, each flush re-buffers every request, so
    // flushTask repeats every flushIntervalMs until setServerUrl is called.
    handler.postDelayed(flushTask, flushIntervalMs);
  }

  private void flushBuffer() {
    List<PendingRequest> dequeued;
    synchronized (this) {
        // Cleared before sending, so a send in the loop that fails re-buffers and schedules a new
        // delayed flush rather than finding one marked as pending.
        flushScheduled = false;
        if (pendingOperations == null) {
            return;
        }
        dequeued = pendingOperations;
        // Detaching the list lets send buffer into a fresh list while this loop walks the old one.
        pendingOperations = null;
    }
    for (PendingRequest operation : dequeued) {
      send(operation);
    }
  }

  private Number incrementCounter(String eventName) {
    synchronized (this) {
      SharedPreferences prefs = context.getSharedPreferences("unity_social_counter_store", Context.MODE_PRIVATE);
      if (!eventCounters.containsKey(eventName)) {
        // The first use of an event in this process loads its persisted count, which defaults to
        // 0.
        eventCounters.put(eventName, prefs.getInt(eventName, 0));
      }
      // For example, a stored count of 4 gives 5, which is cached, committed and returned as
      // event_count.
      Integer counter = eventCounters.get(eventName) + 1;
      eventCounters.put(eventName, counter);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(eventName, counter);
      editor.commit();

      return counter;
    }
  }

  public void setFlushInterval(long ms) {
    // Affects only flushes scheduled after this call; a flush already posted keeps its delay.
    flushIntervalMs = ms;
  }
}
