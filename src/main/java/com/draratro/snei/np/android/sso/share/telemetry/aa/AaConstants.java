/*
 * Holds the telemetry constants: a tag built by AaUtils.join from two parts, a null noValue, and
 * two enums marked by the empty TelemetryValue interface.
 */
package com.draratro.snei.np.android.sso.share.telemetry.aa;

class AaConstants {

    public static final String tag = AaUtils.join(new String[] { "android", "ssolib" });

    public static final String noValue = null;

    public interface TelemetryValue {
    }

    /**
     * Each constant stores a string equal to its own name, and getTelemetryValue returns that
     * string.
     */
    public enum FlowEndReason implements TelemetryValue {

        SUCCESS("SUCCESS"), CANCEL("CANCEL"), FAILURE("FAILURE");

        private final String value;

        FlowEndReason(final String value) {

            this.value = value;
        }

        public String getTelemetryValue() {

            return this.value;
        }
    }

    public enum NetworkType implements TelemetryValue {

        UNKNOWN("UNKNOWN"), DISCONNECTED("DISCONNECTED"), WIFI("WIFI"), MOBILE("MOBILE"), ETHERNET("ETHERNET");

        private final String value;

        NetworkType(final String value) {

            this.value = value;
        }

        public String getTelemetryValue() {

            return this.value;
        }
    }
}
