/*
 * Merges the IntPair of every ConfigEntry in a set into one pair. First values fold through
 * mergeSpecial and second values through mergeSimple. The result is null for an empty set or on
 * any conflict.
 */
package util.collect;

import config.ConfigEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import common.IntPair;

public class ListMerger {
    /**
     * A single element is returned as a new pair of its own values. The loop stops at the first
     * null so later merges never see one.
     */
    private static IntPair mergeList(List<IntPair> list) {
        if (list.isEmpty()) {
            return null;
        }
        Integer bRes = list.get(0).first();
        Integer aRes = list.get(0).second();
        for (int i = 1; i < list.size(); i++) {
            IntPair elem = list.get(i);
            bRes = mergeSpecial(bRes, elem.first());
            aRes = mergeSimple(aRes, elem.second());
            if (bRes == null || aRes == null) {
                return null;
            }
        }
        return new IntPair(bRes, aRes);
    }

    /**
     * 0 acts as unset, e.g. (0,5) gives 5 and (5,5) gives 5, while (5,6) conflicts and gives null.
     */
    private static Integer mergeSimple(Integer a1, Integer a2) {
        if (a1.equals(0)) {
            return a2;
        }
        if (a2.equals(0)) {
            return a1;
        }
        if (a1.equals(a2)) {
            return a1;
        }
        return null;
    }

    // 0 yields to the other value; 2 yields to anything except 1
    private static Integer mergeSpecial(Integer b1, Integer b2) {
        if (b1.equals(0)) {
            return b2;
        }
        if (b2.equals(0)) {
            return b1;
        }
        // For example, (2,3) gives 3, but (2,1) falls through to the equality test and gives null.
        if (b1.equals(2) && !b2.equals(1)) {
            return b2;
        }
        if (b2.equals(2) && !b1.equals(1)) {
            return b1;
        }
        if (b1.equals(b2)) {
            return b1;
        }
        return null;
    }

    public static IntPair mergeAll(Set<ConfigEntry<?>> set) {
        List<IntPair> list = new ArrayList<>();
        for (ConfigEntry<?> elem : set) {
            list.add(elem.getIntPair());
        }
        return mergeList(list);
    }
}
