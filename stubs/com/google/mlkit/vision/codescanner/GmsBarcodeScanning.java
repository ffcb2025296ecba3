// Stand-in for ML Kit GmsBarcodeScanning: hands out the scanner; a test puts a code before its camera.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    private static Barcode presented;

    private GmsBarcodeScanning() {
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new GmsBarcodeScanner();
    }

    /** For tests: the next scan reads this code (null takes it away). */
    public static synchronized void presentCode(Barcode barcode) {
        presented = barcode;
    }

    static synchronized Barcode takePresentedCode() {
        Barcode barcode = presented;
        presented = null;
        return barcode;
    }
}
