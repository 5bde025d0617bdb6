/*
 * Kotlin function binding a LazyHandlers target so each Query argument is passed with it to
 * LazyHandlers.mapQuery.
 */
package app.evvonor;

import queries.Query;

import kotlin.jvm.functions.Function1;

class TargetMapper implements Function1 {
    private final LazyHandlers target;

    public TargetMapper(LazyHandlers target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        return LazyHandlers.mapQuery(this.target, (Query) obj);
    }
}
