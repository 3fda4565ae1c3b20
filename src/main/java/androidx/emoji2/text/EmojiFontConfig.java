/*
 * Wraps an emoji2 font-request config by building, once at construction, the EmojiFontLoader that
 * callers reach through the final loader field.
 */
package androidx.emoji2.text;

/**
 * The emoji font config that WebDialogTask kind 2 loads with: emoji2's
 * FontRequestEmojiCompatConfig, with its metadata loader.
 */
public final class EmojiFontConfig {
    public final EmojiFontLoader loader;

    public EmojiFontConfig(FontRequestEmojiCompatConfig config) {
        this.loader = new EmojiFontLoader(config);
    }
}
