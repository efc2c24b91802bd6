// A plain stand-in for ML Kit image labelling (com.google.mlkit.vision.label: ImageLabeling, ImageLabeler,
// ImageLabel), whose model is not served: it has no model and finds no labels in any image.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions) = ImageLabeler()
}

class ImageLabeler internal constructor() : AutoCloseable {
    fun process(image: InputImage): Task<List<ImageLabel>> = Tasks.forResult(emptyList())

    override fun close() = Unit
}

class ImageLabel(val text: String, val confidence: Float)
