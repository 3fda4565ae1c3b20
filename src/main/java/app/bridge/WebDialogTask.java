/*
 * Runs one of three jobs chosen by kind, and it casts the three Object fields differently for
 * each. Kinds 0 and 1 show an alert or an OK/Cancel confirm dialog on a MainActivity with a String
 * message and settle the JsResult. Any other kind reads the fields as a FontInitializer, an
 * AppHelpers callback and a ThreadPoolExecutor, and starts loading emoji font metadata.
 */
package app.bridge;

import common.AppHelpers;
import common.FontInitializer;

import android.app.AlertDialog;
import android.webkit.JsResult;

import androidx.emoji2.text.EmojiFontConfig;
import androidx.emoji2.text.EmojiFontLoader;
import androidx.emoji2.text.EmojiLoadCallback;

import com.mitavel.family.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;

public final class WebDialogTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object message;
    public final Object result;

    public WebDialogTask(Object target, Object message, Object result, int kind) {
        this.kind = kind;
        this.target = target;
        this.message = message;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JsResult jsResult = (JsResult) this.result;
                // OK confirms through click kind 2 and cancellation cancels through cancel kind 1,
                // so the JavaScript alert is settled on either path.
                new AlertDialog.Builder((MainActivity) this.target).setMessage((String) this.message).setCancelable(false).setPositiveButton("确定", new JsResultClickListener(jsResult, 2)).setOnCancelListener(new JsResultCancelListener(jsResult, 1)).show();
                return;
            case 1:
                JsResult jsResult2 = (JsResult) this.result;
                // OK confirms and Cancel cancels, which becomes the boolean the page's confirm()
                // call receives.
                new AlertDialog.Builder((MainActivity) this.target).setMessage((String) this.message).setCancelable(false).setPositiveButton("确定", new JsResultClickListener(jsResult2, 0)).setNegativeButton("取消", new JsResultClickListener(jsResult2, 1)).setOnCancelListener(new JsResultCancelListener(jsResult2, 0)).show();
                return;
            default:
                // Loads the emoji font metadata on the given executor
                FontInitializer fontInitializer = (FontInitializer) this.target;
                AppHelpers appHelpers = (AppHelpers) this.message;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.result;
                // The getClass call fails with a NullPointerException when fontInitializer is
                // null, before any loading starts.
                fontInitializer.getClass();
                try {
                    EmojiFontConfig config = AppHelpers.createEmojiConfig(fontInitializer.context);
                    if (config == null) {
                        // A missing config is turned into an exception so that it takes the same
                        // failure path as load errors.
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    EmojiFontLoader loader = config.loader;
                    // The executor is stored under the loader's lock, and before the load starts.
                    synchronized (loader.lock) {
                        loader.executor = threadPoolExecutor;
                    }
                    loader.load(new EmojiLoadCallback(appHelpers, threadPoolExecutor));
                    return;
                } catch (Throwable th) {
                    appHelpers.onLoadFailed(th);
                    threadPoolExecutor.shutdown();
                    return;
                }
        }
    }
}
