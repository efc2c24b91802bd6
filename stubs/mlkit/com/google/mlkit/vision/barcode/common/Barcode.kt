// Stands in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode: one code found by the ZXing-based
// BarcodeScanner in stubs/mlkit, with ML Kit's format numbers.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
    }
}
