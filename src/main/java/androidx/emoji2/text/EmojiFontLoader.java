/*
 * Starts the config's metadata load, first handing the config any executor that has been stored
 * here.
 */
package androidx.emoji2.text;

import java.util.concurrent.Executor;

/**
 * The config's metadata loader: executor, set under lock, is the executor that load runs on.
 */
public final class EmojiFontLoader {
    public final Object lock = new Object();
    public Executor executor;
    private final FontRequestEmojiCompatConfig config;

    EmojiFontLoader(FontRequestEmojiCompatConfig config) {
        this.config = config;
    }

    // Loads the font metadata and reports the outcome to the callback
    public final void load(EmojiLoadCallback callback) {
        Executor executor;
        // Reading the field into a local under the lock means the null check and the
        // setLoadingExecutor call see the same value, even if another thread changes the field
        // meanwhile.
        synchronized (this.lock) {
            executor = this.executor;
        }
        if (executor != null) {
            this.config.setLoadingExecutor(executor);
        }
        this.config.mMetadataLoader.load(callback);
    }
}
