package com.prinefen.ezledger

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun context() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("EzLedger", app.getString(R.string.app_name))
        println("APP CLASS " + app.javaClass)
    }
}
