// Stands in for ML Kit barcode scanning (com.google.mlkit.vision.barcode: BarcodeScanning, BarcodeScanner),
// which needs Android-native libraries: ZXing's readers find every barcode in the bitmap.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner internal constructor() : AutoCloseable {
    /** The pixels are copied before this returns, so the caller may recycle the bitmap at once. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return Tasks.call(Dispatchers.IO.asExecutor()) {
            val results = try {
                GenericMultipleBarcodeReader(MultiFormatReader())
                    .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
            } catch (none: NotFoundException) {
                emptyArray()
            }
            results.map { Barcode(it.text, FORMATS[it.barcodeFormat] ?: FORMAT_UNKNOWN) }
        }
    }

    override fun close() = Unit

    private companion object {
        const val FORMAT_UNKNOWN = -1
        val FORMATS = mapOf(
            BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
            BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
            BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E,
            BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8,
        )
    }
}
