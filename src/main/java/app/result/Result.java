/*
 * Declares the single accessor that every result type exposes, which returns its Status.
 */
package app.result;

import com.google.android.gms.common.api.Status;

public interface Result {

    Status getStatus();
}
