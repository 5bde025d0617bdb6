/*
 * Declares one method that returns the array of Feature objects tied to an implementation.
 */
package app.result;

public interface Featured {

    public com.google.android.gms.common.Feature[] getFeatures();
}
