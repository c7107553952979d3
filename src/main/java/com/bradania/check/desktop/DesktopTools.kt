/*
 * Supplies the engine's optional tools to the driver, gating the local judge and the own-key
 * sender behind live callbacks. The sender it returns checks those callbacks again on each
 * request. Catalogue and family lookups swallow failures and return empty lists.
 */
package com.bradania.check.desktop

import com.bradania.check.app.DriverEngine
import com.bradania.check.app.OwnKeyAccess
import com.bradania.check.engine.CatalogInput
import com.bradania.check.engine.HttpGetter
import com.bradania.check.engine.HttpReply
import com.bradania.check.engine.JavaHttpGetter
import com.bradania.check.engine.OwnKeyNotSent
import com.bradania.check.engine.OwnKeyRequest
import com.bradania.check.engine.OwnKeySender
import com.bradania.check.engine.PaperInput
import com.bradania.check.engine.PdfLinesReader
import com.bradania.check.engine.Reference

/**
 * Desktop [DriverEngine.Tools]: the local judge is offered only while [modelOffered] holds, and
 * the own-key sender only while [ownKeyOffered] holds; the wrapped sender re-checks both
 * conditions before every request.
 */
class DesktopTools(
    private val modelOffered: () -> Boolean,
    private val ownKeyOffered: () -> Boolean,
    private val judge: (() -> DriverEngine.Judge)? = null,
    private val sender: ((OwnKeyAccess.Use, () -> Boolean) -> OwnKeySender?)? = null,
    override val http: HttpGetter? = JavaHttpGetter(),
    override val pdfs: PdfLinesReader? = null,
    private val catalogues: (() -> List<CatalogInput>)? = null,
    private val family: ((List<Reference>) -> List<PaperInput>)? = null,
) : DriverEngine.Tools {

    /**
     * The factory is invoked anew on every call. It gives null when no judge factory was supplied
     * or the model is not offered.
     */
    override fun localJudge(): DriverEngine.Judge? =
        if (modelOffered()) judge?.invoke() else null

    override fun ownKey(use: OwnKeyAccess.Use, stopped: () -> Boolean): OwnKeySender? {
        if (!ownKeyOffered()) return null
        // No factory, or a factory that returns null, means no sender.
        val inner = sender?.invoke(use, stopped) ?: return null
        return object : OwnKeySender {
            override suspend fun send(request: OwnKeyRequest): HttpReply {
                // Checked on each send because both conditions can change after the sender was
                // handed out. A stopped run or a withdrawn offer fails the request before it
                // reaches the inner sender.
                if (stopped() || !ownKeyOffered()) throw OwnKeyNotSent("stopped")
                return inner.send(request)
            }
        }
    }

    /**
     * A missing provider and a provider that throws both yield an empty list.
     */
    override fun catalogs(): List<CatalogInput> =
        runCatching { catalogues?.invoke().orEmpty() }.getOrDefault(emptyList())

    /** Like [catalogs], family trouble yields no papers rather than failing the check. */
    override fun familyPapers(references: List<Reference>): List<PaperInput> =
        runCatching { family?.invoke(references).orEmpty() }.getOrDefault(emptyList())
}
