package collections;

/**
 * Declares no members; joins CollectionUtilsKt to IterableUtils and the bases above it.
 */
public abstract class CollectionUtilsBase extends IterableUtils {}
