/*
 * Holds three ArrayMap registries in final fields set once by the constructor, so a writer keeps
 * the same map instances for its whole life; nested, skipTo and beginBlock are left to each
 * subclass.
 */
package R;

import androidx.collection.ArrayMap;

/**
 * Base of ParcelWriter: the registries that a writer and its nested writers share, and the block
 * operations each writer implements.
 */
public abstract class ParcelWriterBase {
    public final ArrayMap keys;
    public final ArrayMap values;
    public final ArrayMap objects;

    public ParcelWriterBase(ArrayMap keys, ArrayMap values, ArrayMap objects) {
        this.keys = keys;
        this.values = values;
        this.objects = objects;
    }

    public abstract ParcelWriterBase nested();

    public abstract boolean skipTo(int i);

    public abstract void beginBlock(int i);
}
