/*
 * Shows a React root view as an in-game overlay in a transparent, full-screen dialog above the
 * current activity. show builds a new dialog from the activity tracked at that moment, and hide
 * dismisses it; the container holding the root view is reused across dialogs. The root view
 * reports focus changes and focusable or visibility requests back through OverlayListener. The
 * controller keeps the dialog's focus flag and system UI flags in step with those requests and
 * with the activity. The Back key in the dialog goes to the React instance manager.
 */
package com.zenbevio.unitysocial.views.hostsupport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.views.view.ReactViewGroup;
import javax.annotation.Nonnull;
import com.zenbevio.unitysocial.ActivityTracker;
import com.zenbevio.unitysocial.logging.Logger;

public class OverlayController implements
        DialogInterface.OnKeyListener,
        DefaultHardwareBackBtnHandler,
        OverlayReactRootView.OverlayListener {
    @Nonnull
    private OverlayReactRootView rootView;
    @Nonnull
    private Handler handler;
    @Nonnull
    private ReactInstanceManager reactInstanceManager;
    /**
     * Non-null only while an overlay is shown; hide resets it to null.
     */
    private Dialog dialog = null;
    private View container = null;
    /**
     * Last requested focusability, remembered so that each new dialog created in show gets it.
     */
    private boolean focusable = false;

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acts on key release only, so one press reaches React once; returning true consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            reactInstanceManager.onBackPressed();
            return true;
        }
        return false;
    }

    public OverlayController(@Nonnull Context context, @Nonnull ReactInstanceManager reactInstanceManager) {
        // The root view must exist before createContainer runs, because that method adds it to the
        // container.
        rootView = new OverlayReactRootView(context, this);
        container = createContainer(context);
        // Bound to the looper of the constructing thread; the delayed empty-overlay check runs
        // there.
        handler = new Handler();
        this.reactInstanceManager = reactInstanceManager;
    }

    private Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // Neither Back nor an outside touch can cancel the dialog, so closing it goes through
        // hide.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This must come before setContentView below, because window features cannot be requested
        // once content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Starts unfocusable so the game keeps key input; show then applies the stored focusable
        // value.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // No dimming, so the game stays fully visible behind the transparent background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        dialog.setContentView(container);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so only the size and title change.
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.setTitle("UnitySocial In-Game UI");
        window.setAttributes(lp);

        dialog.setOnKeyListener(this);

        // Whenever the dialog's system UI flags change, the activity's flags are copied back onto
        // it, keeping both windows alike.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                OverlayController.this.syncSystemUiVisibility();
            }
        });
        return dialog;
    }

    private void syncSystemUiVisibility() {
        if (dialog == null) {
            Logger.info("Not copying system UI visibility.");
            return;
        }
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity == null) {
            Logger.warn("Cannot copy system UI visibility.");
            return;
        }

        // Only on KitKat and later; on older versions nothing is copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    private View createContainer(Context context) {
        FrameLayout container = new FrameLayout(context);
        container.addView(rootView);
        container.setFitsSystemWindows(false);
        return container;
    }

    @Nonnull
    public OverlayReactRootView getRootView() {
        return rootView;
    }

    public void show() {
        // Does nothing while a dialog is already showing.
        if (dialog == null || !dialog.isShowing()) {
            Activity activity = ActivityTracker.getCurrentActivity();
            if (activity == null) {
                Logger.error("Cannot show overlay... Activity is null.");
                return;
            }

            // A fresh dialog is created on each show, tied to the activity tracked now rather than
            // to the construction context.
            dialog = createDialog(activity);
            dialog.show();
            // Reapplies the value stored by applyFocusable, which may have arrived while no dialog
            // existed.
            updateFocusFlags(focusable);
            syncSystemUiVisibility();

            // After 1 s, hides the overlay again if the React tree still holds only
            // ReactViewGroups, for example when nothing was rendered.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!containsNonReactView(rootView)) {
                        // The react root view contains nothing, hide it!
                        hide();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Depth-first search for any view that is not a ReactViewGroup. Example: root → ReactViewGroup
     * → empty ReactViewGroup gives false, so show hides the overlay; root → ReactViewGroup → a
     * text view gives true. Any child that is not a ReactViewGroup returns before the cast, so
     * only ReactViewGroups are cast.
     */
    private static boolean containsNonReactView(ViewGroup rootView) {
        int childCount = rootView.getChildCount();

        for (int index = 0; index < childCount; index++) {
            View child = rootView.getChildAt(index);
            if (!(child instanceof ReactViewGroup)) {
                return true;
            }

            if (containsNonReactView((ViewGroup)child)) {
                return true;
            }
        }
        return false;
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // setContentView placed the container in the dialog's content frame. Removing it from
            // there lets the next dialog adopt the same container, since a view may have only one
            // parent.
            ViewGroup parent = (ViewGroup)container.getParent();
            parent.removeViewAt(0);
            dialog = null;
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
    }

    @Override
    public void onOverlayWindowFocusChanged(boolean hasWindowFocus) {
        // Resyncs first, then tells local receivers whether the overlay window has focus; the
        // broadcast is skipped when there is no current activity.
        syncSystemUiVisibility();
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity.getApplicationContext());
            Intent intent = new Intent("com.zenbevio.unitysocial.internal.window_focus_changed");
            intent.putExtra("com.zenbevio.unitysocial.internal.has_window_focus", hasWindowFocus);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void applyFocusable(boolean focusable) {
        // Stored even when no dialog exists, so show can apply it later.
        this.focusable = focusable;
        updateFocusFlags(focusable);
    }

    private void updateFocusFlags(boolean isFocusable) {
        if (dialog != null) {
            if (isFocusable) {
                Logger.debug("Setting in-game window FOCUSABLE");
                // Clearing FLAG_NOT_FOCUSABLE lets the overlay window take key input.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                Logger.debug("Setting in-game window UNFOCUSABLE");
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    @Override
    public void applyVisibility(boolean isVisible) {
        if (isVisible) {
            show();
        } else {
            hide();
        }
    }
}
