/*
 * The private constructor leaves exactly one instance, so a holder can test for it with ==.
 */
package core;

/**
 * LazyHolder's marker for a value that is not computed yet.
 */
public final class UninitializedValue {
    public static final UninitializedValue value = new UninitializedValue();

    private UninitializedValue() {
    }
}
