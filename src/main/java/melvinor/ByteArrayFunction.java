/*
 * Singleton function that returns its argument only after checking it is a byte array: null passes
 * through, and any other type throws ClassCastException.
 */
package melvinor;

import java.util.function.Function;

public final class ByteArrayFunction implements Function {
    public static final ByteArrayFunction INSTANCE;
    
    static {
        INSTANCE = new ByteArrayFunction();
    }
    
    private ByteArrayFunction() {
    }
    
@Override
    public final Object apply(final Object o) {
        return Object.class.cast(byte[].class.cast(o));
    }
}
