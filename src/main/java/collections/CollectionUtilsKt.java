/*
 * String-joining helpers for iterables, and a LinkedHashSet-to-List conversion that returns a
 * shared empty constant for empty input.
 */
package collections;

import common.AppHelpers;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class CollectionUtilsKt extends CollectionUtilsBase {
    /**
     * The separator is appended before the limit check, so a truncated join ends in separator plus
     * marker. Example: [a, b, c] with limit 2, "," and "..." gives "a,b,...", because count
     * reaches 3 and stops the loop.
     */
    public static final void joinTo(Iterable iterable, StringBuilder sb, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int limit, CharSequence charSequence4, Function1 transform) {
        Intrinsics.checkNotNullParameter(charSequence, "separator");
        Intrinsics.checkNotNullParameter(charSequence2, "prefix");
        Intrinsics.checkNotNullParameter(charSequence3, "postfix");
        Intrinsics.checkNotNullParameter(charSequence4, "truncated");
        sb.append(charSequence2);
        int count = 0;
        for (Object obj : iterable) {
            count++;
            if (count > 1) {
                sb.append(charSequence);
            }
            // A negative limit means no limit
            if (limit >= 0 && count > limit) {
                break;
            }
            // Conversion order: transform if given, then null or CharSequence as is (StringBuilder
            // writes null as "null"), Character as a char, and String.valueOf for anything else.
            if (transform != null) {
                sb.append((CharSequence) transform.invoke(obj));
            } else if (obj == null || obj instanceof CharSequence) {
                sb.append((CharSequence) obj);
            } else if (obj instanceof Character) {
                sb.append(((Character) obj).charValue());
            } else {
                sb.append(String.valueOf(obj));
            }
        }
        if (limit >= 0 && count > limit) {
            sb.append(charSequence4);
        }
        sb.append(charSequence3);
    }

    public static String joinToString(Iterable iterable) {
        StringBuilder sb = new StringBuilder();
        // Comma with no spaces, no prefix or postfix, and no limit: [1, 2] gives "1,2".
        joinTo(iterable, sb, ",", "", "", -1, "...", (Function1) null);
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }

    /**
     * Size 0 returns the shared EMPTY_LIST, size 1 a single-element list, and larger sets a new
     * ArrayList in the set's iteration order.
     */
    public static List toListOrEmpty(LinkedHashSet linkedHashSet) {
        List list = CollectionConstants.EMPTY_LIST;
        int size = linkedHashSet.size();
        if (size == 0) {
            return list;
        }
        if (size != 1) {
            return new ArrayList(linkedHashSet);
        }
        return AppHelpers.listOf(linkedHashSet instanceof List ? ((List) linkedHashSet).get(0) : linkedHashSet.iterator().next());
    }
}
