package com.prinefen.ezledger.core.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SourcePathPolicyTest {
    @Test
    fun screenshotSegmentsWinOverCameraAndLibrarySegments() {
        assertTrue(SourcePathPolicy.isCameraDirectory("DCIM\\Camera\\"))
        assertFalse(SourcePathPolicy.isCameraDirectory("DCIM/Screenshots"))
        assertTrue(SourcePathPolicy.isScreenshotsDirectory("Pictures/Screenshots/"))
        assertFalse(SourcePathPolicy.isGenericImageLibraryDirectory("Pictures/Screenshots"))
        assertTrue(SourcePathPolicy.isGenericImageLibraryDirectory("Pictures/Trips"))
        assertFalse(SourcePathPolicy.isCameraDirectory(""))
    }
}
