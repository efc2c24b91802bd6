// Stands in for ML Kit's com.google.mlkit.vision.common.InputImage (not runnable off a device): holds the
// upright bitmap that the stand-in detectors in stubs/mlkit read.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** rotationDegrees turns the bitmap upright, clockwise, as ML Kit reads it. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees % 360 == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { setRotate(rotationDegrees.toFloat()) }, true),
        )
    }
}
