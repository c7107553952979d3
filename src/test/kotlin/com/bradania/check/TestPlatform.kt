/*
 * Supplies a Platform for model tests, with fixed client details, in-memory preferences and
 * secrets, demo purchase and model stores, and folders under root. Its http always throws
 * IOException, so any code that reaches for the network takes its failure path.
 */
package com.bradania.check

import com.bradania.check.app.AppPaths
import com.bradania.check.app.CheckEngine
import com.bradania.check.app.ClientInfo
import com.bradania.check.app.DemoModelStore
import com.bradania.check.app.DemoPurchaseStore
import com.bradania.check.app.FakeEngine
import com.bradania.check.app.Http
import com.bradania.check.app.HttpResponse
import com.bradania.check.app.MemoryPrefs
import com.bradania.check.app.MemorySecretStore
import com.bradania.check.app.PurchaseChannel
import com.bradania.check.ui.Documents
import com.bradania.check.ui.LaunchOptions
import com.bradania.check.ui.Platform
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

/** A platform for model tests: FakeEngine, the demo stores and folders under [root], no network. */
class TestPlatform(
    root: File,
    override val launch: LaunchOptions,
    override val documents: Documents,
    scope: CoroutineScope,
) : Platform {
    override val name = "test"
    override val client = ClientInfo("linux", "1.0", "1")
    override val isRelease = false
    override val sideload = false
    override val languages = listOf("en")
    override val prefs = MemoryPrefs()
    /**
     * Config, data and cache all sit under root, so a test's temporary folder holds everything the
     * app writes.
     */
    override val paths = AppPaths(File(root, "config"), File(root, "data"), File(root, "cache"))
    override val physicalMemory = 16_000_000_000L
    override val engine: CheckEngine = FakeEngine(pace = 0.0)
    /**
     * Purchases start as free, so a test must go through the store to reach Pro.
     */
    override val purchases = DemoPurchaseStore(PurchaseChannel.DIRECT, allowUnsigned = true, startPro = false)
    /**
     * The model store runs its work in the scope that the test passes in.
     */
    override val models = DemoModelStore(fakeModel = false, allowUnsigned = true, scope = scope)
    override val ownKeySecrets = MemorySecretStore()
    override val isMainland = false
    override val isOnline: Boolean? = true
    override fun openUrl(url: String) {}
    override fun copyToClipboard(text: String) {}
    /**
     * Every request fails with IOException whatever its method or URL, even though isOnline
     * reports true.
     */
    override val http = object : Http {
        override suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse =
            throw IOException("no network in tests")
    }
}
