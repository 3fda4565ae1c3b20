/*
 * Decides which navigations stay inside the WebView and reacts to page-finish and load-error
 * events. Kind 0 hands every URL to CustomerServiceActivity.handleUrl. Other kinds treat the
 * activity as MainActivity: they send non-web schemes out of the app, flush a queued native alert
 * after each page finishes and render an error page when a main-frame load fails. Returning true
 * from the URL hooks stops WebView from loading the URL itself.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.mitavel.family.CustomerServiceActivity;
import com.mitavel.family.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import text.StringUtils;

public final class AppWebViewClient extends WebViewClient {
    public final AppCompatActivity activity;
    public final int kind;

    public AppWebViewClient(AppCompatActivity appCompatActivity, int kind) {
        this.kind = kind;
        this.activity = appCompatActivity;
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        switch (this.kind) {
            case 0:
                // A null URL returns false, so WebView loads it normally.
                if (str == null) {
                    return false;
                }
                Uri uri = Uri.parse(str);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                return CustomerServiceActivity.handleUrl((CustomerServiceActivity) this.activity, uri);
            default:
                // For other kinds this older String overload keeps the default behaviour; only the
                // request-based overload filters schemes.
                return super.shouldOverrideUrlLoading(webView, str);
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView webView, String str) {
        switch (this.kind) {
            case 1:
                super.onPageFinished(webView, str);
                ((MainActivity) this.activity).flushPendingNativeAlert(0);
                return;
            default:
                super.onPageFinished(webView, str);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.kind) {
            case 0:
                if (webResourceRequest == null) {
                    return false;
                }
                Uri url = webResourceRequest.getUrl();
                if (url != null) {
                    return CustomerServiceActivity.handleUrl((CustomerServiceActivity) this.activity, url);
                }
                return false;
            default:
                // Example: "tel:123" is not http or https, so it goes to openExternalUrl and true
                // is returned. An https URL returns false and loads in the WebView.
                if (webResourceRequest != null) {
                    Uri url2 = webResourceRequest.getUrl();
                    if (url2 != null) {
                        String string = url2.toString();
                        if (string != null && !StringUtils.startsWith(string, "http://") && !StringUtils.startsWith(string, "https://")) {
                            ((MainActivity) this.activity).openExternalUrl(string);
                            return true;
                        }
                    }
                }
                return false;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.kind) {
            case 1:
                // Only main-frame failures show the error page; sub-resource errors are ignored,
                // and for kind 1 the default handler is not called.
                if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
                    ((MainActivity) this.activity).renderNetworkError();
                }
                return;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
        }
    }
}
