/*
 * Binds a Source to a Kotlin function so each Descriptor passed to invoke is mapped through
 * LazyHandlers.mapDescriptor with that fixed source.
 */
package app.evvonor;

import descriptors.Descriptor;
import sources.Source;

import kotlin.jvm.functions.Function1;

class SourceDescriptorMapper implements Function1 {
    private final Source target;

    public SourceDescriptorMapper(Source source) {
        this.target = source;
    }

    @Override
    public final Object invoke(Object obj) {
        return LazyHandlers.mapDescriptor(this.target, (Descriptor) obj);
    }
}
