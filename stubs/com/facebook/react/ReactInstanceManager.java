// Stand-in for React Native: builds and runs an RN instance, whose JS side is JavaScriptSide.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.AppRegistry;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The first ReactRootView.startReactApplication creates the instance, synchronously on the calling (UI) thread:
 * a ReactApplicationContext, the native modules and view managers of every package, the UI implementation
 * (through the UIImplementationProvider); then the JS bundle file is checked (missing or unreadable: the
 * exception goes to the NativeModuleCallExceptionHandler as a JS load error and start-up stops there). Each
 * root view is then added to the UI implementation (root tags 1, 11, 21, ...) and JS is asked to run the
 * application (AppRegistry.runApplication(moduleName, {rootTag, initialProps: launchOptions})); the
 * ReactInstanceEventListeners are called in a message posted to the main looper.
 */
public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Application application;
        private UIImplementationProvider uiImplementationProvider;
        private String jsBundleFile;
        private NativeModuleCallExceptionHandler nativeModuleCallExceptionHandler;
        private final List<ReactPackage> packages = new ArrayList<>();
        private LifecycleState initialLifecycleState;

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setUIImplementationProvider(UIImplementationProvider uiImplementationProvider) {
            this.uiImplementationProvider = uiImplementationProvider;
            return this;
        }

        /** The path of the JS bundle file to run. */
        public Builder setJSBundleFile(String jsBundleFile) {
            this.jsBundleFile = jsBundleFile;
            return this;
        }

        public Builder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
            this.nativeModuleCallExceptionHandler = handler;
            return this;
        }

        /** The module the dev server would serve; there is no dev server here. */
        public Builder setJSMainModuleName(String jsMainModuleName) {
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            packages.add(reactPackage);
            return this;
        }

        /** There is no dev server here: the bundle file always runs. */
        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            this.initialLifecycleState = initialLifecycleState;
            return this;
        }

        /**
         * Only the application and the lifecycle state are checked here. RN's build() also asserts
         * that a bundle file or main module was given. This stub finds a missing bundle only when
         * the first root view starts.
         */
        public ReactInstanceManager build() {
            if (application == null) {
                throw new IllegalStateException("Application property has not been set with this builder");
            }
            // The state only has to be non-null: the constructor does not keep it. RN starts the
            // instance in this lifecycle state.
            if (initialLifecycleState == null) {
                throw new IllegalStateException("Initial lifecycle state was not set");
            }
            return new ReactInstanceManager(this);
        }
    }

    private final Application application;
    private final UIImplementationProvider uiImplementationProvider;
    private final String jsBundleFile;
    private final NativeModuleCallExceptionHandler nativeModuleCallExceptionHandler;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ReactRootView> attachedRootViews = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean hasStartedCreatingContext = false;
    private volatile ReactApplicationContext currentReactContext;
    private UIImplementation uiImplementation;
    private int nextRootViewTag = 1;
    private DefaultHardwareBackBtnHandler defaultBackButtonImpl;

    private ReactInstanceManager(Builder builder) {
        application = builder.application;
        uiImplementationProvider = builder.uiImplementationProvider != null
                ? builder.uiImplementationProvider : new UIImplementationProvider();
        jsBundleFile = builder.jsBundleFile;
        nativeModuleCallExceptionHandler = builder.nativeModuleCallExceptionHandler;
        packages = new ArrayList<>(builder.packages);
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    /** The context once the instance has started (and until destroy()), else null. */
    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * Keeps only the back handler and ignores the activity. RN also records the activity as
     * current and moves the instance to the resumed lifecycle state.
     */
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        this.defaultBackButtonImpl = defaultBackButtonImpl;
    }

    /**
     * Only clears the back handler. RN also moves the instance to the BEFORE_RESUME lifecycle
     * state.
     */
    public void onHostPause(Activity activity) {
        defaultBackButtonImpl = null;
    }

    /** RN moves its modules to the BEFORE_CREATE state here; no module here listens to the lifecycle. */
    public void onHostDestroy(Activity activity) {
    }

    /** JS gets a hardwareBackPress event; without a running instance the default back handler runs. */
    public void onBackPressed() {
        ReactContext reactContext = currentReactContext;
        if (reactContext == null) {
            if (defaultBackButtonImpl != null) {
                defaultBackButtonImpl.invokeDefaultOnBackPressed();
            }
        } else {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
        }
    }

    public void destroy() {
        if (currentReactContext != null) {
            currentReactContext.destroy();
            currentReactContext = null;
        }
        uiImplementation = null;
        hasStartedCreatingContext = false;
        attachedRootViews.clear();
        defaultBackButtonImpl = null;
    }

    void attachRootView(ReactRootView rootView) {
        attachedRootViews.add(rootView);
        if (!hasStartedCreatingContext) {
            hasStartedCreatingContext = true;
            createReactContext();
        } else if (currentReactContext != null) {
            attachRootViewToInstance(rootView);
        }
    }

    void detachRootView(ReactRootView rootView) {
        if (attachedRootViews.remove(rootView) && currentReactContext != null) {
            currentReactContext.getJSModule(AppRegistry.class).unmountApplicationComponentAtRootTag(rootView.getId());
        }
    }

    private void createReactContext() {
        final ReactApplicationContext reactContext = new ReactApplicationContext(application);
        Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                NativeModule existing = nativeModules.put(module.getName(), module);
                // Every duplicate module name throws here. RN instead lets the later module
                // replace the earlier one when that module's canOverrideExistingModule returns
                // true.
                if (existing != null) {
                    throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                            + " tried to override " + existing.getClass().getSimpleName()
                            + " for module name " + module.getName());
                }
            }
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
        UIImplementation ui = uiImplementationProvider.createUIImplementation(reactContext, viewManagers,
                new EventDispatcher(reactContext));
        JavaScriptSide.instanceCreated(reactContext, nativeModules, ui);

        Exception loadError = loadJSBundle();
        if (loadError != null) {
            reactContext.destroy();
            if (nativeModuleCallExceptionHandler == null) {
                throw new RuntimeException(loadError);
            }
            nativeModuleCallExceptionHandler.handleException(loadError);
            return;
        }

        currentReactContext = reactContext;
        uiImplementation = ui;
        for (ReactRootView rootView : attachedRootViews) {
            attachRootViewToInstance(rootView);
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentReactContext != reactContext) {
                    return;
                }
                for (ReactInstanceEventListener listener : listeners) {
                    listener.onReactContextInitialized(reactContext);
                }
            }
        });
    }

    /** The JS bundle file must exist and be readable; else the error a JS load would give. */
    private Exception loadJSBundle() {
        if (jsBundleFile == null) {
            return new RuntimeException("Could not load the JS bundle: no bundle file was set");
        }
        try {
            new FileInputStream(jsBundleFile).close();
            return null;
        } catch (IOException e) {
            return new RuntimeException("Could not open file " + jsBundleFile + ": " + e.getMessage(), e);
        }
    }

    private void attachRootViewToInstance(ReactRootView rootView) {
        int rootTag = nextRootViewTag;
        nextRootViewTag += 10;
        uiImplementation.registerRootView(rootView, rootTag,
                new ThemedReactContext(currentReactContext, rootView.getContext()));

        WritableMap appParams = Arguments.createMap();
        appParams.putDouble("rootTag", rootTag);
        Bundle launchOptions = rootView.getLaunchOptions();
        if (launchOptions != null) {
            appParams.putMap("initialProps", Arguments.fromBundle(launchOptions));
        }
        currentReactContext.getJSModule(AppRegistry.class).runApplication(rootView.getJSModuleName(), appParams);
    }
}
