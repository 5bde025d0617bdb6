/*
 * Stateless Function1, reusable through INSTANCE, that casts its argument to Descriptor and
 * returns TypeMapping.transformSecond of it; other types throw ClassCastException.
 */
package auth.bridge;

import descriptors.Descriptor;

import kotlin.jvm.functions.Function1;

class TransformSecondFunction implements Function1 {
    public static final TransformSecondFunction INSTANCE = new TransformSecondFunction();

    public TransformSecondFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return TypeMapping.transformSecond((Descriptor) obj);
    }
}
