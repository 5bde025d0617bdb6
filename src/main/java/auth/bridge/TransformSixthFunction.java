/*
 * Stateless Function1, reusable through INSTANCE, that casts its argument to Descriptor and
 * returns ComponentUtils.transformSixth of it; other types throw ClassCastException.
 */
package auth.bridge;

import descriptors.Descriptor;

import kotlin.jvm.functions.Function1;

class TransformSixthFunction implements Function1 {
    public static final TransformSixthFunction INSTANCE = new TransformSixthFunction();

    public TransformSixthFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return ComponentUtils.transformSixth((Descriptor) obj);
    }
}
