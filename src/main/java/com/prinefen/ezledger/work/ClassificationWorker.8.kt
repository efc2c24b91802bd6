package com.prinefen.ezledger.work

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao
import com.prinefen.ezledger.domain.ai.ImageFingerprintEngine
import com.prinefen.ezledger.rules.NearDuplicateRules
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class ClassificationWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    private companion object

    private fun hasScreenLikeAspect(uriText: String): Boolean =
        runCatching {
            // Only the dimensions are read here. If the bounds cannot be read, the size check
            // below returns false.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            applicationContext.contentResolver.openInputStream(Uri.parse(uriText))
                ?.use { input -> BitmapFactory.decodeStream(input, null, options) }
            val width = options.outWidth.toDouble()
            val height = options.outHeight.toDouble()
            if (width <= 0.0 || height <= 0.0) return@runCatching false
            // Long side over short side, so orientation does not matter. For example, 1080x2340
            // gives about 2.17, which is in range, while a 3:4 photo gives 1.33.
            val aspectRatio = max(width, height) / min(width, height)
            aspectRatio in 1.72..2.45
        }.getOrDefault(false)

    private fun hasScreenshotEdgeSignature(uriText: String): Boolean =
        runCatching {
            // 系统截图常在顶部状态栏和底部手势区形成亮度平整的 UI 条带，并与相邻内容产生明显亮度断层。
            val contentResolver = applicationContext.contentResolver
            val uri = Uri.parse(uriText)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
            if (bounds.outWidth < 24 || bounds.outHeight < 24) return@runCatching false

            var sampleSize = 1
            val maxSide = max(bounds.outWidth, bounds.outHeight)
            // Halve the power-of-two sample size until the longest side is at most 192 px. For
            // example, 4000 px gives a sample size of 32 and about 125 px.
            while (maxSide / sampleSize > 192) sampleSize *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize.coerceAtLeast(1) }
            val bitmap = contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            } ?: return@runCatching false

            try {
                val width = bitmap.width
                val height = bitmap.height
                if (width < 16 || height < 16) return@runCatching false

                fun lum(color: Int): Double {
                    val r = Color.red(color)
                    val g = Color.green(color)
                    val b = Color.blue(color)
                    return r * 0.2126 + g * 0.7152 + b * 0.0722
                }

                fun rowStats(y: Int): Pair<Double, Double> {
                    // Thirty-two evenly spaced columns, including the first and last.
                    val xs = (0 until 32).map { index ->
                        ((width - 1) * index / (32 - 1)).coerceIn(0, width - 1)
                    }
                    val values = xs.map { x -> lum(bitmap.getPixel(x, y.coerceIn(0, height - 1))) }
                    val avg = values.average()
                    val variance = values.sumOf { value -> (value - avg) * (value - avg) } / values.size
                    return avg to sqrt(variance)
                }

                // Sample near the very top and bottom edges and compare each with a row further
                // inside the image.
                val top = rowStats((height * 0.025).toInt())
                val below = rowStats((height * 0.12).toInt())
                val bottom = rowStats((height * 0.975).toInt())
                val aboveBottom = rowStats((height * 0.88).toInt())

                // A flat band has a luminance spread of at most 24 and differs from the nearby
                // content row by at least 12.
                val topSignature = top.second <= 24.0 && abs(top.first - below.first) >= 12.0
                val bottomSignature = bottom.second <= 24.0 && abs(bottom.first - aboveBottom.first) >= 12.0
                topSignature || bottomSignature
            } finally {
                // Runs on every return path, including the early size exit.
                bitmap.recycle()
            }
        }.getOrDefault(false)

    private suspend fun hasWatermarkOverlayPairSuspect(
        currentMediaId: Long,
        sourceCreatedAt: Long,
        visualHash: String,
        contentHash: String,
        currentIsScreenshot: Boolean,
        nearDuplicateRules: NearDuplicateRules,
        analysisDao: ImageAnalysisDao,
    ): Boolean {
        // 截图、没有可靠拍摄时间或指纹为空的图片不参与该路径。
        if (sourceCreatedAt <= 0L || visualHash.isBlank() || contentHash.isBlank() || currentIsScreenshot) return false
        val rules = nearDuplicateRules.validated()
        // Minutes to milliseconds, applied equally before and after the capture time.
        val windowMillis = rules.watermarkPairWindowMinutes * 60_000L
        return analysisDao.findNearbyAnalyzed(
            currentMediaId,
            sourceCreatedAt - windowMillis,
            sourceCreatedAt + windowMillis,
            sourceCreatedAt,
            96,
        ).asSequence()
            .filter { it.mediaId != currentMediaId && it.imageCategory != ImageCategory.SCREENSHOT }
            .filter { it.visualHash.isNotBlank() && it.contentHash.isNotBlank() }
            .any { peer ->
                val full = ImageFingerprintEngine.hammingDistance(visualHash, peer.visualHash)
                val content = ImageFingerprintEngine.hammingDistance(contentHash, peer.contentHash)
                // 这里只寻找“同内容+轻水印”的配对次选：完整 hash 不能进入普通重复链，
                // 但需要与同源基础图仍保持足够接近。
                content <= min(10, rules.watermarkContentHashMaxDistance) &&
                    full > rules.ordinaryFullHashMaxDistance &&
                    full <= rules.watermarkFullHashMaxDistance &&
                    full >= content + 4
            }
    }

}
