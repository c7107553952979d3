package com.bradania.check.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopLaunchTest {
    @Test
    fun flagsAreBareOrExactlyTrueAndABareFlagWins() {
        val o = DesktopLaunch.parse(listOf("--pro", "pro=false", "-offline", "mainland=True", "reset=true"))
        assertTrue(o.pro)
        assertTrue(o.offline)
        assertFalse(o.mainland)
        assertTrue(o.reset)
    }

    @Test
    fun valuesSplitAtTheFirstEqualsAndTheExtraStringJoinsTheArguments() {
        val o = DesktopLaunch.parse(listOf("--sheet=a=b", "--memoryGB=lots"), "  --showCompare=3\t--lang=de  ")
        assertEquals("a=b", o.sheet)
        assertNull(o.memoryGB)
        assertEquals(3, o.showCompare)
        assertEquals("de", o.language)
        assertEquals(DesktopLaunch.parse(emptyList(), " "), DesktopLaunch.parse(emptyList()))
    }
}
