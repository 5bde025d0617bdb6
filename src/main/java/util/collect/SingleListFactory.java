package util.collect;

import java.util.List;

import common.Lists;

public final class SingleListFactory {
    /**
     * Passes obj as the only element to Lists.asList.
     */
    public static List create(Object obj) {
        return Lists.asList(new Object[]{obj});
    }
}
