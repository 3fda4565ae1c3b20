/*
 * Computes a value on first access using double-checked locking. A sentinel marks the "not yet
 * computed" state, so null can be a real result.
 */
package core;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class LazyHolder implements Serializable {
    public Function0 initializer;
    /**
     * The volatile field lets the unlocked fast path in getValue see a fully published value.
     */
    public volatile Object value;
    public final Object lock;

    public LazyHolder(Function0 initializer) {
        this.initializer = initializer;
        this.value = UninitializedValue.value;
        this.lock = this;
    }

    // Computes the value once under the lock and drops the initializer afterwards
    public final Object getValue() {
        Object obj = this.value;
        if (obj != UninitializedValue.value) {
            return obj;
        }
        Object value2;
        synchronized (this.lock) {
            value2 = this.value;
            if (value2 == UninitializedValue.value) {
                Function0 callback = this.initializer;
                Intrinsics.checkNotNull(callback);
                // If the initializer throws, value keeps the sentinel and the initializer is kept,
                // so the next call tries again.
                value2 = callback.invoke();
                this.value = value2;
                this.initializer = null;
            }
        }
        return value2;
    }

    @Override
    public final String toString() {
        // Reads the field directly, so printing an uncomputed holder doesn't trigger computation.
        return this.value != UninitializedValue.value ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
