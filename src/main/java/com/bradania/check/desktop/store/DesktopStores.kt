/*
 * Builds the desktop check store and the family folder it shares, then starts them. The factory
 * builds a server client labelled with the app version, build and OS. It wraps the secrets in a
 * sealed key-value store that reports failed writes. URL opening is limited to https links. The
 * same family folder goes to both the store and this holder. Start launches the family app write
 * on the io dispatcher without waiting, then starts the store.
 */
package com.bradania.check.desktop.store

import com.bradania.check.desktop.family.DesktopFamilyFolder
import com.bradania.check.desktop.family.DesktopOs
import com.bradania.check.store.LicenceVerifier
import com.bradania.check.store.BradaniaServer
import com.bradania.check.store.StoreSignals
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wires the desktop check store together with the family folder it uses
 */
class DesktopStores private constructor(
    val store: DesktopCheckStore,
    val family: DesktopFamilyFolder,
    private val versionName: String,
) {
    /**
     * Writes this app's entry into the family folder on [io], then starts the store.
     */
    fun start(scope: CoroutineScope, io: CoroutineDispatcher = Dispatchers.IO) {
        // The write is launched rather than awaited, so store.start runs at once and may run
        // before writeApp finishes.
        scope.launch(io) { family.writeApp(versionName) }
        store.start()
    }

    companion object {
        /**
         * [debugUnlocked] is passed straight through to [DesktopCheckStore].
         */
        fun create(
            versionName: String,
            appBuild: Long,
            secrets: SealedSecrets,
            scope: CoroutineScope,
            openUrl: (String) -> Boolean,
            os: DesktopOs = DesktopOs.current,
            family: DesktopFamilyFolder = DesktopFamilyFolder.forThisPc(os),
            debugUnlocked: Boolean = false,
            signals: StoreSignals = StoreSignals.NONE,
            onSealFailure: (String) -> Unit = {},
        ): DesktopStores {
            // The client header carries the version, build and OS server name; the user agent uses
            // the OS display name instead.
            val server = BradaniaServer(
                clientHeader = BradaniaServer.clientHeader(
                    versionName,
                    appBuild,
                    os.serverName,
                ),
                userAgent = "BradaniaCheck/$versionName (${os.displayName})",
            )
            // Production licence verification, however this is launched
            val store = DesktopCheckStore(
                server, SealedKeyValueStore(secrets, onSealFailure), scope,
                openUrl = { url -> url.startsWith("https://") && openUrl(url) },
                family = family,
                licences = LicenceVerifier.PRODUCTION,
                debugUnlocked = debugUnlocked,
                signals = signals,
            )
            // The holder keeps the same family instance the store was given, so start writes into
            // the folder the store uses.
            return DesktopStores(store, family, versionName)
        }
    }
}
