/*
 * Robolectric shadow of WebView that keeps the default evaluateJavascript behaviour, then parses
 * the argument of any __launcher( call in the script and appends it to one static list shared by
 * every WebView, which tests read and clear.
 */
package com.valvidex.launcher;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every message the activity pushes to the page, not only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so messages outlive a screen and pile up until a test clears the list; copy-on-write
     * so tests can iterate it while more are added.
     */
    static final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        int open = script.indexOf("__launcher(");
        if (open < 0) return;
        try {
            // 11 is the length of "__launcher(", and the last character is dropped as the closing
            // parenthesis; a script whose argument does not parse as a JSON object is skipped.
            messages.add(new JSONObject(script.substring(open + 11, script.length() - 1)));
        } catch (Exception ignored) {}
    }
}
