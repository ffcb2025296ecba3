// Stand-in for ML Kit GmsBarcodeScannerOptions: which code formats the scanner accepts (default: all).
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    public static final class Builder {
        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }

    private GmsBarcodeScannerOptions() {
    }
}
