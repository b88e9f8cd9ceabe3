/*
 * Exposes device and account helpers to React Native JavaScript under the module name
 * USHelperUtils. collectDeviceInfo gathers locale, OS, display, time zone, identifier and CPU
 * details into a string map and passes it to an error-first callback. getUserName drives Google
 * Play services entirely through reflection. It builds a games API client whose callbacks are
 * dynamic proxies, then blocks on a shared lock until a callback or a resolution broadcast wakes
 * it. It may connect a second time, then resolves with the current player's display name. The
 * field mShouldTryAgain carries the retry decision from those callbacks back to the waiting
 * thread.
 */
package com.zenbevio.unitysocial.modules;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.unitysocial.ActivityTracker;
import com.zenbevio.unitysocial.DummyActivity;
import com.zenbevio.unitysocial.util.DeviceIdProvider;
import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.data.DataUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class USHelperUtilsModule extends ReactContextBaseJavaModule {

  /**
   * Written by the proxy callbacks and the resolution broadcast receiver, and read by the thread
   * waiting in getUserName after its first wait; true causes one more connect attempt.
   */
  private boolean mShouldTryAgain = false;

  public USHelperUtilsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "USHelperUtils";
  }

  @ReactMethod
  public void collectDeviceInfo(Callback callback) {
    WritableMap data = Arguments.createMap();
    data.putString("language", Locale.getDefault().getLanguage());
    data.putString("os_version", Integer.toString(Build.VERSION.SDK_INT));
    data.putString("gpu", "unspecified");
    Context context = this.getReactApplicationContext().getApplicationContext();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);

    data.putString("screen_width", Integer.toString(metrics.widthPixels));
    data.putString("screen_height", Integer.toString(metrics.heightPixels));

    String pixelRatio = Float.toString(DataUtils.getDisplayDensity(this.getReactApplicationContext().getApplicationContext()));
    // Float.toString gives text such as "2.0". Trailing zeros and then a bare trailing dot are
    // removed, so "2.0" becomes "2" and "1.5" stays "1.5". The first pattern is anchored at the
    // end, so "10.0" becomes "10", not "1".
    if (pixelRatio.contains(".")) {
      pixelRatio = pixelRatio.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
    data.putString("pixel_ratio", pixelRatio);

    data.putString("device", Build.MODEL);
    data.putString("timestamp", Long.toString(System.currentTimeMillis()));
    // Whole hours at the current instant, daylight saving included; integer division truncates
    // toward zero, so a +5:30 zone (19800000 ms) reports "5" and -3:30 reports "-3".
    data.putString("tz_offset", Integer.toString(TimeZone.getDefault().getOffset((new Date()).getTime()) / 3600000));
    data.putString("vendor_identifier", DeviceIdProvider.getDeviceId(this.getReactApplicationContext()));
    data.putString("bundle_id", context.getPackageName());
    // Above API level 21 the first, most preferred entry of SUPPORTED_ABIS is used; level 21 and
    // below read the older CPU_ABI field.
    data.putString("device_type", Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI);
    
    
    // The masked size bucket is compared numerically, so large and xlarge screens count as "pad"
    // and small, normal or undefined ones as "phone".
    boolean isTablet = (context.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    if (isTablet) {
      data.putString("interface_type", "pad");
    } else {
      data.putString("interface_type", "phone");
    }

    callback.invoke(null, data);
  }

  @ReactMethod
  public void sniffBuildEnvironment(Promise promise) {
    if ("production".equals("production")) {
      promise.resolve("production");
    } else {
      promise.resolve("development");
    }
  }

  /**
   * Blocks the calling thread until the client connects, fails without a resolution, or a
   * resolution attempt reports back. It therefore needs the callbacks to arrive on another thread.
   * Any missing class, reflective lookup failure or API exception is logged and rejects the
   * promise.
   */
  @ReactMethod
  public void getUserName(final Promise promise) {
    Object apiClient = null;
    Method disconnectMethod = null;
    // Single monitor shared by the waiting thread, both proxies and the broadcast receiver; each
    // wake-up path calls notify on it.
    final Object lock = new Object();
    try {
      final Class GoogleApiClientBuilderClazz = Class.forName("com.google.android.gms.common.api.GoogleApiClient$Builder");
      final Class GoogleApiClientConnectionCallbacksClazz = Class.forName("com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks");
      final Class GoogleApiClientOnConnectionFailedListenerClazz = Class.forName("com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener");

      Constructor builderConstructor = GoogleApiClientBuilderClazz.getConstructor(Context.class, GoogleApiClientConnectionCallbacksClazz, GoogleApiClientOnConnectionFailedListenerClazz);

      final Context context = this.getReactApplicationContext().getApplicationContext();

      // One handler serves both the connection-callbacks proxy and the failure-listener proxy,
      // telling the callbacks apart by method name only.
      class GmsProxyHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          if (method.getDeclaringClass() == Object.class) {
            /* Object's own methods are answered here instead of being
            treated as GMS callbacks. */
            if ("hashCode".equals(method.getName())) {
              return identityHash(proxy);
            } else if ("equals".equals(method.getName())) {
              return isSameReference(proxy, args[0]);
            } else if ("toString".equals(method.getName())) {
              return describe(proxy);
            } else {
              throw new InternalError(
                "unexpected Object method dispatched: " + method);
            }
          } else {
            // Any other callback name, such as a suspension, falls through without waking the
            // waiting thread.
            if (method.getName().equals("onConnectionFailed")) {
              handleConnectionFailure(args[0]);
            } else if (method.getName().equals("onConnected")) {
              // Cleared before notifying, so a successful connect does not lead to the second
              // connect in getUserName.
              mShouldTryAgain = false;
              synchronized (lock) {
                lock.notify();
              }
            }
          }
          // The callback methods these proxies implement return nothing, so this value is
          // discarded.
          return false;
        }

        private Integer identityHash(Object proxy) {
          return System.identityHashCode(proxy);
        }

        private Boolean isSameReference(Object a, Object b) {
          return a == b ? Boolean.TRUE : Boolean.FALSE;
        }

        private String describe(Object proxy) {
          return proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
        }

        /**
         * Reads hasResolution and getResolution reflectively from the failure result. With a
         * resolution and a foreground activity, the PendingIntent goes to DummyActivity and the
         * waiting thread stays blocked until the result broadcast arrives. Otherwise the thread is
         * woken at once. Reflection errors are only logged and wake nobody.
         */
        private void handleConnectionFailure(Object arg) {
          try {
            Boolean hasResolution = (Boolean) arg.getClass().getMethod("hasResolution").invoke(arg);
            if (hasResolution) {
              PendingIntent resolution = (PendingIntent)arg.getClass().getMethod("getResolution").invoke(arg);
              final Activity currentActivity = ActivityTracker.getCurrentActivity();
              if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, DummyActivity.class);
                intent.putExtra(
                  "com.zenbevio.unitysocial.DUMMY_ACTIVITY_PERMISSION_NAME",
                  5
                );
                intent.putExtra("gms_resolution", resolution);
                currentActivity.startActivity(intent);
              } else {
                synchronized (lock) {
                  lock.notify();
                }
              }

            } else {
              synchronized (lock) {
                lock.notify();
              }
            }
          } catch (Exception exception) {
            Logger.warn("Error handling GMS connection failure. %s", exception.getMessage());
          }
        }
      }

      GmsProxyHandler handler = new GmsProxyHandler();

      // Each proxy uses its own interface's class loader, but both share one handler, so
      // connection callbacks and failure reports reach GmsProxyHandler.
      Object builder = builderConstructor.newInstance(context, Proxy.newProxyInstance(GoogleApiClientConnectionCallbacksClazz.getClassLoader(),
              new Class<?>[] { GoogleApiClientConnectionCallbacksClazz }, handler), Proxy.newProxyInstance(GoogleApiClientOnConnectionFailedListenerClazz.getClassLoader(),
      new Class<?>[] { GoogleApiClientOnConnectionFailedListenerClazz }, handler));

      // addApi
      Class GamesClazz = Class.forName("com.google.android.gms.games.Games");
      Class ApiClazz = Class.forName("com.google.android.gms.common.api.Api");
      Method addApiMethod = GoogleApiClientBuilderClazz.getMethod("addApi", ApiClazz);
      // Games.API and Games.SCOPE_GAMES are static fields, read with a null receiver and passed to
      // addApi and addScope before build.
      addApiMethod.invoke(builder, GamesClazz.getField("API").get(null));

      // addScope
      Class ScopeClazz = Class.forName("com.google.android.gms.common.api.Scope");
      Method addScopeMethod = GoogleApiClientBuilderClazz.getMethod("addScope", ScopeClazz);
      addScopeMethod.invoke(builder, GamesClazz.getField("SCOPE_GAMES").get(null));

      // build
      Method buildMethod = GoogleApiClientBuilderClazz.getMethod("build");
      apiClient = buildMethod.invoke(builder);


      Method connectMethod = apiClient.getClass().getMethod("connect");
      disconnectMethod = apiClient.getClass().getMethod("disconnect");
      Method isConnectedMethod = apiClient.getClass().getMethod("isConnected");

      // Wake the waiting call once the dummy Activity reports the GMS resolution result
      Activity currentActivity = ActivityTracker.getCurrentActivity();
      // Registered only when an activity is in the foreground, the same condition under which
      // handleConnectionFailure launches the resolution; the GMSResult extra defaults to false.
      if (currentActivity != null) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(currentActivity.getApplicationContext());
        IntentFilter filter = new IntentFilter("com.zenbevio.unitysocial.internal.GMSResolved");
        manager.registerReceiver(new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            mShouldTryAgain = intent.getBooleanExtra("com.zenbevio.unitysocial.internal.GMSResult", false);
            synchronized (lock) {
              lock.notify();
            }
          }
        }, filter);
      }

      // connect is called while holding the lock. A callback on another thread must therefore wait
      // for lock.wait to release the monitor before notifying, so its notification cannot be lost.
      // If isConnected is already true, no wait happens.
      synchronized (lock) {
        connectMethod.invoke(apiClient);
        Boolean isConnected = (Boolean) isConnectedMethod.invoke(apiClient);
        if (!isConnected) {
          lock.wait();
        }
      }

      // Only the resolution broadcast sets this; a successful resolution is followed by one more
      // connect and another wait for onConnected or a further failure.
      if (mShouldTryAgain) {
        synchronized (lock) {
          connectMethod.invoke(apiClient);
          lock.wait();
        }
      }

      // Players is a static field on Games. getCurrentPlayer is resolved on the Players type and
      // invoked with the connected client. The player's display name settles the promise.
      Object playersModule = GamesClazz.getField("Players").get(null);
      Method getCurrentPlayerMethod = Class.forName("com.google.android.gms.games.Players").getMethod("getCurrentPlayer", Class.forName("com.google.android.gms.common.api.GoogleApiClient"));
      Object player = getCurrentPlayerMethod.invoke(playersModule, apiClient);
      Method getDisplayNameMethod = player.getClass().getMethod("getDisplayName");
      promise.resolve(getDisplayNameMethod.invoke(player));

    } catch (final Exception exception) {
      Logger.error("Error retrieving user name from Google Play Services %s %s", exception.getMessage(), exception.getCause());
      promise.reject(exception);
    } finally {
      // Both values exist only after build and method lookup succeed. Disconnect errors are
      // swallowed so they cannot override the promise outcome already settled.
      if (disconnectMethod != null && apiClient != null) {
        try {
          disconnectMethod.invoke(apiClient);
        } catch (Exception exception) {
        }
      }
    }
  }
}
