/*
 * Handles WebView file choosers, permission requests, geolocation prompts and JavaScript dialogs
 * for two activities. kind 0 casts the activity to CustomerServiceActivity. Any other kind casts
 * it to MainActivity for file choosers and permissions, and only kind 1 sends JavaScript dialogs
 * to native dialogs. The pending upload callback lives in a field on the activity, and that
 * activity's launcher result is expected to answer it later.
 */
package app.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mitavel.family.CustomerServiceActivity;
import com.mitavel.family.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.content.ContextCompat;
import tasks.EvaluateScriptTask;
import text.StringUtils;

import java.util.ArrayList;

public final class AppChromeClient extends WebChromeClient {
    public final AppCompatActivity activity;
    /**
     * Picks the behaviour; a kind that does not match the activity's class fails at the cast
     * inside the callback.
     */
    public final int kind;

    public AppChromeClient(AppCompatActivity appCompatActivity, int kind) {
        this.kind = kind;
        this.activity = appCompatActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        // The returned flag is true only when a picker launched, meaning the callback will be
        // answered later.
        boolean z;
        boolean z2 = false;
        switch (this.kind) {
            case 0:
                CustomerServiceActivity customerServiceActivity = (CustomerServiceActivity) this.activity;
                ValueCallback pendingCallback = customerServiceActivity.fileCallback;
                // Any callback still waiting is answered with null, as a cancel, before the new
                // callback replaces it.
                if (pendingCallback != null) {
                    pendingCallback.onReceiveValue(null);
                }
                customerServiceActivity.fileCallback = valueCallback;
                try {
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    // The chooser title is the escaped string as written.
                    customerServiceActivity.filePickerLauncher.launch(Intent.createChooser(intent, "\u9009\u62e9\u56fe\u7247\u6216\u6587\u4ef6"));
                    z = true;
                } catch (Exception e) {
                    // Any failure to launch drops the stored callback and returns false.
                    customerServiceActivity.fileCallback = null;
                    z = false;
                }
                return z;
            default:
                MainActivity mainActivity = (MainActivity) this.activity;
                ValueCallback previousCallback = mainActivity.uploadMessage;
                if (previousCallback != null) {
                    previousCallback.onReceiveValue(null);
                }
                mainActivity.uploadMessage = valueCallback;
                // The intent built from the params is used only as a presence check. When it is
                // missing, the method returns false and the new callback stays stored in
                // uploadMessage.
                Intent paramsIntent = fileChooserParams != null ? fileChooserParams.createIntent() : null;
                if (paramsIntent == null) {
                    return false;
                }
                String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
                Intent pickIntent = null;
                if (acceptTypes != null) {
                    int length = acceptTypes.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        String str = acceptTypes[i];
                        // A null entry in the accept types throws here.
                        Intrinsics.checkNotNull(str);
                        if (StringUtils.contains(str, "image", true)) {
                            pickIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                            break;
                        }
                        i++;
                    }
                }
                if (pickIntent == null) {
                    pickIntent = new Intent("android.intent.action.GET_CONTENT");
                    pickIntent.addCategory("android.intent.category.OPENABLE");
                    pickIntent.setType("*/*");
                }
                Intent chooserIntent = Intent.createChooser(pickIntent, "选择文件");
                try {
                    mainActivity.fileChooserLauncher.launch(chooserIntent);
                    z2 = true;
                } catch (ActivityNotFoundException e2) {
                    ValueCallback failedCallback = mainActivity.uploadMessage;
                    if (failedCallback != null) {
                        failedCallback.onReceiveValue(null);
                    }
                    mainActivity.uploadMessage = null;
                    Toast.makeText(mainActivity, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
                }
                return z2;
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                // A null request is ignored.
                if (permissionRequest != null) {
                    String[] resources = permissionRequest.getResources();
                    Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
                    ArrayList granted = new ArrayList();
                    for (String str : resources) {
                        // Only audio and video capture are granted, each only when its matching
                        // runtime permission is held. Other resource types are never granted.
                        if ((Intrinsics.areEqual(str, "android.webkit.resource.AUDIO_CAPTURE") && ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) || (Intrinsics.areEqual(str, "android.webkit.resource.VIDEO_CAPTURE") && ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)) {
                            granted.add(str);
                        }
                    }
                    String[] grantedResources = (String[]) granted.toArray(new String[0]);
                    // With nothing grantable, the request is denied before its origin is looked
                    // at.
                    if (grantedResources.length == 0) {
                        permissionRequest.deny();
                        return;
                    }
                    String string = permissionRequest.getOrigin().toString();
                    Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                    // Only the filtered subset is granted. Example: a request for AUDIO_CAPTURE
                    // and MIDI_SYSEX from an allowed origin, with RECORD_AUDIO held, grants only
                    // AUDIO_CAPTURE.
                    if (CustomerServiceActivity.isAllowedOrigin(string)) {
                        permissionRequest.grant(grantedResources);
                        return;
                    } else {
                        permissionRequest.deny();
                        return;
                    }
                }
                return;
            default:
                if (permissionRequest != null) {
                    MainActivity mainActivity = (MainActivity) activity;
                    // MainActivity makes no decision here; the request is passed to an
                    // EvaluateScriptTask of kind 2 on the UI thread.
                    mainActivity.runOnUiThread(new EvaluateScriptTask(permissionRequest, 2, mainActivity));
                    return;
                }
                return;
        }
    }

    @Override // android.webkit.WebChromeClient
    public void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissions.Callback callback) {
        switch (this.kind) {
            case 0:
                if (callback != null) {
                    // Kind 0 always refuses location, and retain is false so the refusal is not
                    // remembered and later requests prompt again.
                    callback.invoke(str, false, false);
                    return;
                }
                return;
            default:
                super.onGeolocationPermissionsShowPrompt(str, callback);
                return;
        }
    }

    @Override // android.webkit.WebChromeClient
    public boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
        switch (this.kind) {
            case 1:
                MainActivity mainActivity = (MainActivity) this.activity;
                // Returning true tells WebView that the posted WebDialogTask (mode 0) will answer
                // jsResult; script waits until it does.
                mainActivity.runOnUiThread(new WebDialogTask(mainActivity, str2, jsResult, 0));
                return true;
            default:
                return super.onJsAlert(webView, str, str2, jsResult);
        }
    }

    @Override // android.webkit.WebChromeClient
    public boolean onJsConfirm(WebView webView, String str, String str2, JsResult jsResult) {
        switch (this.kind) {
            case 1:
                MainActivity mainActivity = (MainActivity) this.activity;
                // Same route as alerts, with WebDialogTask mode 1 for a confirm dialog.
                mainActivity.runOnUiThread(new WebDialogTask(mainActivity, str2, jsResult, 1));
                return true;
            default:
                return super.onJsConfirm(webView, str, str2, jsResult);
        }
    }

    @Override // android.webkit.WebChromeClient
    public boolean onJsPrompt(WebView webView, String str, String str2, String str3, JsPromptResult jsPromptResult) {
        switch (this.kind) {
            case 1:
                MainActivity mainActivity = (MainActivity) this.activity;
                // PromptDialogTask receives the default value str3 and the message str2, and it
                // answers jsPromptResult.
                mainActivity.runOnUiThread(new PromptDialogTask(mainActivity, str3, str2, jsPromptResult));
                return true;
            default:
                return super.onJsPrompt(webView, str, str2, str3, jsPromptResult);
        }
    }
}
