// Stands in for ML Kit's Chinese options (com.google.mlkit.vision.text.chinese): Tesseract's simplified Chinese
// data, with English for the Latin text that ML Kit's Chinese model also reads.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val languages = "chi_sim+eng"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
