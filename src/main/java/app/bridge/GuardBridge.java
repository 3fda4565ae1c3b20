/*
 * Lets page script share text, share a PNG given as base64 and open the customer-service screen.
 * Share intents are built on the calling thread and started by a ShareRunnable posted to the UI
 * thread; a failed image share is reported back to the page by evaluating script.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.mitavel.family.CustomerServiceActivity;
import com.mitavel.family.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The page's share and customer-service calls. Methods are exposed to page JavaScript and run off
 * the UI thread, so UI work is posted with runOnUiThread.
 */
public final class GuardBridge {
    public final Context context;

    public GuardBridge(MainActivity mainActivity) {
        this.context = mainActivity;
    }

    public final void evaluateScript(String js) {
        MainActivity mainActivity = (MainActivity) this.context;
        mainActivity.runOnUiThread(() -> mainActivity.webView.evaluateJavascript(js, null));
    }

    @JavascriptInterface
    public final void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        ((MainActivity) this.context).runOnUiThread(new ShareRunnable(intent, this, 0));
    }

    // Shares a QR code image given as base64 PNG, with or without a data: URL prefix
    @JavascriptInterface
    public final void shareQrImage(String base64Png) {
        MainActivity mainActivity = (MainActivity) this.context;
        try {
            // Only the part after the first comma is decoded: "data:image/png;base64,<data>"
            // yields "<data>", and with no comma indexOf gives -1, so the whole string is decoded.
            // Invalid base64 throws IllegalArgumentException, which the catch below handles.
            byte[] png = Base64.decode(base64Png.substring(base64Png.indexOf(',') + 1), Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot read as an image, so non-image data
            // takes the same failure path.
            if (BitmapFactory.decodeByteArray(png, 0, png.length) == null) {
                throw new IllegalArgumentException("not an image");
            }
            File dir = new File(mainActivity.getCacheDir(), "share");
            dir.mkdirs();
            // A fixed name, so each share overwrites the previous image in the cache directory.
            File file = new File(dir, "family_qr.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(png);
            }
            // The authority must match a FileProvider declared for the app; otherwise
            // getUriForFile throws and the page is told that the share failed.
            Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mainActivity.runOnUiThread(new ShareRunnable(intent, this, 1));
        } catch (Exception e) {
            evaluateScript("window.onFamilyQrShareFailed && window.onFamilyQrShareFailed()");
        }
    }

    @JavascriptInterface
    public final void openCustomerService(String url) {
        Context context = this.context;
        context.startActivity(new Intent(context, CustomerServiceActivity.class).putExtra(CustomerServiceActivity.EXTRA_URL, url));
    }
}
