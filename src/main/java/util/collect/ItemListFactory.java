/*
 * Wraps one object, null included, in a fixed-size single-element list.
 */
package util.collect;

import java.util.Arrays;
import java.util.List;

public final class ItemListFactory {
    public static List create(Object obj) {
        return Arrays.asList(new Object[]{obj});
    }
}
