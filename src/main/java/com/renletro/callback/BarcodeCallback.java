package com.renletro.callback;

/**
 * Where a scan started by BarcodeScanner reports: the scanned text, or why there is none.
 */
public interface BarcodeCallback {
    void onSuccess(String code);

    void onError(String message);
}
