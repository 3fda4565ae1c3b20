package androidx.fragment.app;

/**
 * A back stack entry of r_2: added is the key of the active entry it added.
 */
public final class a_2 {
    public final String added;

    public a_2(String added) {
        this.added = added;
    }
}
