package com.bradania.check.app

import java.io.IOException
import java.net.URI

/** Update-check endpoints and the locations an update offer may open. */
object AppUpdate {
    /** The publisher's site. */
    const val BRADANIA: String = "https://vendor.example"
    const val PACKAGE: String = "com.bradania.check"
    const val PLAY: String = "https://play.google.com/store/apps/details?id=$PACKAGE"
    const val ANDROID_DOWNLOAD: String = "$BRADANIA/download/android/check"
    const val WINDOWS_DOWNLOAD: String = "$BRADANIA/download/windows/check"
    const val LINUX_DOWNLOAD: String = "$BRADANIA/download/linux/check"

    /** The release platform name this build asks of the manifest for [os]. */
    fun platform(os: String): String = "check-$os"

    /** The URL one check asks of. */
    fun endpoint(apiBase: String = BRADANIA): String = "${apiBase.trimEnd('/')}/api/app-update"

    /**
     * Where this platform lives when no offer names a target we trust.
     *
     * Android points at its Play listing; the desktops download from the publisher's site, and any
     * other platform lands on the site's front page.
     */
    fun storeUrl(os: String): String =
        when (os) {
            "android" -> PLAY
            "linux" -> LINUX_DOWNLOAD
            "windows" -> WINDOWS_DOWNLOAD
            else -> "$BRADANIA/"
        }

    /**
     * The location the Update action opens for one offer.
     *
     * A target the client refuses to open is not followed, so the store listing is what the
     * action lands on instead. A sideloaded build must never land a user in Play, even on a target
     * it would itself have refused, so that swap happens last.
     */
    fun target(url: String?, os: String, sideload: Boolean): String {
        // A null or refused target falls back to this platform's store URL.
        val chosen = url?.takeIf { opens(it, os, sideload) } ?: storeUrl(os)
        // The swap also catches the store fallback: a sideloaded Android build whose target is
        // refused gets PLAY from storeUrl, and that is swapped to ANDROID_DOWNLOAD.
        return if (sideload && isPlay(chosen)) ANDROID_DOWNLOAD else chosen
    }

    /**
     * Whether a target may be opened at all.
     *
     * On Android the Play store is trusted, and the publisher's own https site for sideloaded
     * builds; elsewhere only the publisher's own https site is.
     */
    fun opens(url: String, os: String, sideload: Boolean): Boolean =
        if (os == "android") {
            // A Play build opens only Play targets, never the publisher's site.
            isPlay(url) || (sideload && isHttpsOn(url, "vendor.example"))
        } else {
            isHttpsOn(url, "vendor.example")
        }

    private fun isPlay(url: String): Boolean {
        val u = parse(url) ?: return false
        // A market: link counts as Play whatever its host; an unparseable one never does.
        return u.scheme.equals("market", true) || isHttpsOn(url, "play.google.com")
    }

    private fun isHttpsOn(url: String, host: String): Boolean {
        val u = parse(url) ?: return false
        return u.scheme.equals("https", true) &&
            u.rawUserInfo == null &&
            u.port == -1 &&
            u.host.equals(host, true)
    }

    private fun parse(url: String): URI? {
        // Whitespace anywhere makes the target unparseable, so it is never opened.
        if (url.any { it.isWhitespace() }) return null
        return runCatching { URI(url) }.getOrNull()
    }

    /**
     * The one network exchange an update check makes: a GET carrying only the client identity
     * header. Any status other than 200, or an I/O failure, yields null.
     */
    fun source(http: Http, endpoint: String, client: ClientInfo): suspend () -> String? = {
        try {
            // Only exactly 200 counts; the body is decoded as UTF-8.
            http.send(
                    "GET",
                    endpoint,
                    mapOf(
                        "Accept" to "application/json",
                        "X-Bradania-Client" to client.header,
                    ),
                )
                .takeIf { it.status == 200 }
                ?.body
                ?.decodeToString()
        } catch (e: IOException) {
            // Only I/O failures are swallowed; other exceptions reach the caller.
            null
        }
    }
}
