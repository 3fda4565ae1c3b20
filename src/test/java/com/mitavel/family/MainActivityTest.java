/*
 * Drives the main activity under Robolectric. It hosts a WebView loaded from the server saved in
 * preferences, plus JavaScript bridges and native dialogs. Tests check the loaded URL, the server
 * setup dialog, the error page and its bridge, page alert, confirm and prompt dialogs, file
 * choosing, camera and microphone grants, external links, back handling, guard-key sync that
 * starts GuardService, sharing through a chooser, the battery and full-screen prompts, and
 * delivery of a tapped alert. The helpers start the activity, read the last JavaScript run and
 * find dialogs, so each test only sets up input and checks results.
 */
package com.mitavel.family;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.bridge.ActivityRunnable;
import app.bridge.BackInvokeCallback;
import app.bridge.DialogClickListener;
import app.bridge.GuardBridge;
import app.bridge.ServerJsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class MainActivityTest {
    /**
     * Prefix of the alert intent extras; tests append TITLE, DETAIL, WHO, P0 or TYPE.
     */
    private static final String ALERT = "com.mitavel.family.ALERT_";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("family_guard", 0);
    }

    /**
     * A null host leaves no server saved, so the server dialog appears. Otherwise host and port
     * 3000 are saved before setup runs the activity up to resumed.
     */
    private static MainActivity start(String host) {
        if (host != null) {
            prefs().edit().putString("server_host", host).putString("server_port", "3000").commit();
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notification permission request, made on every start
        shadowOf(a).clearNextStartedActivities();
        // Clearing the started activities here lets later getNextStartedActivity calls see only
        // the test's own launches.
        return a;
    }

    private static String lastJs(MainActivity a) {
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    private static JSONObject alertIn(String js) throws Exception {
        // Takes the text from the first '{' to the last '}', which is the object argument of the
        // window call.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the first shown dialog whose message contains the words, or null when none does.
     */
    private static AlertDialog dialogSaying(String words) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            if (message != null && message.toString().contains(words)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Registers a system chooser that matches ACTION_CHOOSER. With checkActivities(true), starting
     * an activity that nothing resolves throws, so without this the share fails and the page is
     * told.
     */
    private static void acceptChooser() {
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    @Test
    public void savedServerLoadsItsResolvedUrl() {
        MainActivity a = start("family.lan");
        // A saved bare host with port 3000 resolves to http.
        assertEquals("http://family.lan:3000", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void serverDialogRefusesAnEmptyHostAndSavesATypedOne() {
        MainActivity a = start(null);
        AlertDialog first = latestDialog();
        // Confirming with an empty host saves nothing and shows a new dialog instance, whose port
        // field is prefilled with 3000.
        first.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().contains("server_host"));
        AlertDialog second = latestDialog();
        assertNotSame(first, second);
        LinearLayout form = (LinearLayout) shadowOf(second).getView();
        assertEquals("3000", ((EditText) form.getChildAt(1)).getText().toString());
        ((EditText) form.getChildAt(0)).setText(" family.example.com ");
        second.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("family.example.com", prefs().getString("server_host", null));
        // The typed host is trimmed before saving, and this host resolves to https with the port.
        assertEquals("https://family.example.com:3000", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorShowsTheErrorPageWhoseButtonsRetryAndReset() {
        MainActivity a = start("family.lan");
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // An error for a subresource (not main frame) is ignored. Only a main-frame error loads
        // the error page through loadDataWithBaseURL.
        client.onReceivedError(a.webView, WebFakes.request("http://family.lan:3000/logo.png", false), null);
        assertNull(shadowOf(a.webView).getLastLoadDataWithBaseURL());
        client.onReceivedError(a.webView, WebFakes.request("http://family.lan:3000/", true), null);
        String page = shadowOf(a.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("FamilyServer.retry()") && page.contains("FamilyServer.resetServer()"));

        ServerJsBridge bridge = (ServerJsBridge) shadowOf(a.webView).getJavascriptInterface("FamilyServer");
        // retry reads the saved preferences again, so the changed port 8080 shows up in the
        // reloaded URL.
        prefs().edit().putString("server_port", "8080").commit();
        bridge.retry();
        idle();
        assertEquals("http://family.lan:8080", shadowOf(a.webView).getLastLoadedUrl());
        // resetServer removes both saved keys and reopens the server dialog, identified by its
        // title.
        bridge.resetServer();
        idle();
        assertFalse(prefs().contains("server_host") || prefs().contains("server_port"));
        assertEquals("连接家人守护服务器", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void pageDialogsResolveTheirResults() {
        MainActivity a = start("family.lan");
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // The JsResult receivers do nothing; the results are read back from the JsResult objects.
        JsResult alert = new JsResult(result -> { });
        assertTrue(chrome.onJsAlert(a.webView, "", "hello", alert));
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(result -> { });
        chrome.onJsConfirm(a.webView, "", "sure?", confirm);
        // The negative button must cancel the confirm rather than confirm it.
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(result -> { });
        chrome.onJsPrompt(a.webView, "", "name?", "Ann", prompt);
        // The prompt dialog's view is the field, prefilled with the default value. The positive
        // button returns the edited text.
        EditText field = (EditText) shadowOf(latestDialog()).getView();
        assertEquals("Ann", field.getText().toString());
        field.setText("Bo");
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bo", prompt.getStringResult());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        MainActivity a = start("family.lan");
        // After the chosen file is delivered, the pending upload callback is cleared.
        WebFakes.pickFile(a, shadowOf(a.webView).getWebChromeClient(), a.webView);
        assertNull(a.uploadMessage);
    }

    @Test
    public void cameraAndMicrophoneFollowThePermissionsTheAppHolds() {
        MainActivity a = start("family.lan");
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // Only the camera is granted. A request for both resources grants video alone and asks the
        // system for RECORD_AUDIO.
        shadowOf(app()).grantPermissions("android.permission.CAMERA");
        WebFakes.Permission both = new WebFakes.Permission("http://family.lan:3000/",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(both);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);
        assertArrayEquals(new String[]{"android.permission.RECORD_AUDIO"}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // An audio-only request with no microphone permission is denied outright.
        WebFakes.Permission audio = new WebFakes.Permission("http://family.lan:3000/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(audio);
        assertTrue(audio.denied);
    }

    @Test
    public void linksTheWebViewCannotOpenGoToOtherApps() {
        MainActivity a = start("family.lan");
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // An https page stays in the WebView (false). A tel link is handed out as an ACTION_VIEW
        // intent with the same URI.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, WebFakes.request("https://family.lan/page", true)));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, WebFakes.request("tel:10086", true)));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("tel:10086", out.getDataString());
    }

    @Test
    public void backAsksThePageThenHistoryThenLeaves() {
        MainActivity a = start("family.lan");
        BackInvokeCallback back = new BackInvokeCallback(0, a);
        shadowOf(a.webView).setCanGoBack(true);
        // Back first asks the page through window.onFamilyBack. An answer of "true" means the page
        // handled it, so history is not used.
        back.onBackInvoked();
        assertTrue(lastJs(a).contains("window.onFamilyBack"));
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(a.webView).getGoBackInvocations());

        back.onBackInvoked();
        // With "false" and history available, the WebView goes back once and the activity stays
        // open.
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());

        shadowOf(a.webView).setCanGoBack(false);
        // With no history and the page answering "false", the activity finishes.
        a.onBackPressed();
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void resumeTellsThePageAndSyncsItsGuardKeys() {
        MainActivity a = start("family.lan");
        // Resume asks the page for its keys. A "null" answer saves nothing and starts no service.
        assertTrue(lastJs(a).contains("window.getFamilyGuardKeys"));
        android.webkit.ValueCallback<String> keys = shadowOf(a.webView).getLastEvaluatedJavascriptCallback();
        keys.onReceiveValue("null");
        assertFalse(prefs().contains("deviceKeys"));
        assertNull(shadowOf(app()).getNextStartedService());

        // A JSON string answer is unquoted and saved as deviceKeys. The server host and port are
        // copied into the host and port entries, and GuardService is started.
        keys.onReceiveValue("\"ABCD2345,EFGH2345\"");
        assertEquals("ABCD2345,EFGH2345", prefs().getString("deviceKeys", null));
        assertEquals("family.lan", prefs().getString("host", null));
        assertEquals("3000", prefs().getString("port", null));
        assertEquals(GuardService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Running ActivityRunnable with code 2 ends in a window.onFamilyResume call.
        new ActivityRunnable(a, 2).run();
        assertTrue(lastJs(a).contains("window.onFamilyResume"));
    }

    @Test
    public void shareTextFallsBackToTheChooserOrTellsThePage() {
        MainActivity a = start("family.lan");
        GuardBridge bridge = (GuardBridge) shadowOf(a.webView).getJavascriptInterface("FamilyGuard");
        // No chooser is registered yet, so starting the share fails and the page gets the failure
        // callback.
        shadowOf(app()).checkActivities(true);
        bridge.shareText("hello");
        assertTrue(lastJs(a).contains("window.onFamilyShareTextFailed"));

        acceptChooser();
        bridge.shareText("hello");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, which carries the text.
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareQrFallsBackToTheChooserOrTellsThePage() {
        MainActivity a = start("family.lan");
        GuardBridge bridge = (GuardBridge) shadowOf(a.webView).getJavascriptInterface("FamilyGuard");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String qr = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        shadowOf(app()).checkActivities(true);
        bridge.shareQrImage(qr);
        assertTrue(lastJs(a).contains("window.onFamilyQrShareFailed"));

        acceptChooser();
        bridge.shareQrImage(qr);
        Intent shared = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", shared.getType());
        Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a content URI from the app's file provider.
        assertEquals("com.mitavel.family.fileprovider", image.getAuthority());

        // Resetting the last JavaScript to the resume call ensures the next failure check sees a
        // new evaluation. The input is not a data URL, so the share must fail again.
        MainActivity.notifyFamilyResume(a);
        bridge.shareQrImage("*");
        assertTrue(lastJs(a).contains("window.onFamilyQrShareFailed"));
    }

    @Test
    public void batteryAndFullScreenPromptsOpenTheirSettingsOrWait() {
        MainActivity a = start("family.lan");
        // Confirming the battery prompt requests exemption from battery optimizations, with the
        // package URI as data.
        dialogSaying("电池优化").getButton(BUTTON_POSITIVE).performClick();
        idle();
        Intent battery = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.mitavel.family", battery.getDataString());

        // Confirming the full-screen prompt opens its settings screen. The negative click through
        // DialogClickListener code 3 only dismisses the dialog and starts nothing.
        AlertDialog fullScreen = dialogSaying("全屏通知");
        fullScreen.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(a).getNextStartedActivity().getAction());
        fullScreen.show();
        new DialogClickListener(a, 3).onClick(fullScreen, BUTTON_NEGATIVE);
        assertFalse(fullScreen.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // With the app already exempt from battery optimizations, a fresh start shows no battery
        // prompt.
        ShadowDialog.reset();
        shadowOf(app().getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("com.mitavel.family", true);
        start("family.lan");
        assertNull(dialogSaying("电池优化"));
    }

    @Test
    public void tappedAlertReachesThePageOnce() throws Exception {
        // Only the host is saved; no port is stored for this test.
        prefs().edit().putString("server_host", "family.lan").commit();
        Intent launch = new Intent(app(), MainActivity.class).putExtra(ALERT + "TITLE", "🚨 妈妈紧急求助！")
                .putExtra(ALERT + "DETAIL", "点击查看详情").putExtra(ALERT + "WHO", "妈妈")
                .putExtra(ALERT + "P0", true).putExtra(ALERT + "TYPE", "sos");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = controller.get();
        // The alert is sent once the page finishes loading, as a call guarded by a check that the
        // page defines the handler.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, "http://family.lan");
        idle();
        String js = lastJs(a);
        assertTrue(js.startsWith("window.onFamilyNativeAlert && window.onFamilyNativeAlert({"));
        JSONObject alert = alertIn(js);
        assertEquals("🚨 妈妈紧急求助！", alert.getString("title"));
        assertEquals("妈妈", alert.getString("who"));
        assertEquals("sos", alert.getString("type"));
        assertTrue(alert.getBoolean("p0"));

        // After the resume call, a second page finish leaves the resume call as the last
        // JavaScript, so the alert was not sent again.
        MainActivity.notifyFamilyResume(a);
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, "http://family.lan");
        idle();
        assertTrue(lastJs(a).contains("window.onFamilyResume"));

        // A new intent with the same extras is handled, and afterwards the activity's intent no
        // longer holds the alert type.
        controller.newIntent(new Intent(launch));
        idle();
        assertFalse(a.getIntent().hasExtra(ALERT + "TYPE"));
    }
}
