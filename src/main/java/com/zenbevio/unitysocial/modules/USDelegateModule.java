/*
 * Routes messages from script code to the app's UnitySocial listener. At construction, reflection
 * scans the listener's class hierarchy for methods annotated with BridgeHandler and maps each
 * annotated event name to its method. unitySendMessage runs on the UI queue thread. A generic
 * message of the form "event@json" goes to the matching handler. If no handler returns true, the
 * message falls back to the listener's own unitySendMessage(String, String), also found by
 * reflection. onInitialized sends a local "executeRunAfterInit" broadcast.
 */
package com.zenbevio.unitysocial.modules;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import javax.annotation.Nullable;
import com.zenbevio.unitysocial.BridgeHandler;
import com.zenbevio.unitysocial.UnitySocial;
import com.zenbevio.unitysocial.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class USDelegateModule extends ReactContextBaseJavaModule {

    /**
     * Unmodifiable constants that tell script code generic messages are supported. getConstants
     * returns this same map for every instance.
     */
    private static final Map<String, Object> kModuleConstants;
    static {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("sdkSupportsGenericMessages", true);
        kModuleConstants = Collections.unmodifiableMap(constants);
    }

    private static final String GENERIC_MESSAGE = "UnitySocialReceivedGenericMessage";

    /**
     * May be null; hasListener guards every use that needs the listener.
     */
    private UnitySocial mUnitySocial;

    public USDelegateModule(ReactApplicationContext reactContext, UnitySocial unitySocial) {
        super(reactContext);

        mUnitySocial = unitySocial;

        // Register bridge handlers
        registerHandlerMethodsFromListener();
    }

    /**
     * Rebuilds the handler table from scratch. It is private and is called only from the
     * constructor, so the table reflects the listener that was present at construction.
     */
    private void registerHandlerMethodsFromListener() {
        mListenerHandlerMethods.clear();

        if (hasListener()) {

            UnitySocial.Listener listener = mUnitySocial.getListener();
            Class<?> c = listener.getClass();

            // Subclasses are scanned before superclasses. When two classes annotate the same event
            // name, the later put from the superclass replaces the subclass entry.
            while (c != Object.class) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(BridgeHandler.class)) {
                        // Get annotation information
                        BridgeHandler annotationData = method.getAnnotation(BridgeHandler.class);
                        if (annotationData.hasParameters()) {
                            // Handlers with parameters must take a JSONObject first
                            Class<?>[] parameters = method.getParameterTypes();
                            // A handler that declares parameters but whose first parameter is not
                            // a JSONObject is skipped and never registered.
                            if (parameters.length < 1 || parameters[0] != JSONObject.class) {
                                Logger.warn("Bridge handler has parameters set but it's not a String. Not Registering.");
                                continue;
                            }
                        }
                        mListenerHandlerMethods.put(
                                annotationData.eventName(),
                                new MethodHandler(method, annotationData.hasParameters())
                        );
                        Logger.debug("Adding %s to handle %s", method, annotationData.eventName());
                    }
                }
                c = c.getSuperclass();
            }
        }
    }

    @Override
    public String getName() {
        return "USDelegateManager";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        return kModuleConstants;
    }

    private boolean hasListener() {
        // Both the UnitySocial instance and its listener must be present.
        return mUnitySocial != null && mUnitySocial.getListener() != null;
    }

    private void runWithListener(Runnable r) {
        // When there is no listener, the runnable is dropped without running and without logging.
        if (hasListener()) {
            // Posting to UI thread.
            getReactApplicationContext().runOnUiQueueThread(r);
        }
    }

    @ReactMethod
    public void onInitialized() {
        if (mUnitySocial == null) {
            return;
        }

        // Send intent to callback
        Intent intent = new Intent("executeRunAfterInit");
        // Sent through LocalBroadcastManager, so only in-process receivers registered for this
        // action see it.
        LocalBroadcastManager.getInstance(getReactApplicationContext().getApplicationContext()).sendBroadcast(intent);
    }

    // region Delegate Manager Implementation
    private Map<String, MethodHandler> mListenerHandlerMethods = new HashMap<>();

    @ReactMethod
    public void unitySendMessage(final String methodName, final String data) {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                boolean bridgeHandled = false; // Set to true if handled by bridge
                UnitySocial.Listener listener = mUnitySocial.getListener();
                // If generic message
                if (GENERIC_MESSAGE.equals(methodName)) {
                    // Generic messages start with the event name + "@"
                    int sepIndex = data.indexOf("@");
                    String eventName = null;
                    if (sepIndex >= 0) {
                        eventName = data.substring(0, sepIndex);
                    }

                    if (mListenerHandlerMethods.containsKey(eventName)) {
                        // Get the bridge
                        MethodHandler handler = mListenerHandlerMethods.get(eventName);
                        try {
                            Object toRet;
                            if (handler.hasParameters) {
                                // Call with the JSON payload after the separator
                                String serialized = data.substring(sepIndex + 1, data.length());
                                JSONObject obj = new JSONObject(serialized);
                                toRet = handler.method.invoke(listener, obj);
                            } else {
                                toRet = handler.method.invoke(listener);
                            }
                            // Only a boolean return value can mark the message as handled
                            Class<?> returnType = handler.method.getReturnType();
                            // A void or non-boolean handler leaves bridgeHandled false, so the
                            // message still reaches the fallback call. Any thrown exception caught
                            // below also leaves it false.
                            bridgeHandled = (Boolean.class.equals(returnType) || boolean.class.equals(returnType))
                                    && ((Boolean) toRet).booleanValue();
                        } catch (IllegalAccessException e) {
                            Logger.error("Error accessing bridge handler - %s", e.getMessage());
                        } catch (InvocationTargetException e) {
                            Logger.error("Error invoking bridge handler - %s", e.getMessage());
                        } catch (JSONException e) {
                            Logger.warn("Failed to parse parameters. - %s", e.getMessage());
                        }
                    }
                }

                if (!bridgeHandled) {
                    try {
                        // getDeclaredMethod looks only at the listener's concrete class, not its
                        // superclasses. setAccessible lets a private method be called.
                        Method method = listener.getClass().getDeclaredMethod("unitySendMessage", String.class, String.class);
                        method.setAccessible(true);
                        method.invoke(listener, methodName, data);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        Logger.warn("Listener did not take message %s - %s", methodName, e);
                    }
                }
            }
        });
    }

    /**
     * Pairs a reflected handler method with whether it takes the JSONObject payload.
     */
    private static class MethodHandler {
        public MethodHandler(Method handlerMethod, boolean hasParameters) {
            method = handlerMethod;
            this.hasParameters = hasParameters;
        }
        public Method   method;
        public boolean  hasParameters;
    }
    // endregion Delegate Manager Implementation
}
