package com.prinefen.ezledger.work

import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine

private suspend fun inspectWatermarkBeforeSemanticClassificationOverlay(
    watermarkEngine: WatermarkOverlayOcrEngine,
    mediaUri: String,
    visualPrior: Boolean,
    existingSource: String?,
): WatermarkOverlayOcrEngine.Result = watermarkEngine.recognize(
    mediaUri,
    visualPrior || existingSource == "LOCAL_SPATIAL_OCR",
)
