/*
 * Array helpers: a linear membership test and a copy of a source range into another array.
 */
package collections;

import common.AppHelpers;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtilsKt extends AppHelpers {
    /**
     * null is matched only against null elements, and other values by obj.equals(element). The
     * scan stops at the first hit, and an empty array returns false. Example: contains([a, null],
     * null) finds index 1 and returns true.
     */
    public static boolean contains(Object[] objArr, Object obj) {
        int i;
        if (obj == null) {
            int length = objArr.length;
            int i3 = 0;
            while (true) {
                if (i3 >= length) {
                    i = -1;
                    break;
                } else if (objArr[i3] == null) {
                    i = i3;
                    break;
                } else {
                    i3++;
                }
            }
        } else {
            int length2 = objArr.length;
            int i4 = 0;
            while (true) {
                if (i4 >= length2) {
                    i = -1;
                    break;
                } else if (obj.equals(objArr[i4])) {
                    i = i4;
                    break;
                } else {
                    i4++;
                }
            }
        }
        return i >= 0;
    }

    /**
     * Argument order is destination offset i, source start i2 and source end i3 (exclusive), so i3
     * - i2 elements are copied. Example: i2=2, i3=5 copies three elements.
     */
    public static final void copyInto(Object[] objArr, Object[] objArr2, int i, int i2, int i3) {
        Intrinsics.checkNotNullParameter(objArr, "<this>");
        Intrinsics.checkNotNullParameter(objArr2, "destination");
        System.arraycopy(objArr, i2, objArr2, i, i3 - i2);
    }
}
