/*
 * Cannot be instantiated; it only exposes a single shared empty map for callers to reuse.
 */
package collections;

import java.util.Collections;
import java.util.Map;

public final class MapConstants {
    /**
     * Shared empty immutable map.
     */
    public static final Map EMPTY_MAP = Collections.emptyMap();

    private MapConstants() {
    }
}
