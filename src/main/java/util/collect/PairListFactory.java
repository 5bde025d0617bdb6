package util.collect;

import java.util.List;

import common.Lists;

public final class PairListFactory {
    /**
     * Keeps argument order: obj first, then obj2.
     */
    public static List createPair(Object obj, Object obj2) {
        return Lists.asList(new Object[]{obj, obj2});
    }
}
