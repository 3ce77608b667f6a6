// Stand-in for ZBarScannerActivity's ZBarConstants: QRScanner implements it but uses none of its constants.
package com.dm.zbar.android.scanner;

public interface ZBarConstants {
}
