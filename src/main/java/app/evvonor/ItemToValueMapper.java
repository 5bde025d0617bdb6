/*
 * Adapts ContextHandlers.mapItem to a one-argument Kotlin function; each argument is cast to Item,
 * so any other type throws ClassCastException.
 */
package app.evvonor;

import model.Item;

import kotlin.jvm.functions.Function1;

class ItemToValueMapper implements Function1 {
    public static final ItemToValueMapper INSTANCE = new ItemToValueMapper();

    public ItemToValueMapper() {
    }

    @Override
    public final Object invoke(Object obj) {
        return ContextHandlers.mapItem((Item) obj);
    }
}
