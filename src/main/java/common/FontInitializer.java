/*
 * One final field set by the constructor; the holder adds no behavior of its own.
 */
package common;

import android.content.Context;

/**
 * Holds the context that WebDialogTask kind 2 loads the emoji font with.
 */
public final class FontInitializer {
    public final Context context;

    public FontInitializer(Context context) {
        this.context = context;
    }
}
