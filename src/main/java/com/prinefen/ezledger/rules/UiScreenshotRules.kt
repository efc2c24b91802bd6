/*
 * Holds a configuration of boolean switches, keyword sets grouped by screen kind, minimum hit
 * counts and a recall limit. defaults() builds the built-in values. fromJson() reads a JSON object
 * key by key and falls back to those defaults for any key it lacks. validated() clamps the numeric
 * thresholds into fixed ranges. fromJson() does not clamp, so a caller that needs bounded numbers
 * calls validated() on its result.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * The token sets may overlap: "双指缩放" is in both detailTokens and previewTokens, "关联资料" is in
 * dialogTokens and detailTokens, and "gallery" and "browser" also appear in edgePanelTokens.
 */
data class UiScreenshotRules(
    val allowCleanReceiptScreenshots: Boolean,
    val blockUiShellScreenshots: Boolean,
    val sourceDirectoryAloneBlocksReceipt: Boolean,
    val brandTokens: Set<String>,
    val navigationTokens: Set<String>,
    val dialogTokens: Set<String>,
    val detailTokens: Set<String>,
    val browserTokens: Set<String>,
    val previewTokens: Set<String>,
    val galleryTokens: Set<String>,
    val chatTokens: Set<String>,
    val edgePanelTokens: Set<String>,
    val minAppNavigationHits: Int,
    val minAppDetailHits: Int,
    val minGenericUiHits: Int,
    val visualUiShellOverridesCameraPath: Boolean,
    val screenAspectEdgeProbeAllRoots: Boolean,
    val historicalRecallLimit: Int
) {
    /**
     * Returns a copy with the four integer fields clamped and every boolean and token set
     * unchanged, so calling it twice gives the same result.
     */
    fun validated(): UiScreenshotRules {
        // coerceIn pins a value to the inclusive range. For example, minAppNavigationHits 0
        // becomes 1 and 20 becomes 8, while historicalRecallLimit -5 becomes 0 and 300 becomes
        // 240. A recall limit of 0 stays allowed, but each hit threshold is at least 1.
        return copy(
            minAppNavigationHits = minAppNavigationHits.coerceIn(1, 8),
            minAppDetailHits = minAppDetailHits.coerceIn(1, 12),
            minGenericUiHits = minGenericUiHits.coerceIn(1, 8),
            historicalRecallLimit = historicalRecallLimit.coerceIn(0, 240)
        )
    }

    companion object {
        /**
         * A new instance is built on every call, so callers never share a mutable set through it.
         */
        fun defaults(): UiScreenshotRules = UiScreenshotRules(
            allowCleanReceiptScreenshots = false,
            blockUiShellScreenshots = true,
            sourceDirectoryAloneBlocksReceipt = true,
            brandTokens = setOf("一秒记账", "秒记账", "ezledger"),
            navigationTokens = setOf("首页", "日记", "票据", "项目", "分类", "更多", "导入", "home", "journal", "receipt", "project", "category", "more", "import"),
            dialogTokens = setOf("选择关联资料", "完成选择", "已选择", "上一页", "下一页", "点击文件查看", "请选择资料", "关联资料"),
            detailTokens = setOf("票据明细", "票据编号", "照片资料属性", "资料属性编辑", "资料属性", "自动归档", "点击更新", "文档类型", "置信度", "需要人工处理", "ocr已识别", "关联资料", "费用关联", "导出pdf", "双指缩放", "拖动查看", "修改"),
            browserTokens = setOf("地址栏", "搜索", "刷新", "reload", "search", "browser", "chrome", "safari", "tabs", "newtab"),
            previewTokens = setOf("图片预览", "双指缩放", "拖动查看", "关闭", "返回", "查看", "preview", "zoom", "close"),
            galleryTokens = setOf("recent", "recents", "favorites", "camera", "screenshots", "download", "gallery", "albums", "最近", "收藏", "相机", "截图", "下载", "图库", "相册"),
            chatTokens = setOf("wechat", "微信", "chat", "message", "messages", "reply", "typing", "发送", "消息"),
            edgePanelTokens = setOf("aiselect", "nowbrief", "creativestudio", "interpreter", "notes", "gallery", "browser"),
            minAppNavigationHits = 3,
            minAppDetailHits = 2,
            minGenericUiHits = 2,
            visualUiShellOverridesCameraPath = true,
            screenAspectEdgeProbeAllRoots = true,
            historicalRecallLimit = 96
        )

        /**
         * Returns null only when the JSON object itself is null. Otherwise every field is present,
         * either taken from the JSON or copied from defaults().
         */
        fun fromJson(json: JSONObject?): UiScreenshotRules? {
            if (json == null) return null
            val defaults = defaults()
            // optBoolean and optInt from org.json return the given default when a key is missing
            // or its value cannot be converted. stringSet is given the matching default set as its
            // fallback. Integer values pass through here unclamped.
            return UiScreenshotRules(
                allowCleanReceiptScreenshots = json.optBoolean("allowCleanReceiptScreenshots", defaults.allowCleanReceiptScreenshots),
                blockUiShellScreenshots = json.optBoolean("blockUiShellScreenshots", defaults.blockUiShellScreenshots),
                sourceDirectoryAloneBlocksReceipt = json.optBoolean("sourceDirectoryAloneBlocksReceipt", defaults.sourceDirectoryAloneBlocksReceipt),
                brandTokens = json.stringSet("brandTokens", defaults.brandTokens),
                navigationTokens = json.stringSet("navigationTokens", defaults.navigationTokens),
                dialogTokens = json.stringSet("dialogTokens", defaults.dialogTokens),
                detailTokens = json.stringSet("detailTokens", defaults.detailTokens),
                browserTokens = json.stringSet("browserTokens", defaults.browserTokens),
                previewTokens = json.stringSet("previewTokens", defaults.previewTokens),
                galleryTokens = json.stringSet("galleryTokens", defaults.galleryTokens),
                chatTokens = json.stringSet("chatTokens", defaults.chatTokens),
                edgePanelTokens = json.stringSet("edgePanelTokens", defaults.edgePanelTokens),
                minAppNavigationHits = json.optInt("minAppNavigationHits", defaults.minAppNavigationHits),
                minAppDetailHits = json.optInt("minAppDetailHits", defaults.minAppDetailHits),
                minGenericUiHits = json.optInt("minGenericUiHits", defaults.minGenericUiHits),
                visualUiShellOverridesCameraPath = json.optBoolean("visualUiShellOverridesCameraPath", defaults.visualUiShellOverridesCameraPath),
                screenAspectEdgeProbeAllRoots = json.optBoolean("screenAspectEdgeProbeAllRoots", defaults.screenAspectEdgeProbeAllRoots),
                historicalRecallLimit = json.optInt("historicalRecallLimit", defaults.historicalRecallLimit)
            )
        }
    }
}
