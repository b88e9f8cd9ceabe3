/*
 * Exposes an Android Switch to React Native as USSwitch. The value prop sets the checked state,
 * and each toggle by the user sends JS a topChange event carrying {value: isChecked}, addressed by
 * the view's id. One shared listener serves every instance and reads the context from whichever
 * switch fired.
 */
package com.zenbevio.unitysocial.views.switchview;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class USSwitchManager extends SimpleViewManager<Switch> {

    // Only user toggles reach this listener: setValue detaches it while applying the prop.
    private static final CompoundButton.OnCheckedChangeListener ON_CHECKED_CHANGE_LISTENER =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    WritableMap event = Arguments.createMap();
                    event.putBoolean("value", isChecked);

                    // The cast holds because createViewInstance builds each switch with a
                    // ThemedReactContext, which is a ReactContext subclass.
                    ReactContext reactContext = (ReactContext) buttonView.getContext();
                    reactContext.getJSModule(RCTEventEmitter.class)
                            .receiveEvent(buttonView.getId(), "topChange", event);
                }
            };

    @Override
    public String getName() {
        return "USSwitch";
    }

    @Override
    protected Switch createViewInstance(ThemedReactContext reactContext) {
        Switch view = new Switch(reactContext);
        view.setOnCheckedChangeListener(ON_CHECKED_CHANGE_LISTENER);
        return view;
    }

    @ReactProp(name = "value")
    public void setValue(Switch view, boolean value) {
        // Without the detach, a value set from JS would echo back to JS as a topChange event. For
        // example, JS sets true and would then hear value: true.
        view.setOnCheckedChangeListener(null);
        view.setChecked(value);
        view.setOnCheckedChangeListener(ON_CHECKED_CHANGE_LISTENER);
    }
}
