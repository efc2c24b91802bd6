/*
 * Holds the timeline's merge windows and display flags, reads them from an optional JSON object
 * with a fallback default for each field, and normalizes them through validated(). fromJson does
 * no range checks, so the clamped ranges and forced flags apply only after validated() is called
 * on its result. The millisecond getters derive from whatever minute values the instance holds.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class TimelineRules(
    val manualContextPriority: Boolean,
    val sameEventMergeMinutes: Int,
    val weakEventMergeMinutes: Int,
    val screenshotExactClockAllowed: Boolean,
    val sameTypeUnknownTimeMergeSameDay: Boolean,
    val showPendingCameraPhotosInJournal: Boolean
) {
    /**
     * The Long factor makes the multiplication run in Long arithmetic, so 30 minutes gives
     * 1,800,000 ms with no Int overflow.
     */
    val sameEventMergeMs: Long get() = sameEventMergeMinutes * 60_000L
    val weakEventMergeMs: Long get() = weakEventMergeMinutes * 60_000L

    /**
     * Returns a copy that clamps both windows and forces manualContextPriority true and
     * screenshotExactClockAllowed false, whatever the input. For example, same=1000 and weak=900
     * become 720 and 720, and weak=0 becomes 1.
     */
    fun validated(): TimelineRules {
        // The weak window is bounded by the already clamped same-event window
        val sameMinutes = sameEventMergeMinutes.coerceIn(1, 720)
        return copy(
            manualContextPriority = true,
            sameEventMergeMinutes = sameMinutes,
            weakEventMergeMinutes = weakEventMergeMinutes.coerceIn(1, sameMinutes),
            screenshotExactClockAllowed = false
        )
    }

    companion object {
        fun defaults(): TimelineRules =
            TimelineRules(
                manualContextPriority = true,
                sameEventMergeMinutes = 30,
                weakEventMergeMinutes = 5,
                screenshotExactClockAllowed = false,
                sameTypeUnknownTimeMergeSameDay = true,
                showPendingCameraPhotosInJournal = true
            )

        /**
         * A null object, or any key missing from it, yields the default for that field; the values
         * read are not range-checked here.
         */
        fun fromJson(json: JSONObject?): TimelineRules {
            val defaults = defaults()
            return TimelineRules(
                manualContextPriority = json?.optBoolean("manualContextPriority", defaults.manualContextPriority) ?: defaults.manualContextPriority,
                sameEventMergeMinutes = json?.optInt("sameEventMergeMinutes", defaults.sameEventMergeMinutes) ?: defaults.sameEventMergeMinutes,
                weakEventMergeMinutes = json?.optInt("weakEventMergeMinutes", defaults.weakEventMergeMinutes) ?: defaults.weakEventMergeMinutes,
                screenshotExactClockAllowed = json?.optBoolean("screenshotExactClockAllowed", defaults.screenshotExactClockAllowed) ?: defaults.screenshotExactClockAllowed,
                sameTypeUnknownTimeMergeSameDay = json?.optBoolean("sameTypeUnknownTimeMergeSameDay", defaults.sameTypeUnknownTimeMergeSameDay) ?: defaults.sameTypeUnknownTimeMergeSameDay,
                showPendingCameraPhotosInJournal = json?.optBoolean("showPendingCameraPhotosInJournal", defaults.showPendingCameraPhotosInJournal) ?: defaults.showPendingCameraPhotosInJournal
            )
        }
    }
}
