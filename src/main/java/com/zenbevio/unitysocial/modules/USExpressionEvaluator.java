/*
 * Registers expressions with the native game-services layer and forwards each evaluated result to
 * script code as a "USGameServicesExpressionEvaluated" event carrying the expression id and value.
 * The result callback is installed lazily, on the first addExpression call of this module
 * instance.
 */
package com.zenbevio.unitysocial.modules;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.unitysocial.ReactEventBridge;
import com.zenbevio.unitysocial.communication.GameServicesNativeWrapper;

public class USExpressionEvaluator extends ReactContextBaseJavaModule {

    /**
     * Set once the callback is installed, so later addExpression calls skip re-registering it.
     */
    boolean callbackSet = false;

    public USExpressionEvaluator(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "USExpressionEvaluator";
    }

    @ReactMethod
    public void addExpression(String expressionString, int id) {
        if (!callbackSet) {
            // Installed before the first expression is added, so that expression's result already
            // has a receiver.
            GameServicesNativeWrapper.setExpressionCallback(new GameServicesNativeWrapper.ExpressionEvaluatedRunnable() {
                @Override
                public void run(int id, double value) {
                    // Example: id 3 and value 2.5 become the event map {id: 3, value: 2.5}.
                    Bundle returnMap = new Bundle();
                    returnMap.putInt("id", id);
                    returnMap.putDouble("value", value);

                    WritableMap map = Arguments.fromBundle(returnMap);

                    ReactEventBridge.getInstance().emitAppEvent("USGameServicesExpressionEvaluated", map);
                }
            });
            callbackSet = true;
        }

        GameServicesNativeWrapper.addExpression(expressionString, id);
    }

    @ReactMethod
    public void removeExpression(int id) {
        // Uses the same id that was passed to addExpression.
        GameServicesNativeWrapper.removeExpression(id);
    }
}
