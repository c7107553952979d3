package com.bradania.check.desktop.family

import com.bradania.check.app.MainlandKeyGate
import java.util.Locale

/**
 * Whether this PC is on the mainland, by [MainlandKeyGate.isMainland] and the user's region: the
 * Windows geo setting on Windows, the default locale's country elsewhere.
 */
object DesktopMainland {
    /** Read again on every ask, so a changed region counts at once. */
    val current: Boolean get() = MainlandKeyGate.isMainland(region(DesktopOs.current))

    /** The user's region code, or null when none is set. */
    internal fun region(os: DesktopOs): String? =
        if (os == DesktopOs.WINDOWS) WindowsGeo.userGeoName()
        else Locale.getDefault().country.takeIf { it.isNotEmpty() }
}
