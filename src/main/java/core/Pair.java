/*
 * Immutable pair with null-tolerant equality and hashing. MapUtilsKt.toMap reads its fields as a
 * key and a value.
 */
package core;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A a, B b) {
        this.first = a;
        this.second = b;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        return Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second);
    }

    @Override
    public final int hashCode() {
        A a = this.first;
        int i = 0;
        // hash = 31*hash(first) + hash(second), with null counting as 0. Example: (null, null)
        // hashes to 0.
        int hashCode = (a == null ? 0 : a.hashCode()) * 31;
        B b = this.second;
        if (b != null) {
            i = b.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public final String toString() {
        // Output looks like "(a, b)", using String.valueOf-style text for each side.
        return "(" + this.first + ", " + this.second + ')';
    }
}
