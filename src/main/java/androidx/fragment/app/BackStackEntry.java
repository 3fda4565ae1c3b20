/*
 * One immutable field, which executeRecords reads when the entry is popped.
 */
package androidx.fragment.app;

/**
 * A back stack entry of FragmentBackStack: added is the key of the active entry it added.
 */
public final class BackStackEntry {
    public final String added;

    public BackStackEntry(String added) {
        this.added = added;
    }
}
