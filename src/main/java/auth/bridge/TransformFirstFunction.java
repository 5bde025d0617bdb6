/*
 * Stateless Function1, reusable through INSTANCE, that casts its argument to Descriptor and
 * returns TypeMapping.transformFirst of it; other types throw ClassCastException.
 */
package auth.bridge;

import descriptors.Descriptor;

import kotlin.jvm.functions.Function1;

class TransformFirstFunction implements Function1 {
    public static final TransformFirstFunction INSTANCE = new TransformFirstFunction();

    public TransformFirstFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return TypeMapping.transformFirst((Descriptor) obj);
    }
}
