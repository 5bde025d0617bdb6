/*
 * Defines an abstract client base whose instance methods all throw UnsupportedOperationException,
 * so a subclass must override every one it relies on. A shared set of clients is kept in one
 * static field and exposed through getInstances.
 */
package app.result;

import android.os.Looper;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

@Deprecated
public abstract class ApiClient {

    /**
     * The set is backed by a WeakHashMap, so being a member does not stop a client from being
     * garbage collected.
     */
    private static final Set INSTANCES = Collections.newSetFromMap(
            new WeakHashMap());

    @Deprecated
    public interface ClientResult extends com.google.android.gms.common.api.internal.m_2 {
    }

    @Deprecated
    public interface ClientCallbacks extends com.google.android.gms.common.api.internal.f_2 {
    }

    @ResultIgnorabilityUnspecified
    public <A extends Api.Client, T extends com.google.android.gms.common.api.internal.d_2<? extends Result, A>> T execute(T request) {
        throw new UnsupportedOperationException();
    }

    public Looper getLooper() {
        throw new UnsupportedOperationException();
    }

    public boolean hasListener(com.google.android.gms.common.api.internal.q_2 listener) {
        throw new UnsupportedOperationException();
    }

    public void disconnect() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the shared live set rather than a copy, so changes made through it are seen by every
     * caller.
     */
    public static Set<ApiClient> getInstances() {
        synchronized (INSTANCES) {
            return INSTANCES;
        }
    }
}
