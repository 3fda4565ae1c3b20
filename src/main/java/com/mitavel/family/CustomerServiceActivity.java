/*
 * Shows the URL from the starting intent in a JavaScript-enabled WebView, wired to the shared
 * client classes with kind 0. File chooser results return through an activity-result launcher,
 * back presses go to a BackHandler, and two static helpers decide which links leave the WebView
 * and which origins may use capture.
 */
package com.mitavel.family;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.bridge.AppChromeClient;
import app.bridge.AppWebViewClient;
import app.bridge.BackHandler;
import app.bridge.BackInvokeCallback;
import app.bridge.HostEndpointResolver;

/**
 * The customer-service screen: the URL its intent carries, in a WebView.
 */
public class CustomerServiceActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "url";

    public WebView webView;
    public ValueCallback<Uri[]> fileCallback;
    public ActivityResultLauncher<Intent> filePickerLauncher;
    public final BackHandler backHandler = new BackHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because result launchers must be registered before the activity
        // starts; the pending callback is answered once and then cleared, so a later result cannot
        // reach it.
        this.filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ValueCallback<Uri[]> callback = this.fileCallback;
            if (callback != null) {
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
            }
            this.fileCallback = null;
        });
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        view.setWebViewClient(new AppWebViewClient(this, 0));
        view.setWebChromeClient(new AppChromeClient(this, 0));
        this.webView = view;
        setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only from Android 13; earlier versions reach the same BackHandler through
            // onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackInvokeCallback(2, this.backHandler));
        }
        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no URL extra nothing is loaded, and the WebView stays blank.
        if (url != null) {
            view.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        this.backHandler.onBack();
    }

    // http and https stay in the WebView; any other scheme goes to another app
    public static boolean handleUrl(CustomerServiceActivity activity, Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // false lets the WebView load the URL itself; true tells it the link was dealt with
            // here.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
        }
        return true;
    }

    // Only https origins on the service host, or its subdomains, may use the microphone and camera
    public static boolean isAllowedOrigin(String origin) {
        Uri uri = Uri.parse(origin);
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && host != null
                && (host.equals(HostEndpointResolver.SERVICE_HOST) || host.endsWith("." + HostEndpointResolver.SERVICE_HOST));
    }
}
