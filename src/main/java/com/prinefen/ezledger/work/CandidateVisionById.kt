/*
 * Builds a map from media id to an encoded image for the request's candidate image associations.
 * Associations are filtered and capped first, then each media row is loaded from the DAO and its
 * image is encoded under a byte limit.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.auth.CloudAssociationInput
import com.prinefen.ezledger.auth.CloudDocumentRequest
import com.prinefen.ezledger.auth.DocumentAiRuntimeConfig
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.domain.ai.CloudVisionImageEncoder
import com.prinefen.ezledger.domain.ai.CloudVisionImagePayload

/**
 * Only CANDIDATE roles (any case) with rank in 1..candidateVisionLimit and a mediaKind of exactly
 * IMAGE pass. A limit of zero or less yields an empty map, and a repeated media id keeps its last
 * entry.
 */
internal suspend fun candidateVisionById(
    request: CloudDocumentRequest,
    candidateVisionLimit: Int,
    mediaDao: MediaDao,
    runtime: DocumentAiRuntimeConfig,
    worker: CloudAiWorker,
): Map<Long, CloudVisionImagePayload> =
    request.associations
        .asSequence()
        .filter { item: CloudAssociationInput ->
            item.role.equals("CANDIDATE", ignoreCase = true) &&
                item.rank in 1..candidateVisionLimit &&
                item.mediaKind == "IMAGE"
        }
        .take(candidateVisionLimit)
        .toList()
        .mapNotNull { item ->
            val media = mediaDao.getById(item.mediaId) ?: return@mapNotNull null
            // A blank sourceUri falls back to the media's uri.
            val sourceUri = media.sourceUri.ifBlank { media.uri }
            // Encoded images are capped at 300 KiB regardless of the runtime setting.
            val maxBytes = minOf(runtime.visionMaxBytes, 307200)
            // Missing media rows and images the encoder returns null for are dropped, so the map
            // can hold fewer entries than the candidates.
            CloudVisionImageEncoder.encode(
                worker.applicationContext,
                sourceUri,
                maxBytes,
            )?.let { item.mediaId to it }
        }
        .toMap()
