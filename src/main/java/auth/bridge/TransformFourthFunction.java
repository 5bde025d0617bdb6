/*
 * Stateless Function1, reusable through INSTANCE, that casts its argument to Descriptor and
 * returns MemberUtils.transformFourth of it; other types throw ClassCastException.
 */
package auth.bridge;

import descriptors.Descriptor;

import kotlin.jvm.functions.Function1;

class TransformFourthFunction implements Function1 {
    public static final TransformFourthFunction INSTANCE = new TransformFourthFunction();

    public TransformFourthFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return MemberUtils.transformFourth((Descriptor) obj);
    }
}
