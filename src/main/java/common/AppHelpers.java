/*
 * Pairs two abstract load callbacks with static helpers. createEmojiConfig asks emoji2 for its
 * default font-request config and wraps it, passing a null straight through, so a caller must
 * check for null before reaching the loader.
 */
package common;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiFontConfig;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;

import java.util.Collections;
import java.util.List;

/**
 * Base of the collection helpers, and the callback that hears how the emoji font load of
 * WebDialogTask kind 2 ended.
 */
public abstract class AppHelpers {
    public abstract void onLoaded(MetadataRepo metadataRepo);

    public abstract void onLoadFailed(Throwable throwable);

    /**
     * One-item immutable list.
     */
    public static List listOf(Object obj) {
        // singletonList is fixed-size and immutable: add and set throw
        // UnsupportedOperationException, and a null obj is kept as the single element.
        return Collections.singletonList(obj);
    }

    /**
     * The emoji font config, or null when the device has no emoji font provider.
     */
    public static EmojiFontConfig createEmojiConfig(Context context) {
        FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(context);
        return config == null ? null : new EmojiFontConfig(config);
    }
}
