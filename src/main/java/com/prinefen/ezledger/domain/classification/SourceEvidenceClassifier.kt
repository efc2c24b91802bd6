/*
 * Derives three separate string facets for one media file: where it came from (sourceType), what
 * the analysis says it shows (semanticType), and for screenshots, the document kind shown inside
 * (embeddedDocumentType). sourceType reads only the media kind, relative path, display name and
 * EXIF make and model, while semanticType reads only the document and image analysis results.
 * embeddedDocumentType takes the outputs of the other two, so callers compute those first.
 */
package com.prinefen.ezledger.domain.classification

import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.SourcePathPolicy
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * 【模块：真源证据分类器】
 * 功能：把"文件从哪来"和"图像看起来像什么"分成独立 facet。
 */
object SourceEvidenceClassifier {
    /**
     * Checks run in a fixed order and the first match wins, so path and name evidence beat EXIF;
     * an image in a screenshots directory with a camera make still returns SCREENSHOT.
     */
    fun sourceType(media: MediaFileEntity, metadata: FileMetadataEntity?): String {
        if (media.kind == MediaKind.VIDEO) return "VIDEO"
        // Every kind other than VIDEO, IMAGE and RECEIPT maps to DOCUMENT, so only image-like
        // files reach the path checks.
        if (media.kind !in setOf(MediaKind.IMAGE, MediaKind.RECEIPT)) return "DOCUMENT"
        if (SourcePathPolicy.isScreenshotsDirectory(media.relativePath)) return "SCREENSHOT"
        val name = media.displayName.trim().lowercase()
        // Prefixes are compared after trimming and lowercasing, so "Screen_01.PNG" matches.
        if (name.startsWith("screenshot") || name.startsWith("screen_") || name.startsWith("screencap")) return "SCREENSHOT"
        if (SourcePathPolicy.isCameraDirectory(media.relativePath)) return "CAMERA_PHOTO"
        if (SourcePathPolicy.isGenericImageLibraryDirectory(media.relativePath)) return "IMAGE_OTHER"
        val path = media.relativePath.lowercase()
        // This is a substring match on the whole path, so any segment containing "download", such
        // as "Downloads/", counts.
        if (path.contains("download")) return "DOWNLOAD_IMAGE"
        // Either EXIF field alone is enough; null metadata yields IMAGE_OTHER.
        return if (metadata?.exifMake.isNullOrBlank().not() || metadata?.exifModel.isNullOrBlank().not()) "CAMERA_PHOTO" else "IMAGE_OTHER"
    }

    /**
     * Image category is consulted only when the document type is UNKNOWN or null; any other
     * unlisted document type returns OTHER.
     */
    fun semanticType(document: DocumentAnalysisEntity?, image: ImageAnalysisEntity?): String {
        // 【业务逻辑块：OCR分类语义优先】
        // 文档识别优先于图像主体；照片类文档在图像为截图时保留截图语义。
        return when (document?.documentType) {
            DocumentType.RECEIPT, DocumentType.INVOICE -> "RECEIPT"
            DocumentType.BILL, DocumentType.UTILITY_BILL -> "BILL"
            DocumentType.QUOTE -> "QUOTE"
            DocumentType.PERSONAL_PHOTO, DocumentType.BUSINESS_PHOTO ->
                if (image?.imageCategory == ImageCategory.SCREENSHOT) "SCREENSHOT" else "PHOTO"
            DocumentType.UNKNOWN, null -> when (image?.imageCategory) {
                ImageCategory.SCREENSHOT -> "SCREENSHOT"
                ImageCategory.RECEIPT -> "RECEIPT"
                ImageCategory.PHOTO -> "PHOTO"
                else -> "UNKNOWN"
            }
            else -> "OTHER"
        }
    }

    fun embeddedDocumentType(sourceType: String, semanticType: String, document: DocumentAnalysisEntity?): String {
        // Either facet being SCREENSHOT is enough to continue; all other files get UNKNOWN
        // regardless of the document.
        if (sourceType != "SCREENSHOT" && semanticType != "SCREENSHOT") return "UNKNOWN"
        // 截图的 embeddedDocumentType 取自 document 的 documentType 映射（如 RECEIPT），无法映射时为 UNKNOWN。
        return when (document?.documentType) {
            DocumentType.RECEIPT, DocumentType.INVOICE -> "RECEIPT"
            DocumentType.BILL, DocumentType.UTILITY_BILL -> "BILL"
            DocumentType.QUOTE -> "QUOTE"
            else -> "UNKNOWN"
        }
    }
}
