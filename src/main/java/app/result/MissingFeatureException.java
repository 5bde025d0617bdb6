/*
 * An unsupported-operation exception that carries one Feature and builds its message from that
 * Feature each time the message is asked for.
 */
package app.result;

public final class MissingFeatureException extends UnsupportedOperationException {

    private final com.google.android.gms.common.Feature missingFeature;

    public MissingFeatureException(com.google.android.gms.common.Feature missingFeature) {
        this.missingFeature = missingFeature;
    }

    @Override
    public String getMessage() {
        // String.valueOf turns a null feature into "Missing null" instead of throwing.
        return "Missing " + String.valueOf(this.missingFeature);
    }
}
