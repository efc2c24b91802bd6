// Stands in for ML Kit's com.google.mlkit.vision.label.defaults.ImageLabelerOptions, for the label stand-in
// in stubs/mlkit, which finds no labels whatever the confidence threshold.
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor() {
    class Builder {
        fun setConfidenceThreshold(value: Float) = this

        fun build() = ImageLabelerOptions()
    }
}
