/*
 * An entry point that checks the options are non-null, then asks the BarcodeScannerFactory
 * obtained from ComponentContext.getInstance() to create a scanner from them.
 */
package vision.barcode;

import barcodeimpl.BarcodeScannerFactory;

import common.Preconditions;

import components.ComponentContext;

public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        Preconditions.checkNotNull(options, "You must provide a valid BarcodeScannerOptions.");
        return ComponentContext.getInstance().get(BarcodeScannerFactory.class).create(options);
    }
}
