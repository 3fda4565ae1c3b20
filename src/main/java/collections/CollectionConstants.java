/*
 * A holder class that cannot be instantiated; callers share the one empty list instead of building
 * new ones.
 */
package collections;

import java.util.Collections;
import java.util.List;

public final class CollectionConstants {
    /**
     * Shared empty immutable list.
     */
    public static final List EMPTY_LIST = Collections.emptyList();

    private CollectionConstants() {
    }
}
