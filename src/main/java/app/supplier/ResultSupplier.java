/*
 * Adapts ValueResolver.resolve to the TelemetryReporter interface; the shared INSTANCE's invoke
 * simply returns that result.
 */
package app.supplier;

import callback.TelemetryReporter;

class ResultSupplier implements TelemetryReporter {
    public static final ResultSupplier INSTANCE = new ResultSupplier();

    public ResultSupplier() {
    }

    @Override
    public Object invoke() {
        return ValueResolver.resolve();
    }
}
