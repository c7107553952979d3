/*
 * Builds the desktop DesktopParts from desktop implementations, or hands a demo input straight to
 * DesktopParts.demo. parts() prepares the data folder, wraps the machine-bound secrets as a
 * SecretStore, creates the store basis, purchases and family text, then returns closures that do
 * the real work only when called. The PDF reader and the judge-engine check are held in lazy
 * values, so each is built at most once and only on first use. The private sender() turns a chosen
 * own-key provider into an OwnKeySender that maps each client result to a reply or an exception.
 */
package com.bradania.check.desktop

import com.bradania.check.app.DriverEngine
import com.bradania.check.app.OwnKeyAccess
import com.bradania.check.app.SecretStore
import com.bradania.check.core.CheckCoreNative
import com.bradania.check.desktop.family.DesktopFamilyText
import com.bradania.check.desktop.family.DesktopMainland
import com.bradania.check.desktop.store.DesktopPurchases
import com.bradania.check.desktop.store.DesktopStores
import com.bradania.check.desktop.store.SealedSecrets
import com.bradania.check.engine.CheckEngine
import com.bradania.check.engine.CoreJson
import com.bradania.check.engine.HttpReply
import com.bradania.check.engine.LocalJudge
import com.bradania.check.engine.ModelRequest
import com.bradania.check.engine.OwnKeyNotSent
import com.bradania.check.engine.OwnKeyRequest
import com.bradania.check.engine.OwnKeySender
import com.bradania.check.engine.PdfLines
import com.bradania.check.engine.PdfLinesReader
import com.bradania.check.llama.JudgeModelDownload
import com.bradania.check.llama.JudgeModelFile
import com.bradania.check.llama.JudgeModelGate
import com.bradania.check.llama.LlamaGuard
import com.bradania.check.llama.LocalTextGenerator
import com.bradania.check.llama.directory
import com.bradania.check.llama.totalMemory
import com.bradania.check.ownkey.OwnKeyHttpClient
import com.bradania.check.ownkey.OwnKeyProviders
import com.bradania.check.ownkey.OwnKeyProvider
import com.bradania.check.ownkey.OwnKeyResult
import com.bradania.check.ownkey.OwnKeyRunGate
import com.bradania.check.ownkey.OwnKeySecret
import com.bradania.check.ownkey.desktop.DesktopSecrets
import com.bradania.check.pdf.PdfiumLines

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The desktop composition root: builds the app parts from the desktop implementations of the
 * secret store, purchases, local judge model, own-key sender and PDF reader.
 */
object DesktopWiring {
    /**
     * A demo input returns here, so no folder, secret, native core or store below is created in
     * demo mode.
     */
    fun parts(input: DesktopParts.Input): DesktopParts {
        if (input.demo) return DesktopParts.demo(input)

        val folders = input.folders
        val dataDir = folders.data
        // apply returns the same File, so LlamaGuard gets the data folder whether mkdirs created
        // it or it already existed.
        LlamaGuard.directory = dataDir.apply { mkdirs() }
        val modelDir = JudgeModelFile.directory(dataDir)
        val secrets = DesktopSecrets.forThisPc(dataDir)
        // Forwards each call to DesktopSecrets; the same object feeds the store basis through
        // SealedSecrets and is returned as ownKeySecrets, so both read and write the same named
        // entries.
        val ownKeyKey = object : SecretStore {
            override fun string(name: String): String? = secrets.read(name)
            override fun write(name: String, value: String) = secrets.write(name, value)
            override fun delete(name: String) = secrets.delete(name)
        }

        // Kotlin lazy builds PdfiumLines on the first PDF read and reuses it for every later read.
        val pdfium = lazy { PdfiumLines() }
        // The native core is used here only to compute trail summaries.
        val core = CheckEngine(CheckCoreNative::call)
        // Evaluated once, on the first judgeEngineLoads call, then cached.
        val engineLoads = lazy { JudgeModelGate.engineLoads() }
        // A build string that is not a number, such as "1.2", becomes build 0. debugUnlocked is only
        // on for a pro launch in a non-release client. openUrl always reports success.
        val basis = DesktopStores.create(
            versionName = input.client.version,
            appBuild = input.client.build.toLongOrNull() ?: 0L,
            secrets = SealedSecrets.of(ownKeyKey::string, ownKeyKey::write, ownKeyKey::delete),
            scope = input.scope,
            openUrl = { url ->
                input.openUrl(url)
                true
            },
            debugUnlocked = !input.isRelease && input.launch.pro,
            signals = { name, metadata -> input.storeSignal(name, metadata) },
        )
        // The store is shared by purchases and the resumed callback.
        val store = basis.store
        val familyText = DesktopFamilyText.forThisPc(basis.family, dataDir)
        // Purchases use the same scope as the store basis, plus the input language.
        val purchases = DesktopPurchases(store, input.scope, input.language)

        // Each tools call builds a new DesktopTools from the two offer functions; trailSummary
        // writes a family summary only when the core returns a non-null one.
        return DesktopParts(
            judgeEngineLoads = { engineLoads.value },
            physicalMemory = JudgeModelGate.totalMemory(),
            models = LlamaModelStore(JudgeModelDownload(modelDir), input.scope),
            ownKeySecrets = ownKeyKey,
            ownKeyTester = OwnKeyTester(),
            purchases = purchases,
            isMainland = { DesktopMainland.current },
            tools = { modelOffered, ownKeyOffered ->
                DesktopTools(
                    modelOffered,
                    ownKeyOffered,
                    judge = {
                        val generator = LocalTextGenerator {
                            // modelOffered is read each time this lambda runs, and its negation is
                            // passed as the second argument.
                            JudgeModelGate.modelFile(modelDir, !modelOffered())
                        }
                        // The local model answers the judge's requests; closing the judge frees it.
                        DriverEngine.Judge(
                            object : LocalJudge {
                                // Only the system text, user text and token limit of the request
                                // reach the local generator.
                                override suspend fun complete(r: ModelRequest) =
                                    generator.complete(r.system, r.user, r.maxTokens)
                            },
                            close = { generator.close() },
                        )
                    },
                    sender = { use, _ -> sender(use) },
                    pdfs = if (!PdfiumLines.available) null else object : PdfLinesReader {
                        // The id is used as a file path, and the read runs on Dispatchers.IO
                        // because it touches the disk and the native reader.
                        override suspend fun lines(id: String, maxPages: Int) =
                            withContext(Dispatchers.IO) {
                                val document = File(id)
                                // A missing path or a directory gives cannotOpen() without
                                // reaching pdfium; otherwise the reader's result goes through JSON
                                // and is decoded into PdfLines with the core's shared Json
                                // settings.
                                if (!document.isFile) PdfLines.cannotOpen()
                                else CoreJson.json.decodeFromString(
                                    PdfLines.serializer(),
                                    pdfium.value.read(document, maxPages).toJsonString(),
                                )
                            }
                    },
                    catalogues = { basis.family.catalogues() },
                    family = { references -> familyText.forCheck(references, basis.family) },
                )
            },
            start = { basis.start(input.scope) },
            resumed = { store.resumed() },
            trailSummary = { trail ->
                val summary = core.trailSummary(trail).summary
                summary?.let { basis.family.writeTrailSummary(it) }
            },
            removeTrailSummary = { id -> basis.family.removeTrailSummary(id) },
        )
    }

    /** A sender for the user's own key, or null when the provider is unknown. */
    private fun sender(use: OwnKeyAccess.Use): OwnKeySender? {
        // An unknown provider id yields null, so the tools get no sender for that choice.
        val provider: OwnKeyProvider = OwnKeyProviders.provider(use.provider.id) ?: return null
        // One client per sender; every send through it reuses the same endpoint and secret.
        val client = OwnKeyHttpClient(provider.endpoint(), OwnKeySecret(use.secret))
        return object : OwnKeySender {
            // Answered becomes an HttpReply with its body decoded as UTF-8; Unreachable becomes an
            // IOException; NotSent becomes OwnKeyNotSent carrying a short refusal code.
            override suspend fun send(request: OwnKeyRequest): HttpReply =
                when (val r = client.send(request.bodyBytes)) {
                    is OwnKeyResult.Answered ->
                        HttpReply(r.status, r.headers, r.body.toString(Charsets.UTF_8))
                    is OwnKeyResult.Unreachable -> throw java.io.IOException("unreachable")
                    is OwnKeyResult.NotSent -> throw OwnKeyNotSent(
                        when (val verdict = r.refusal) {
                            // The when is an expression, so each refusal kind needs a branch; a
                            // new kind must get its own code here.
                            OwnKeyRunGate.Refusal.NotConfirmed -> "not_confirmed"
                            OwnKeyRunGate.Refusal.Limit -> "limit"
                            is OwnKeyRunGate.Refusal.Stopped -> "stopped"
                        },
                    )
                }
        }
    }
}
