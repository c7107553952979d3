package com.bradania.check.desktop

import com.bradania.check.app.ClientInfo
import com.bradania.check.app.CrashScrubber
import com.bradania.check.app.ObservabilityConfig
import com.bradania.check.app.SentryDsnGuard
import com.bradania.check.ui.CrashReporting
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.protocol.Message

// DSN-guarded, consent-gated Sentry for the desktop target. Never sends PII
// (no user/request/server name) and scrubs free text via CrashScrubber.
class DesktopCrashReporting(
    private val client: ClientInfo,
    private val isRelease: Boolean,
    private val debug: Boolean,
) : CrashReporting {

    // Volatile so readers on other threads see the latest value; only apply() flips it.
    @Volatile
    var isReady = false
        private set

    /**
     * Synchronized so two concurrent apply() calls cannot both init, or both close, Sentry.
     */
    @Synchronized
    override fun apply(allowed: Boolean) {
        // Re-check the DSN at wire-up: a DSN rejected by the guard is never initialized.
        val validDsn = ObservabilityConfig.validDsn(DesktopBuild.SENTRY_DSN)
        val dsn = validDsn?.takeIf {
            SentryDsnGuard.mayStart(it, isRelease = isRelease, desktop = true)
        }
        // Init runs only when not yet ready, so repeat calls with consent granted leave the
        // running client alone.
        if (allowed && dsn != null && !isReady) {
            runCatching {
                Sentry.init { options ->
                    options.dsn = dsn
                    options.release = "com.bradania.check@${client.version}+${client.build}"
                    options.environment = if (isRelease) "production" else "debug"
                    options.isDebug = !isRelease && debug
                    options.isSendDefaultPii = false
                    options.isAttachServerName = false
                    // Zero samples no transactions.
                    options.tracesSampleRate = 0.0
                    options.setTag("platform", "desktop")
                    options.setTag("os", client.os)
                    options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> scrub(event) }
                    options.beforeBreadcrumb = SentryOptions.BeforeBreadcrumbCallback { crumb, _ -> scrub(crumb) }
                }
                // A failed init is swallowed by runCatching and leaves isReady false, so a later
                // apply() retries.
                isReady = true
            }
        } else if ((!allowed || dsn == null) && isReady) {
            runCatching { Sentry.close() }
            isReady = false
        }
    }

    companion object {
        /** Privacy floor: no user/request/server identifiers, no extras, and
         * free text run through CrashScrubber. */
        fun scrub(event: SentryEvent): SentryEvent {
            event.user = null
            event.request = null
            event.serverName = null
            // Keys are copied first because removeExtra changes the map being iterated.
            event.extras?.keys?.toList()?.forEach { event.removeExtra(it) }
            event.message?.let { original ->
                event.message = Message().apply {
                    formatted = original.formatted?.let(CrashScrubber::scrub)
                    message = original.message?.let(CrashScrubber::scrub)
                }
            }
            event.exceptions?.forEach { crash -> crash.value = crash.value?.let(CrashScrubber::scrub) }
            event.breadcrumbs?.forEach(::scrub)
            return event
        }

        /** Scrubs the breadcrumb message and every string data value. */
        fun scrub(crumb: Breadcrumb): Breadcrumb {
            crumb.message = crumb.message?.let(CrashScrubber::scrub)
            // Keys are copied because setData writes into the same map. Non-string values stay as
            // they are.
            crumb.data.keys.toList().forEach { key ->
                (crumb.data[key] as? String)?.let { crumb.setData(key, CrashScrubber.scrub(it)) }
            }
            return crumb
        }
    }
}
