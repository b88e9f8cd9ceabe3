/*
 * React root view that OverlayController places inside the overlay dialog. Every touch is first
 * dispatched to the current activity, so the game window under the overlay receives it too, and is
 * then handled by React as usual. Window focus changes and focusable or visibility requests are
 * relayed to the OverlayListener; each relay is skipped when no listener was given.
 */
package com.zenbevio.unitysocial.views.hostsupport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import com.facebook.react.ReactRootView;
import com.zenbevio.unitysocial.ActivityTracker;

@SuppressLint("ViewConstructor")
public class OverlayReactRootView extends ReactRootView {
    private OverlayListener listener;

    public OverlayReactRootView(Context context, OverlayListener listener) {
        super(context);
        this.listener = listener;
        setTag("unity-social-react-root-view");
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null) {
            // The activity gets the touch regardless of React, and only the return value of super
            // decides whether the event counts as consumed here.
            activity.dispatchTouchEvent(motionEvent);
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (listener != null) {
            listener.onOverlayWindowFocusChanged(hasWindowFocus);
        }
    }

    public void forwardFocusable(boolean isFocusable) {
        if (listener != null) {
            listener.applyFocusable(isFocusable);
        }
    }

    public void forwardVisibility(boolean isVisible) {
        if (listener != null) {
            listener.applyVisibility(isVisible);
        }
    }

    /**
     * Implemented by OverlayController, and called from this view's focus handler and forward
     * methods.
     */
    interface OverlayListener {
        void onOverlayWindowFocusChanged(boolean hasWindowFocus);

        void applyFocusable(boolean isFocusable);

        void applyVisibility(boolean isVisible);
    }
}
