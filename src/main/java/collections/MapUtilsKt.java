/*
 * Builds maps from lists of Pairs, sizing the LinkedHashMap ahead of time to avoid rehashing.
 */
package collections;

import common.AppHelpers;

import core.Pair;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapUtilsKt extends AppHelpers {
    // Capacity that holds the given number of entries without rehashing
    public static int initialCapacity(int i) {
        if (i >= 0) {
            // Examples: 0→1, 2→3, 12→17 (12/0.75 + 1). Any value from 2^30 upward gives
            // Integer.MAX_VALUE, and negatives are returned unchanged.
            return i < 3 ? i + 1 : i < 1073741824 ? (int) ((((float) i) / 0.75f) + 1.0f) : Integer.MAX_VALUE;
        }
        return i;
    }

    /**
     * 0 pairs return the shared EMPTY_MAP and 1 pair a singletonMap. More pairs fill a
     * LinkedHashMap in list order, where a repeated key takes the later value but keeps its first
     * position.
     */
    public static Map toMap(ArrayList arrayList) {
        Map map = MapConstants.EMPTY_MAP;
        int size = arrayList.size();
        if (size == 0) {
            return map;
        }
        if (size != 1) {
            LinkedHashMap linkedHashMap = new LinkedHashMap(initialCapacity(arrayList.size()));
            for (Pair pair : (ArrayList<Pair>) arrayList) {
                linkedHashMap.put(pair.first, pair.second);
            }
            return linkedHashMap;
        }
        Pair pair2 = (Pair) arrayList.get(0);
        Intrinsics.checkNotNullParameter(pair2, "pair");
        Map singletonMap = Collections.singletonMap(pair2.first, pair2.second);
        Intrinsics.checkNotNullExpressionValue(singletonMap, "singletonMap(...)");
        return singletonMap;
    }
}
