/*
 * Stateless Function1, reusable through INSTANCE, that casts its argument to ModelItem, not
 * Descriptor, and returns DescriptorUtils.transformSeventh of it; other types throw
 * ClassCastException.
 */
package auth.bridge;

import descriptors.ModelItem;

import kotlin.jvm.functions.Function1;

class TransformSeventhFunction implements Function1 {
    public static final TransformSeventhFunction INSTANCE = new TransformSeventhFunction();

    public TransformSeventhFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return DescriptorUtils.transformSeventh((ModelItem) obj);
    }
}
