/*
 * Covers an activity's content with a full-screen overlay that absorbs taps and, when it can be
 * created, holds a WebView showing a bundled HTML page. The constructor attaches both views at
 * once. connecting() signals the page and schedules finish() on the box. finish() flips the shared
 * done flag, which turns later calls to every public method into no-ops.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** LoadingScreen: the "gameload" splash shown as a full-screen WebView
 *  overlay on top of the activity's content. connecting() advances the
 *  page's own stage and starts a fallback timer; finish() fades the
 *  overlay out and tears it down. Best-effort: if the WebView can't be
 *  created, it logs once and leaves `web` null, so only the plain
 *  background box is shown until finish(). */
public class LoadingScreen {

    private static final String TAG = "LoadingScreen";
    /** Delay after connecting() before the overlay is removed anyway. */
    private static final long FALLBACK_MS = 45_000L;

    private final FrameLayout box;
    private WebView web;
    /**
     * Set only by finish(). Once true, connecting() and bringToFront() do nothing, and any pending
     * fallback finish() returns at once.
     */
    private boolean done = false;

    public LoadingScreen(Activity activity) {
        box = new FrameLayout(activity);
        box.setBackgroundColor(0xFF0B0907);
        box.setClickable(true);             // swallow taps while the overlay is on top
        activity.addContentView(box, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        try {
            web = new WebView(activity);
            web.setBackgroundColor(0xFF0B0907);
            web.setVerticalScrollBarEnabled(false);
            web.setFocusable(false);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setTextZoom(100); // ignore the system font size setting
            box.addView(web, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            web.loadUrl("file:///android_asset/gameload/index.html");
        } catch (Throwable t) {
            Log.w(TAG, "khong mo duoc WebView: " + t.getMessage());
            // A null web makes connecting() and finish() skip the page call and the WebView
            // teardown, leaving just the plain box.
            web = null;
        }
    }

    /** Advances the page to stage 1 (if the page defines hoiucStage) and
      * starts a fallback timer that calls finish() after FALLBACK_MS. */
    public void connecting() {
        if (done) return;
        if (web != null) web.evaluateJavascript("window.hoiucStage&&window.hoiucStage(1)", null);
        // Each call posts another timer. The done check in finish() makes every run after the
        // first return immediately.
        box.postDelayed(this::finish, FALLBACK_MS);
    }

    /** Re-asserts topmost z-order while the overlay is still shown. */
    public void bringToFront() { if (!done) box.bringToFront(); }

    /** Fades the overlay out, detaches it and destroys the WebView.
      * No-op after the first call. */
    public void finish() {
        if (done) return;
        done = true;
        // Stops absorbing taps right away, so input reaches the views below during the 350 ms
        // fade.
        box.setClickable(false);
        box.animate().alpha(0f).setDuration(350).withEndAction(() -> {
            box.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) box.getParent();
            // The box may already have been detached, so a null parent is skipped.
            if (parent != null) parent.removeView(box);
            if (web != null) {
                // Detach before destroy(), then clear the field so nothing later touches a
                // destroyed WebView.
                box.removeView(web);
                web.destroy();
                web = null;
            }
        }).start();
    }
}
