/*
 * Stateless Function1, reusable through INSTANCE, that casts its argument to Descriptor and
 * returns TypeMapping.transformThird of it; other types throw ClassCastException.
 */
package auth.bridge;

import descriptors.Descriptor;

import kotlin.jvm.functions.Function1;

class TransformThirdFunction implements Function1 {
    public static final TransformThirdFunction INSTANCE = new TransformThirdFunction();

    public TransformThirdFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return TypeMapping.transformThird((Descriptor) obj);
    }
}
