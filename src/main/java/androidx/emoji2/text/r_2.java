package androidx.emoji2.text;

/**
 * The emoji font config that WebDialogTask kind 2 loads with: emoji2's
 * FontRequestEmojiCompatConfig, with a its metadata loader.
 */
public final class r_2 {
    public final q_2 a;

    public r_2(FontRequestEmojiCompatConfig config) {
        this.a = new q_2(config);
    }
}
