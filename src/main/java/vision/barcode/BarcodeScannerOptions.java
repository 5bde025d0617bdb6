/*
 * Immutable scanner settings made through Builder: a format bit mask, a zoom flag and an executor.
 * equals and hashCode both use those three values, so they agree with each other.
 */
package vision.barcode;

import common.EqualityUtils;

import java.util.concurrent.Executor;

public class BarcodeScannerOptions {

    private final int formats;

    private final boolean allowsZoom;

    private final Executor executor;


    BarcodeScannerOptions(int formats, boolean allowsZoom, Executor executor, ZoomSuggestionOptions zoomSuggestionOptions, ValueResolver valueResolver) {
        this.formats = formats;
        this.allowsZoom = allowsZoom;
        this.executor = executor;
    }


    public final int getFormats() {
        return this.formats;
    }


    public final ZoomSuggestionOptions getZoomSuggestionOptions() {
        return null;
    }


    public final Executor getExecutor() {
        return this.executor;
    }

    public final boolean isZoomAllowed() {
        return this.allowsZoom;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BarcodeScannerOptions)) {
            return false;
        }
        BarcodeScannerOptions baseOptions = (BarcodeScannerOptions) obj;
        return this.formats == baseOptions.formats
                && this.allowsZoom == baseOptions.allowsZoom
                && EqualityUtils.equal(this.executor, baseOptions.executor)
                && EqualityUtils.equal(null, null);
    }

    @Override
    public int hashCode() {
        return EqualityUtils.hashOf(formats, allowsZoom, executor, null);
    }


    public static class Builder {
        /**
         * Fields left unset keep their defaults: formats 0, allowsZoom false and executor null.
         */
        private boolean allowsZoom;

        private int formats = 0;

        private Executor executor;

        // Combines all given formats into one bit mask.
        public Builder setFormats(int format, int... formats) {
            // The first format replaces any earlier mask rather than joining it, so only the
            // latest call counts. setFormats(1, 2, 4) yields 7, and a null varargs array leaves
            // only the first value.
            this.formats = format;
            if (formats != null) {
                for (int i = 0; i < formats.length; i++) {
                    this.formats = formats[i] | this.formats;
                }
            }
            return this;
        }

        /**
         * Each call to build returns a new options object made from the builder's current values.
         */
        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats, allowsZoom, executor, null, null);
        }
    }
}
