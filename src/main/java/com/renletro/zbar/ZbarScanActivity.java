package com.renletro.zbar;

import com.renletro.scan.ScanActivity;

/**
 * The scan screen of BarcodeScanner.startScanZbar; it reports like ScanActivity.
 */
public class ZbarScanActivity extends ScanActivity {
}
