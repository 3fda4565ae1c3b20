package androidx.emoji2.text;

import java.util.concurrent.Executor;

/**
 * The config's metadata loader: f, set under the lock d, is the executor that u loads on.
 */
public final class q_2 {
    public final Object d = new Object();
    public Executor f;
    private final FontRequestEmojiCompatConfig config;

    q_2(FontRequestEmojiCompatConfig config) {
        this.config = config;
    }

    // Loads the font metadata and reports the outcome to the callback
    public final void u(l_2 callback) {
        Executor executor;
        synchronized (this.d) {
            executor = this.f;
        }
        if (executor != null) {
            this.config.setLoadingExecutor(executor);
        }
        this.config.mMetadataLoader.load(callback);
    }
}
