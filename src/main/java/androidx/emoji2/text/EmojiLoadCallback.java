/*
 * Adapts emoji2's loader callback to AppHelpers: each outcome is forwarded once, then the executor
 * passed in is shut down.
 */
package androidx.emoji2.text;

import common.AppHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Passes the loader's success or failure to the AppHelpers callback, then shuts the executor down.
 */
public final class EmojiLoadCallback extends EmojiCompat.MetadataRepoLoaderCallback {
    public final AppHelpers callback;
    public final ThreadPoolExecutor executor;

    public EmojiLoadCallback(AppHelpers callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MetadataRepo metadataRepo) {
        try {
            this.callback.onLoaded(metadataRepo);
        } finally {
            // In finally, so the executor is shut down even when the AppHelpers callback throws;
            // the exception still reaches the caller after the shutdown.
            this.executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            this.callback.onLoadFailed(throwable);
        } finally {
            this.executor.shutdown();
        }
    }
}
