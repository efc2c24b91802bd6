/*
 * Maps each model enum to and from its constant name so Room can keep it in a text column. Writes
 * store `value.name` unchanged. Reads go through `enumOr`, which trims the text, uppercases it
 * with `Locale.US` and resolves the name, returning a per-type fallback when no constant matches.
 * Each enum has one writer and one reader, so the two must stay in step. Renaming or removing a
 * constant makes rows written under the old name read back as the fallback instead of failing.
 */
package com.prinefen.ezledger.data.local

import androidx.room.TypeConverter
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.core.model.ContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.ScanStatus
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.core.model.TextParseState
import java.util.Locale

/**
 * Holds no state; every converter is a pure function of its argument.
 */
class RoomConverters {
    // Unknown or malformed stored names map to the given fallback instead of failing.
    private inline fun <reified T : Enum<T>> enumOr(value: String, fallback: T): T =
        runCatching { enumValueOf<T>(value.trim().uppercase(Locale.US)) }.getOrElse { fallback }

    /**
     * Writes the exact constant name, so stored text always resolves on read while that constant
     * still exists.
     */
    @TypeConverter fun fromContentType(value: ContentType): String = value.name
    @TypeConverter fun toContentType(value: String): ContentType = enumOr(value, ContentType.UNKNOWN)

    @TypeConverter fun fromClassificationSource(value: ClassificationSource): String = value.name
    @TypeConverter fun toClassificationSource(value: String): ClassificationSource =
        enumOr(value, ClassificationSource.LOCAL_RULE)

    @TypeConverter fun fromPrivacyLevel(value: PrivacyLevel): String = value.name
    /**
     * Blank or misspelled stored levels read back as NORMAL, because `enumValueOf` throws and
     * `enumOr` catches it.
     */
    @TypeConverter fun toPrivacyLevel(value: String): PrivacyLevel = enumOr(value, PrivacyLevel.NORMAL)

    @TypeConverter fun fromMediaKind(value: MediaKind): String = value.name
    @TypeConverter fun toMediaKind(value: String): MediaKind = enumOr(value, MediaKind.OTHER)

    @TypeConverter fun fromCandidateState(value: CandidateState): String = value.name
    @TypeConverter fun fromCloudAiState(value: CloudAiState): String = value.name
    @TypeConverter fun toCloudAiState(value: String): CloudAiState =
        enumOr(value, CloudAiState.NOT_REQUESTED)
    @TypeConverter fun fromImageCategory(value: ImageCategory): String = value.name
    @TypeConverter fun toImageCategory(value: String): ImageCategory =
        enumOr(value, ImageCategory.UNCLASSIFIED)

    @TypeConverter fun fromDuplicateState(value: DuplicateState): String = value.name
    @TypeConverter fun toDuplicateState(value: String): DuplicateState =
        enumOr(value, DuplicateState.NOT_CHECKED)

    /**
     * Read side of the CandidateState pair written by `fromCandidateState`; unmatched names become
     * PENDING.
     */
    @TypeConverter fun toCandidateState(value: String): CandidateState =
        enumOr(value, CandidateState.PENDING)
    @TypeConverter fun fromOcrState(value: OcrState): String = value.name
    @TypeConverter fun fromTextParseState(value: TextParseState): String = value.name
    @TypeConverter fun toTextParseState(value: String): TextParseState =
        enumOr(value, TextParseState.NOT_REQUIRED)
    @TypeConverter fun fromDocumentType(value: DocumentType): String = value.name
    @TypeConverter fun toDocumentType(value: String): DocumentType = enumOr(value, DocumentType.OTHER)
    /**
     * Reader paired with `fromOcrState`; unmatched names read as NOT_REQUIRED.
     */
    @TypeConverter fun toOcrState(value: String): OcrState = enumOr(value, OcrState.NOT_REQUIRED)
    @TypeConverter fun fromReviewState(value: ReviewState): String = value.name
    @TypeConverter fun toReviewState(value: String): ReviewState =
        enumOr(value, ReviewState.NEEDS_CONFIRMATION)
    @TypeConverter fun fromAssociationStatus(value: AssociationStatus): String = value.name
    @TypeConverter fun toAssociationStatus(value: String): AssociationStatus =
        enumOr(value, AssociationStatus.SUGGESTED)
    @TypeConverter fun fromTaskType(value: TaskType): String = value.name
    @TypeConverter fun toTaskType(value: String): TaskType = enumOr(value, TaskType.CLASSIFY)
    @TypeConverter fun fromTaskState(value: TaskState): String = value.name
    /**
     * Reads tolerate case and spacing: " pending " trims to "pending", uppercases to "PENDING" and
     * resolves to `TaskState.PENDING`. Using `Locale.US` stops the letter i from becoming a dotted
     * capital under a Turkish default locale.
     */
    @TypeConverter fun toTaskState(value: String): TaskState = enumOr(value, TaskState.PENDING)
    @TypeConverter fun fromScanStatus(value: ScanStatus): String = value.name
    /**
     * An unrecognized stored scan status reads back as FAILED.
     */
    @TypeConverter fun toScanStatus(value: String): ScanStatus = enumOr(value, ScanStatus.FAILED)
}
