/*
 * Returns a Collection's real size, and 10 as a default capacity guess for any other Iterable.
 */
package collections;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

public abstract class IterableUtils extends CollectionBase {
    public static int collectionSizeOrDefault(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
