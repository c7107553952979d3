package com.bradania.check.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The update decision from the manifest, its cache and the dismissed notice. */
class AppUpdateTest {
    private var now = 1_000_000L
    private var asked = 0
    private var manifest = """{"check-linux": {"minimumVersion": "1.0", "latestVersion": "1.10", "url": "https://vendor.example/u"}}"""
    private val prefs = MemoryPrefs()
    private fun checker(version: String = "1.9") =
        AppUpdateChecker(prefs, "check-linux", version, 9, { asked++; manifest }, { now })

    @Test
    fun `versions compare by number, part by part`() {
        assertEquals(1, AppUpdateInfo.compareVersions("1.10", "1.9"))
        assertEquals(0, AppUpdateInfo.compareVersions("1.2", "1.2.0"))
        val info = AppUpdateInfo(minimumVersion = "1.2", latestVersion = "2.0", minimumBuild = 5)
        assertEquals(AppUpdatePolicy.Kind.REQUIRED, AppUpdatePolicy.decide("1.1", 9, info).kind)
        assertEquals(AppUpdatePolicy.Kind.REQUIRED, AppUpdatePolicy.decide("1.5", 4, info).kind)
        assertEquals(AppUpdatePolicy.Kind.NONE, AppUpdatePolicy.decide("beta", 4, info).kind)
    }

    @Test
    fun `the manifest is read once per interval, and a dismissed notice stays away`() = runBlocking {
        val updates = checker()
        assertEquals(AppUpdatePolicy.Decision.NONE, updates.decision)
        updates.checkIfStale()
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, updates.decision.kind)
        assertEquals("https://vendor.example/u", updates.notice!!.url)

        updates.dismiss(updates.notice!!)
        assertNull(checker().notice)
        checker().checkIfStale()
        assertEquals(1, asked)

        now += AppUpdatePolicy.CHECK_INTERVAL_MILLIS
        manifest = """{"check-linux": {"minimumVersion": "2.0"}}"""
        updates.checkIfStale()
        assertEquals(2, asked)
        assertEquals(AppUpdatePolicy.Kind.REQUIRED, updates.decision.kind)
    }

    @Test
    fun `a failed read keeps the cache, and the mainland config is taken only while fresh`() = runBlocking {
        manifest = """{"mainland": {"enabled": true, "maxAgeDays": 1, "models": [{"provider": "p", "service": "s",
            "filing": "f", "baseURL": "https://gw.example/v1", "models": ["m"]}]}}"""
        val updates = checker()
        updates.checkIfStale()
        assertNotNull(updates.mainlandConfig)
        now += 2L * 24 * 60 * 60 * 1000
        assertNull(updates.mainlandConfig)

        manifest = "not json"
        updates.checkIfStale()
        assertEquals(2, asked)
        assertEquals(AppUpdatePolicy.Decision.NONE, updates.decision)
        assertNull(updates.cachedInfo)
    }
}
