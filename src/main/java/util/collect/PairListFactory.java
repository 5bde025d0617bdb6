/*
 * Wraps two objects, in order, in a fixed-size two-element list.
 */
package util.collect;

import java.util.Arrays;
import java.util.List;

public final class PairListFactory {
    public static List createPair(Object obj, Object obj2) {
        return Arrays.asList(new Object[]{obj, obj2});
    }
}
