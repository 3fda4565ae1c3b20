/*
 * Drives CustomerServiceActivity under Robolectric through its live clients: URL loading and link
 * hand-off, capture and geolocation permission answers, back navigation and the file chooser. Each
 * test starts a fresh activity from an intent that carries the chat URL.
 */
package com.mitavel.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import app.bridge.BackInvokeCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class CustomerServiceActivityTest {
    /**
     * assertArrayEquals compares in order, so the grant must list audio before video, as here.
     */
    private static final String[] CAPTURE = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};

    private static CustomerServiceActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerServiceActivity.class)
                .putExtra(CustomerServiceActivity.EXTRA_URL, "https://help.service-host.example/chat");
        // setup runs the lifecycle through resume, so onCreate has loaded the URL before the test
        // looks.
        return Robolectric.buildActivity(CustomerServiceActivity.class, intent).setup().get();
    }

    @Test
    public void loadsItsUrlAndSendsOtherSchemesToOtherApps() {
        CustomerServiceActivity a = start();
        assertEquals("https://help.service-host.example/chat", shadowOf(a.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // http stays in the WebView, so shouldOverrideUrlLoading reports false.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "http://help.service-host.example/faq"));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, WebFakes.request("weixin://dl/chat", true)));
        // The custom scheme was handed to another app as a view intent, which Robolectric records
        // instead of starting.
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("weixin://dl/chat", out.getDataString());
    }

    @Test
    public void captureIsGrantedOnlyToAllowedOriginsWithThePermissionsHeld() {
        CustomerServiceActivity a = start();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        WebFakes.Permission unheld = new WebFakes.Permission("https://help.service-host.example", CAPTURE);
        chrome.onPermissionRequest(unheld);
        // The origin is allowed, yet nothing is granted until the app holds the Android
        // permissions.
        assertTrue(unheld.denied);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        WebFakes.Permission allowed = new WebFakes.Permission("https://help.service-host.example", CAPTURE);
        chrome.onPermissionRequest(allowed);
        assertArrayEquals(CAPTURE, allowed.granted);
        // Even with the permissions held, a plain-http origin and a host that only begins with the
        // service host are still denied.
        for (String origin : new String[]{"http://help.service-host.example", "https://service-host.example.evil.test"}) {
            WebFakes.Permission other = new WebFakes.Permission(origin, CAPTURE);
            chrome.onPermissionRequest(other);
            assertTrue(origin, other.denied);
        }

        // Starts at true, so the assertion shows that the callback really set both flags to false.
        boolean[] answer = {true, true};
        GeolocationPermissions.Callback geolocation = (origin, allow, retain) -> {
            answer[0] = allow;
            answer[1] = retain;
        };
        chrome.onGeolocationPermissionsShowPrompt("https://help.service-host.example", geolocation);
        // Geolocation is refused and is not remembered for the origin.
        assertArrayEquals(new boolean[]{false, false}, answer);
    }

    @Test
    public void backGoesThroughTheHistoryThenFinishes() {
        CustomerServiceActivity a = start();
        shadowOf(a.webView).setCanGoBack(true);
        // The first back goes through BackInvokeCallback kind 2 on the activity's BackHandler
        // while history exists: one goBack, and no finish.
        new BackInvokeCallback(2, a.backHandler).onBackInvoked();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.webView).setCanGoBack(false);
        // The second back, through onBackPressed with no history left, finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickedFileReachesThePage() {
        CustomerServiceActivity a = start();
        // No assertion here; the test passes when WebFakes.pickFile returns without throwing.
        WebFakes.pickFile(a, shadowOf(a.webView).getWebChromeClient(), a.webView);
    }
}
