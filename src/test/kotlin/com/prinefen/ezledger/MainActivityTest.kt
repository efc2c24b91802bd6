package com.prinefen.ezledger

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
class MainActivityTest {
    // Robolectric has no external storage volume unless given one; Environment.isExternalStorageManager reads it.
    @get:Rule(order = 0)
    val externalStorage = object : ExternalResource() {
        override fun before() { ShadowEnvironment.addExternalDir("external") }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction())

    @Test
    fun firstLaunchLanguageThenEachBottomDestination() {
        // A fresh install asks for the language first; the choice is previewed before it is saved.
        compose.onNodeWithText("选择语言").assertExists()
        compose.onNodeWithText("English (United States)").performClick()
        compose.onNodeWithText("Choose your language").assertExists()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { runCatching { tab("More").assertExists() }.isSuccess }
        tab("Journal").performClick()
        compose.onNodeWithText("Family journal").assertExists()
        tab("More").performClick()
        compose.onNodeWithText("Auto import").assertExists()
        compose.onNodeWithText("Tutorial").performClick()
        compose.onNodeWithText("1. Allow", substring = true).assertExists()
        tab("Journal").performClick()
        compose.onNodeWithText("Family journal").assertExists()
    }
}
