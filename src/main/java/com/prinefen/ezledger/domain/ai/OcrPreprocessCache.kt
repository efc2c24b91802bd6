/*
 * Keeps a private cache folder of OCR preprocessing files within limits that shrink as free disk
 * space drops. budget turns free space into a file-count cap and a byte cap. trim first deletes
 * files past the age limit, then deletes the oldest unprotected files until both caps hold, then
 * removes empty subfolders. Files whose name or parent folder gives a protected media ID are never
 * deleted but still count toward the caps. Any failure inside trim returns an all-zero result.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.os.StatFs
import java.io.File

object OcrPreprocessCache {
    private const val DIRECTORY_NAME = "ocr_preprocess"
    const val MAX_FILE_COUNT = 64
    const val MAX_TOTAL_BYTES = 96L * 1024L * 1024L
    const val MAX_AGE_MS = 72L * 60L * 60L * 1000L

    private const val TIGHT_SPACE_BYTES = 1024L * 1024L * 1024L
    private const val LOW_SPACE_BYTES = 512L * 1024L * 1024L
    private const val NORMAL_MIN_BUDGET = 24L * 1024L * 1024L
    private const val TIGHT_SPACE_BUDGET = 16L * 1024L * 1024L
    private const val LOW_SPACE_BUDGET = 8L * 1024L * 1024L

    data class TrimResult(
        val deletedFiles: Int,
        val deletedBytes: Long,
        val remainingFiles: Int,
        val remainingBytes: Long,
        val protectedFiles: Int = 0,
        val budgetBytes: Long = MAX_TOTAL_BYTES
    )

    data class Budget(
        val maxFiles: Int,
        val maxBytes: Long
    )

    /**
     * 返回应用私有缓存目录中的 OCR 预处理图片目录。
     *
     * @param context Android 上下文。
     */
    fun directory(context: Context): File = File(context.cacheDir, DIRECTORY_NAME).apply {
        mkdirs()
    }

    /**
     * 按当前可用空间计算 OCR 预处理缓存预算，磁盘紧张时自动收缩。
     *
     * @param context Android 上下文。
     */
    fun budget(context: Context): Budget {
        // If StatFs throws, free space is treated as Long.MAX_VALUE, which selects the largest
        // tier.
        val available = runCatching {
            val stat = StatFs(context.cacheDir.absolutePath)
            stat.availableBytes.coerceAtLeast(0L)
        }.getOrDefault(Long.MAX_VALUE)

        // In the largest tier the budget is 1% of free space, held between 24 MiB and 96 MiB. For
        // example, 2 GiB free gives about 20.5 MiB, which is raised to 24 MiB. 10 GiB free gives
        // about 102 MiB, which is lowered to 96 MiB.
        val maxBytes = when {
            available < LOW_SPACE_BYTES -> LOW_SPACE_BUDGET
            available < TIGHT_SPACE_BYTES -> TIGHT_SPACE_BUDGET
            else -> (available / 100L)
                .coerceAtLeast(NORMAL_MIN_BUDGET)
                .coerceAtMost(MAX_TOTAL_BYTES)
        }
        // File caps use the same tiers as the byte cap: under 512 MiB free gives 16 files, under 1
        // GiB gives 24.
        val maxFiles = when {
            available < LOW_SPACE_BYTES -> 16
            available < TIGHT_SPACE_BYTES -> 24
            else -> MAX_FILE_COUNT
        }

        return Budget(
            maxFiles = maxFiles,
            maxBytes = maxBytes
        )
    }

    /**
     * 清理 OCR 预处理缓存；受保护任务缩略图跳过删除但计入预算。
     *
     * @param context Android 上下文。
     * @param protectedMediaIds 当前 OCR 任务关联的媒体 ID，这些缓存文件不会被删除。
     * @param now 当前时间戳。
     */
    fun trim(
        context: Context,
        protectedMediaIds: Set<Long> = emptySet(),
        now: Long = System.currentTimeMillis()
    ): TrimResult {
        return runCatching {
            val directory = File(context.cacheDir, DIRECTORY_NAME)
            if (!directory.exists() || !directory.isDirectory) {
                return@runCatching TrimResult(0, 0L, 0, 0L)
            }

            // The trailing separator makes the prefix test reject a sibling folder whose name only
            // begins with this one. Files whose canonical path resolves outside the folder are
            // left out of every count and every deletion.
            val directoryPath = directory.canonicalFile.path + File.separator
            val files = directory.walkTopDown()
                .filter { file ->
                    if (!file.isFile) return@filter false
                    runCatching { file.canonicalFile.path.startsWith(directoryPath) }
                        .getOrDefault(false)
                }
                .toMutableList()
            val budget = budget(context)
            var deletedFiles = 0
            var deletedBytes = 0L

            // A file with no parsable ID counts as protected whenever the protected set is
            // non-empty, so an empty set protects nothing.
            fun isProtected(file: File): Boolean {
                val mediaId = mediaIdFor(file)
                return mediaId != null && mediaId in protectedMediaIds ||
                    mediaId == null && protectedMediaIds.isNotEmpty()
            }

            // Removing the file from files keeps later counts, sums and the final result limited
            // to what is still on disk.
            fun delete(file: File): Boolean {
                if (isProtected(file)) return false
                val size = file.length().coerceAtLeast(0L)
                if (file.delete()) {
                    deletedFiles += 1
                    deletedBytes += size
                    files.remove(file)
                    return true
                }
                return false
            }

            // Files with a lastModified of 0 are never removed by age. filter builds a separate
            // list, so delete can shrink files while this loop runs.
            files
                .filter { file ->
                    !isProtected(file) &&
                        file.lastModified() > 0L &&
                        now - file.lastModified() > MAX_AGE_MS
                }
                .sortedBy { it.lastModified() }
                .forEach(::delete)

            var remainingBytes = files.sumOf { it.length().coerceAtLeast(0L) }
            // The size pass runs only when either cap is exceeded, and it deletes the oldest files
            // first.
            if (files.size > budget.maxFiles || remainingBytes > budget.maxBytes) {
                files
                    .filterNot(::isProtected)
                    .sortedBy { it.lastModified() }
                    .forEach { file ->
                        if (files.size <= budget.maxFiles && remainingBytes <= budget.maxBytes) {
                            // Once both caps hold, every later file is skipped as well, so
                            // deletion stops at the first point where the cache fits.
                            return@forEach
                        }
                        val size = file.length().coerceAtLeast(0L)
                        if (delete(file)) {
                            // files.size already shrinks inside delete, so only the byte total has
                            // to be updated here.
                            remainingBytes = (remainingBytes - size).coerceAtLeast(0L)
                        }
                    }
            }

            // The byte total is summed again from the remaining files rather than taken from the
            // running figure.
            val finalBytes = files.sumOf { it.length().coerceAtLeast(0L) }

            // Walking bottom-up empties the child folders before their parents are checked.
            directory.walkBottomUp()
                .filter { it.isDirectory && it != directory }
                .forEach { nestedDirectory ->
                    if (nestedDirectory.list().isNullOrEmpty()) {
                        runCatching { nestedDirectory.delete() }
                    }
                }

            TrimResult(
                deletedFiles = deletedFiles,
                deletedBytes = deletedBytes,
                remainingFiles = files.size,
                remainingBytes = finalBytes,
                protectedFiles = files.count(::isProtected),
                budgetBytes = budget.maxBytes
            )
        }.getOrElse {
            TrimResult(
                deletedFiles = 0,
                deletedBytes = 0L,
                remainingFiles = 0,
                remainingBytes = 0L
            )
        }
    }

    /**
     * The file name is tried before the parent folder name, and the first run of 1 to 18 digits
     * found wins. For example, media_123.jpg gives 123, and scan.png inside a folder named 42
     * gives 42.
     */
    private fun mediaIdFor(file: File): Long? {
        val fileName = file.nameWithoutExtension
        val parentName = file.parentFile?.name.orEmpty()
        val candidates = sequenceOf(fileName, parentName)
        val pattern = Regex("(?i)(?:media|ocr|preprocess|tmp)?[_-]?(\\d{1,18})")
        return candidates
            .mapNotNull { source ->
                pattern.find(source)?.groupValues?.getOrNull(1)?.toLongOrNull()
            }
            .firstOrNull()
    }
}
