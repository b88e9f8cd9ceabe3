/*
 * Registers the library's native parts with React Native. It supplies no JavaScript modules, two
 * view managers (USModalHostManager and USSwitchManager) and fifteen native modules built with the
 * application context. The UnitySocial instance given to the constructor goes only to
 * USDelegateModule. Each create method builds a fresh list of new objects on every call.
 */
package com.zenbevio.unitysocial;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.zenbevio.unitysocial.modules.RecordingManagerModule;
import com.zenbevio.unitysocial.modules.USAddressBookModule;
import com.zenbevio.unitysocial.modules.USAnalyticsModule;
import com.zenbevio.unitysocial.modules.USAndroidPermissionModule;
import com.zenbevio.unitysocial.modules.USAndroidPushNotificationsModule;
import com.zenbevio.unitysocial.modules.USBridgeModule;
import com.zenbevio.unitysocial.modules.USCryptoModule;
import com.zenbevio.unitysocial.modules.USDelegateModule;
import com.zenbevio.unitysocial.modules.USExpressionEvaluator;
import com.zenbevio.unitysocial.modules.USFontLoaderModule;
import com.zenbevio.unitysocial.modules.USGameServicesManager;
import com.zenbevio.unitysocial.modules.USHelperUtilsModule;
import com.zenbevio.unitysocial.modules.USNetworkHelpersModule;
import com.zenbevio.unitysocial.modules.USPhoneNumberModule;
import com.zenbevio.unitysocial.modules.USPrefetchModule;
import com.zenbevio.unitysocial.views.modal.USModalHostManager;
import com.zenbevio.unitysocial.views.switchview.USSwitchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class UnitySocialPackage implements ReactPackage {
    /**
     * Kept only to hand to USDelegateModule whenever native modules are created.
     */
    private UnitySocial unitySocial = null;

    UnitySocialPackage(UnitySocial instance) {
        unitySocial = instance;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // Collections.emptyList is immutable, so callers cannot add modules to this result.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A new list and new manager instances are made on every call, in the order listed.
        List<ViewManager> modules = new ArrayList<>();

        modules.add(new USModalHostManager());
        modules.add(new USSwitchManager());
        return modules;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module gets the same context passed in here. USDelegateModule alone also receives
        // the stored UnitySocial, which is null if the constructor got null.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new USPhoneNumberModule(reactContext));
        modules.add(new USAddressBookModule(reactContext));
        modules.add(new RecordingManagerModule(reactContext));
        modules.add(new USDelegateModule(reactContext, unitySocial));
        modules.add(new USHelperUtilsModule(reactContext));
        modules.add(new USFontLoaderModule(reactContext));
        modules.add(new USAnalyticsModule(reactContext));
        modules.add(new USCryptoModule(reactContext));
        modules.add(new USNetworkHelpersModule(reactContext));
        modules.add(new USExpressionEvaluator(reactContext));
        modules.add(new USGameServicesManager(reactContext));
        modules.add(new USAndroidPushNotificationsModule(reactContext));
        modules.add(new USBridgeModule(reactContext));
        modules.add(new USPrefetchModule(reactContext));
        modules.add(new USAndroidPermissionModule(reactContext));

        return modules;
    }
}
