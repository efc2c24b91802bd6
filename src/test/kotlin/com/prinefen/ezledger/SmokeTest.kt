package com.prinefen.ezledger

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun context() { assertNotNull(RuntimeEnvironment.getApplication()) }
}
