package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.prinefen.ezledger.ui.screens.integrations.IntegrationsScreen
import com.prinefen.ezledger.ui.screens.tutorial.TutorialScreen

// --- Integrations ---
internal val integrationsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    IntegrationsScreen()
}

// --- Tutorial ---
internal val tutorialContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    TutorialScreen()
}
