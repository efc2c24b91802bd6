// Stands in for ML Kit's com.google.mlkit.vision.label.defaults.ImageLabelerOptions, for the label stand-in
// in stubs/mlkit.
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor(val confidenceThreshold: Float) {
    class Builder {
        private var confidenceThreshold = 0.5f

        fun setConfidenceThreshold(value: Float) = apply { confidenceThreshold = value }

        fun build() = ImageLabelerOptions(confidenceThreshold)
    }
}
