package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.darkBrown

/**
 * The lambda is created once and reused; I18n.t runs on each composition, so the label follows the
 * active language.
 */
object SettingsIcons {
    // Back arrow icon shown in the language and account settings top bars.
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, I18n.t("common.back"), tint = darkBrown)
    }
}
