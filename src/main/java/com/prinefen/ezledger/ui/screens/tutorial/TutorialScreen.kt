package com.prinefen.ezledger.ui.screens.tutorial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.darkBrown

@Composable
fun TutorialScreen() {
    val context = LocalContext.current
    // Opening the tutorial counts as having seen it.
    LaunchedEffect(Unit) {
        (context.applicationContext as EzLedgerApplication).container.preferences.setTutorialSeen(true)
    }
    Column(Modifier.fillMaxSize().padding(15.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(I18n.t("function.tutorial"), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
        for (step in 1..3) Text("$step. " + I18n.t("tutorial.step$step"), color = darkBrown)
    }
}
