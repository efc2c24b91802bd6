/*
 * Holds the user's preferences as an immutable value with a default for every field, and derives a
 * locale view from six of those fields.
 */
package com.prinefen.ezledger.data.preferences

import com.prinefen.ezledger.core.i18n.AppLocaleSettings

/**
 * Every property is a val, so a change means creating a new instance, for example through the
 * generated copy(), and equality compares all fields.
 */
data class UserSettings(
    val autoImportEnabled: Boolean = true,
    /**
     * 自动导入目录。
     * 多目录用 '|' 分隔。
     */
    val selectedDirectories: String = "/storage/emulated/0/DCIM/|/storage/emulated/0/Pictures/|/storage/emulated/0/Download/|/storage/emulated/0/Documents/",
    // 自动导入媒体类型
    val autoImportKinds: String = "",
    // 自动识别图像格式
    val autoImportTypes: String = "",
    val autoAssociateEnabled: Boolean = true,
    val aiSmartRecognitionEnabled: Boolean = true,
    val appAutoRotateEnabled: Boolean = false,
    /** 是否已完成数据迁移 */
    val migrationCompleted: Boolean = false,
    /** 是否已看过首次引导教程 */
    val tutorialSeen: Boolean = false,
    /** OCR 引擎版本 */
    val ocrEngineVersion: Int = 0,
    /** 用户已确认的智能识别同意版本 */
    val smartImportConsentVersion: Int = 0,
    val languageCode: String = "zh-CN",
    val regionCode: String = "US",
    val timeZoneId: String = "America/Chicago",
    val ocrLanguageMode: String = "auto",
    val languageSelected: Boolean = false,
    val languagePackVersion: Int = 11,
) {
    /**
     * Builds a new AppLocaleSettings on each read, with nothing cached. The six arguments are
     * passed by position, so their order must match the AppLocaleSettings constructor.
     */
    val localeSettings: AppLocaleSettings
        get() = AppLocaleSettings(
            languageCode,
            regionCode,
            timeZoneId,
            ocrLanguageMode,
            languageSelected,
            languagePackVersion,
        )
}
