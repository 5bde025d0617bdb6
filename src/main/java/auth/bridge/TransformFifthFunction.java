/*
 * Stateless Function1, reusable through INSTANCE, that casts its argument to Descriptor and
 * returns MemberUtils.transformFifth of it; other types throw ClassCastException.
 */
package auth.bridge;

import descriptors.Descriptor;

import kotlin.jvm.functions.Function1;

class TransformFifthFunction implements Function1 {
    public static final TransformFifthFunction INSTANCE = new TransformFifthFunction();

    public TransformFifthFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return MemberUtils.transformFifth((Descriptor) obj);
    }
}
