// Stand-in for ML Kit GmsBarcodeScanner: a scan gives the code a test offered, else it is cancelled.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanner implements OptionalModuleApi {
    GmsBarcodeScanner() {
    }

    /**
     * There is no camera or scanning screen here: the scan reads the code put in front of the
     * stand-in camera by GmsBarcodeScanning.presentCode (each code is read once); with none, the
     * person is taken to have left the scanner, so the task is cancelled.
     */
    public Task<Barcode> startScan() {
        Barcode barcode = GmsBarcodeScanning.takePresentedCode();
        return barcode != null ? Tasks.forResult(barcode) : Tasks.forCanceled();
    }
}
