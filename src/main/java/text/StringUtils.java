/*
 * Thin static wrappers over kotlin.text, each passing its arguments straight through.
 */
package text;

import kotlin.text.StringsKt;

/**
 * Kotlin's string functions in the forms the Java callers use; each behaves as Kotlin's function of
 * the same name.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static CharSequence trim(CharSequence charSequence) {
        return StringsKt.trim(charSequence);
    }

    public static boolean startsWith(String str, String prefix) {
        // ignoreCase is fixed to false, so the prefix must match case exactly.
        return StringsKt.startsWith(str, prefix, false);
    }

    public static String removePrefix(String str, String prefix) {
        return StringsKt.removePrefix(str, prefix);
    }

    public static boolean contains(CharSequence charSequence, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(charSequence, other, ignoreCase);
    }
}
