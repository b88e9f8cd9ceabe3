/*
 * Bridges JavaScript to BundleManager under the module name USPrefetch. Each call builds a fresh
 * manager from the options map and starts it with a completion Runnable. That Runnable settles the
 * promise. It is rejected with code "error" when the manager reports an error message. Otherwise
 * it resolves with the manager's bundle converted to a map. Nothing is kept between calls.
 */
package com.zenbevio.unitysocial.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.zenbevio.unitysocial.communication.BundleManager;

public class USPrefetchModule extends ReactContextBaseJavaModule {

  public USPrefetchModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "USPrefetch";
  }

  /**
   * Only keys present in options overwrite the config, so absent ones keep BundleConfig's
   * defaults; every header value is read as a string and added to the config's existing header
   * map.
   */
  private static BundleManager createPrefetchFromOptions(ReadableMap options) {
    BundleManager.BundleConfig config = new BundleManager.BundleConfig();
    if (options.hasKey("manifestURL")) {
      config.manifestUrl = options.getString("manifestURL");
    }

    if (options.hasKey("cachingEnabled")) {
      config.useCache = options.getBoolean("cachingEnabled");
    }

    if (options.hasKey("directory")) {
      config.storageDirectory = options.getString("directory");
    }

    if (options.hasKey("manifestRetries")) {
      config.maxRetries = options.getInt("manifestRetries");
    }

    if (options.hasKey("headers")) {
      ReadableMap headers = options.getMap("headers");
      ReadableMapKeySetIterator iter = headers.keySetIterator();
      while (iter.hasNextKey()) {
        String key = iter.nextKey();
        config.headers.put(key, headers.getString(key));
      }
    }

    return new BundleManager(config);
  }

  @ReactMethod
  public void loadBundleAndInstall(ReadableMap options, final Promise promise) {
    final BundleManager prefetch = createPrefetchFromOptions(options);

    prefetch.install(new Runnable() {
      @Override
      public void run() {
        String errorMessage = prefetch.getErrorMessage();
        if (errorMessage != null) {
          promise.reject("error", errorMessage);
        } else {
          promise.resolve(Arguments.fromBundle(prefetch.getBundle()));
        }
      }
    });
  }

  /**
   * Same flow as loadBundleAndInstall except that load is started instead of install.
   */
  @ReactMethod
  public void downloadBundle(ReadableMap options, final Promise promise) {
    final BundleManager prefetch = createPrefetchFromOptions(options);

    prefetch.load(new Runnable() {
      @Override
      public void run() {
        String errorMessage = prefetch.getErrorMessage();
        if (errorMessage != null) {
          promise.reject("error", errorMessage);
        } else {
          promise.resolve(Arguments.fromBundle(prefetch.getBundle()));
        }
      }
    });
  }

}
