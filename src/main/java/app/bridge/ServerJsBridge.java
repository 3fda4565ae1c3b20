/*
 * Exposes two methods to page JavaScript that reset or retry the server connection on
 * MainActivity. JavascriptInterface methods run off the UI thread, which is why each one posts its
 * work with runOnUiThread.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.mitavel.family.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ServerJsBridge {
    public final MainActivity activity;

    public ServerJsBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public final void resetServer() {
        SharedPreferences sharedPreferences = this.activity.prefs;
        // prefs is set later, so a call before it exists throws an uninitialized-property error.
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // Both server keys are removed in one edit; apply writes them asynchronously.
        sharedPreferences.edit().remove("server_host").remove("server_port").apply();
        // Kind 4 reaches ActivityRunnable's default branch, which reloads the server URL.
        this.activity.runOnUiThread(new ActivityRunnable(this.activity, 4));
    }

    @JavascriptInterface
    public final void retry() {
        this.activity.runOnUiThread(new ActivityRunnable(this.activity, 3));
    }
}
