// Stand-in for React Native (UI): the FrameLayout RN root views are.
package com.facebook.react.uimanager;

import android.content.Context;
import android.widget.FrameLayout;

public class SizeMonitoringFrameLayout extends FrameLayout {
    public SizeMonitoringFrameLayout(Context context) {
        super(context);
    }
}
