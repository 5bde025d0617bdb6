/*
 * Kotlin function that casts its argument to Element and maps it via LazyHandlers.mapElement
 * together with the LazyHandlers instance fixed at construction.
 */
package app.evvonor;

import model.Element;

import kotlin.jvm.functions.Function1;

class TargetItemMapper implements Function1 {
    private final LazyHandlers target;

    public TargetItemMapper(LazyHandlers target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        return LazyHandlers.mapElement(this.target, (Element) obj);
    }
}
