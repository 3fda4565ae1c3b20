/*
 * Hosts the family server's web app and connects it to the device. onCreate wires the WebView, two
 * JavaScript bridges and back handling, asks about notification, battery and full-screen
 * permissions, then loads the saved server or asks for one. Guard keys come back from the page and
 * are stored before GuardService starts, and alerts carried by a notification's intent are handed
 * to the page once. A back press asks the page first, then the WebView history, and finally
 * finishes the activity.
 */
package com.mitavel.family;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bridge.ActivityRunnable;
import app.bridge.AppChromeClient;
import app.bridge.AppWebViewClient;
import app.bridge.BackInvokeCallback;
import app.bridge.DialogClickListener;
import app.bridge.GuardBridge;
import app.bridge.HostEndpointResolver;
import app.bridge.ServerJsBridge;
import app.bridge.ValueCallbackHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Locale;

/**
 * The main screen: the family server's web app in a WebView, with the bridges the page calls.
 */
public class MainActivity extends AppCompatActivity {
    private static final String ALERT_EXTRA_PREFIX = "com.mitavel.family.ALERT_";
    /**
     * Each name is appended to ALERT_EXTRA_PREFIX to form an extra key, such as
     * com.mitavel.family.ALERT_WHO, and is lowercased to form the JSON field name passed to the
     * page.
     */
    private static final String[] ALERT_FIELDS = {"TITLE", "DETAIL", "WHO", "P0", "TYPE"};

    public SharedPreferences prefs;
    public ValueCallback<Uri[]> uploadMessage;
    public ActivityResultLauncher<Intent> fileChooserLauncher;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = getSharedPreferences("family_guard", MODE_PRIVATE);
        // Registered in onCreate because launchers must exist before the activity starts; the
        // upload callback is answered at most once and then cleared.
        this.fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ValueCallback<Uri[]> callback = this.uploadMessage;
            if (callback != null) {
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
            }
            this.uploadMessage = null;
        });
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        view.setWebViewClient(new AppWebViewClient(this, 1));
        view.setWebChromeClient(new AppChromeClient(this, 1));
        // Page script sees these objects as window.FamilyServer and window.FamilyGuard; the error
        // page below calls FamilyServer directly.
        view.addJavascriptInterface(new ServerJsBridge(this), "FamilyServer");
        view.addJavascriptInterface(new GuardBridge(this), "FamilyGuard");
        this.webView = view;
        setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackInvokeCallback(0, this));
            // Notification permission is a runtime permission only from Android 13, so earlier
            // versions skip the request.
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
            }
        }
        // isIgnoringBatteryOptimizations exists from Android 6; the prompt is shown on every
        // create for as long as the app is not exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
            new AlertDialog.Builder(this).setMessage("为了熄屏后也能第一时间收到家人的紧急求助，请允许本应用不受电池优化限制。")
                    .setPositiveButton("去设置", new DialogClickListener(this, 0))
                    .setNegativeButton("以后再说", new DialogClickListener(this, 1)).show();
        }
        // canUseFullScreenIntent exists from Android 14, where full-screen notifications may need
        // the user's consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent()) {
            new AlertDialog.Builder(this).setMessage("请允许全屏通知，家人紧急求助时才能亮屏提醒。")
                    .setPositiveButton("去设置", new DialogClickListener(this, 2))
                    .setNegativeButton("以后再说", new DialogClickListener(this, 3)).show();
        }
        loadServerUrl();
    }

    // Loads the saved server, or asks for one first
    public final void loadServerUrl() {
        String host = this.prefs.getString("server_host", "");
        if (host != null && !host.trim().isEmpty()) {
            // The saved port may be empty, for example when the user cleared the field; resolve
            // receives it as it was stored.
            this.webView.loadUrl(HostEndpointResolver.resolve(host, this.prefs.getString("server_port", "")).baseUrl);
            return;
        }
        EditText hostInput = new EditText(this);
        hostInput.setHint("服务器地址");
        hostInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        EditText portInput = new EditText(this);
        portInput.setHint("端口");
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Pre-filled with 3000, and the field offers a number keyboard.
        portInput.setText("3000");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(hostInput);
        layout.addView(portInput);
        // Not cancelable, so the dialog closes only through its connect button.
        new AlertDialog.Builder(this).setTitle("连接家人守护服务器").setView(layout).setCancelable(false)
                .setPositiveButton("连接", (dialog, which) -> {
                    String typedHost = hostInput.getText().toString().trim();
                    // An empty host is not saved; loadServerUrl asks again.
                    if (!typedHost.isEmpty()) {
                        // apply writes to disk later but updates the in-memory preferences at
                        // once, so the loadServerUrl call below already reads the new host.
                        this.prefs.edit().putString("server_host", typedHost)
                                .putString("server_port", portInput.getText().toString().trim()).apply();
                    }
                    loadServerUrl();
                }).show();
    }

    public final void renderNetworkError() {
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"font-family:sans-serif;text-align:center;padding-top:30%\">"
                + "<h3>无法连接到服务器</h3><p>请检查网络，或重新设置服务器地址。</p>"
                + "<button onclick=\"FamilyServer.retry()\">重试</button> "
                + "<button onclick=\"FamilyServer.resetServer()\">重新设置服务器</button></body></html>";
        // A null base URL loads the page as about:blank; its buttons reach ServerJsBridge through
        // the FamilyServer name registered in onCreate.
        this.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public final void openExternalUrl(String url) {
        try {
            // "intent:" URLs are parsed into the intent they describe, and any other URL becomes a
            // plain view intent. A parse error and a missing handler both end in the toast.
            Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "没有可以打开此链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than run, so the work happens after onResume returns, in posting order.
        this.webView.post(new ActivityRunnable(this, 2));
        this.webView.post(new ActivityRunnable(this, 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent keeps returning the launch intent unless it is replaced here, and
        // flushNativeAlertFromIntent reads alerts through getIntent.
        setIntent(intent);
        this.webView.post(new ActivityRunnable(this, 1));
    }

    public final void flushPendingNativeAlert(int delayMs) {
        this.webView.postDelayed(new ActivityRunnable(this, 1), delayMs);
    }

    @Override
    public void onBackPressed() {
        onPredictiveBack(this);
    }

    public static void notifyFamilyResume(MainActivity a) {
        a.webView.evaluateJavascript("window.onFamilyResume && window.onFamilyResume()", null);
    }

    public static void queryGuardKeysFromWebView(MainActivity a) {
        a.webView.evaluateJavascript("window.getFamilyGuardKeys && window.getFamilyGuardKeys()", new ValueCallbackHandler(a, 0));
    }

    // result is the script's value as JSON: the keys as a string, or null
    public static void storeSyncedGuardKeys(MainActivity a, String result) {
        Object value;
        try {
            // Results arrive JSON-encoded: "\" ab \"" yields the string " ab ", which is stored as
            // "ab". "null", a number or an object is not a String and stops below, as does a null
            // result; text that is not JSON stops here.
            value = result == null ? null : new JSONTokener(result).nextValue();
        } catch (JSONException e) {
            return;
        }
        String keys = value instanceof String ? ((String) value).trim() : "";
        if (keys.isEmpty()) {
            return;
        }
        SharedPreferences prefs = a.prefs;
        // The server address is copied under the names host and port next to deviceKeys; a missing
        // server_port becomes 3000 here.
        prefs.edit().putString("deviceKeys", keys)
                .putString("host", prefs.getString("server_host", ""))
                .putString("port", prefs.getString("server_port", "3000")).apply();
        Intent service = new Intent(a, GuardService.class);
        // From Android 8 the foreground start form is used; earlier versions have no such call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            a.startForegroundService(service);
        } else {
            a.startService(service);
        }
    }

    // Hands an alert from a tapped notification to the page once
    public static void flushNativeAlertFromIntent(MainActivity a) {
        Intent intent = a.getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        // The title extra is the marker: without it the intent carries no alert and nothing is
        // sent.
        if (extras == null || !extras.containsKey(ALERT_EXTRA_PREFIX + "TITLE")) {
            return;
        }
        JSONObject alert = new JSONObject();
        for (String field : ALERT_FIELDS) {
            try {
                // A missing extra gives null, and putting null into a JSONObject drops the key, so
                // absent fields are left out of the object.
                alert.put(field.toLowerCase(Locale.ROOT), extras.get(ALERT_EXTRA_PREFIX + field));
            } catch (JSONException ignored) {
            }
            // Removing the extras makes the flush one-shot: a later call on the same intent finds
            // no title and returns.
            intent.removeExtra(ALERT_EXTRA_PREFIX + field);
        }
        // The object's JSON text is a valid script literal, so with TITLE "Help" and WHO "Mom" the
        // page runs onFamilyNativeAlert({"title":"Help","who":"Mom"}).
        a.webView.evaluateJavascript("window.onFamilyNativeAlert && window.onFamilyNativeAlert(" + alert + ")", null);
    }

    public static void onPredictiveBack(MainActivity a) {
        // The double negation turns any result into true or false, so a page without onFamilyBack
        // yields "false".
        a.webView.evaluateJavascript("!!(window.onFamilyBack && window.onFamilyBack())", new ValueCallbackHandler(a, 1));
    }

    // "true" means the page handled the back press
    public static void handleBackResult(MainActivity a, String result) {
        if ("true".equals(result)) {
            return;
        }
        // Any result other than the exact text true falls through to here, including null.
        if (a.webView.canGoBack()) {
            a.webView.goBack();
        } else {
            a.finish();
        }
    }

    public static void onBatterySettingsClicked(MainActivity a, DialogInterface dialog, int which) {
        a.openSettings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    public static void onBatteryLaterClicked(MainActivity a, DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void onFullScreenSettingsClicked(MainActivity a, DialogInterface dialog, int which) {
        a.openSettings(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
    }

    public static void onFullScreenLaterClicked(MainActivity a, DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    // Opens a system setting for this package
    private void openSettings(String action) {
        try {
            // The package: data URI points the settings screen at this app; a missing screen or a
            // refused start ends in the toast.
            startActivity(new Intent(action, Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            Toast.makeText(this, "无法打开系统设置", Toast.LENGTH_SHORT).show();
        }
    }
}
