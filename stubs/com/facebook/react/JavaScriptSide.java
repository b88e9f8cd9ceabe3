// Stand-in for React Native: the JS side. RN's JS bundle cannot run here, so whoever plays it (the examples, the
// tests) reads through this class the calls Java made into JS, reaches the native modules as JS does
// (NativeModules.USDelegateManager) and drives the UI implementation as RN's UIManager does.
package com.facebook.react;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIImplementation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class JavaScriptSide {
    /** One call from Java into JS: module.method(args). */
    public static final class Call {
        public final String module;
        public final String method;
        public final Object[] args;

        Call(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        /** module.method(args...), the arguments as JSON (strings quoted, maps and arrays as objects and arrays). */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(module).append('.').append(method).append('(');
            for (int i = 0; i < args.length; i++) {
                String json = JavaOnlyArray.of(args[i]).toString();
                sb.append(i > 0 ? ", " : "").append(json, 1, json.length() - 1);
            }
            return sb.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static ReactApplicationContext context;
    private static Map<String, NativeModule> nativeModules = Collections.emptyMap();
    private static UIImplementation uiImplementation;

    private JavaScriptSide() {
    }

    /**
     * A copy of every JS call recorded so far, in order: calls on getJSModule proxies
     * (RCTDeviceEventEmitter.emit, RCTNativeAppEventEmitter.emit, RCTEventEmitter.receiveEvent, ...),
     * AppRegistry.runApplication and AppRegistry.unmountApplicationComponentAtRootTag, the hardwareBackPress event.
     */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clearCalls() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** The most recently created ReactApplicationContext (of an instance being started), or null. */
    public static synchronized ReactContext currentContext() {
        return context;
    }

    /** NativeModules[name] of currentContext(): the module instance whose getName() is name, or null. */
    public static synchronized NativeModule nativeModule(String name) {
        return nativeModules.get(name);
    }

    /** The UI implementation of currentContext(), or null. */
    public static synchronized UIImplementation uiManager() {
        return uiImplementation;
    }

    /** Where the stand-in's bridge (ReactContext.getJSModule) records a call into JS; not a JS API. */
    public static void record(String module, String method, Object[] args) {
        Call call = new Call(module, method, args == null ? new Object[0] : args.clone());
        synchronized (calls) {
            calls.add(call);
        }
    }

    static synchronized void instanceCreated(ReactApplicationContext reactContext, Map<String, NativeModule> modules,
                                             UIImplementation ui) {
        context = reactContext;
        nativeModules = modules;
        uiImplementation = ui;
    }
}
