package com.bradania.check.desktop

import com.bradania.check.ui.Licenses

/**
 * The open-source licences shown in the desktop app, with their texts read
 * from the licenses/ resources.
 */
object DesktopLicenses {

    /**
     * Used both by the Qwen entry and in MODEL_ONLY. Filtering matches on resource name rather
     * than on component, so any other entry pointing at one of the MODEL_ONLY files would be
     * hidden along with it.
     */
    private const val JUDGING_MODEL = "qwen3-4b-instruct-2507-LICENSE.txt"

    /**
     * Resources of the components that are shown only when the judging model is
     * offered.
     */
    private val MODEL_ONLY = setOf(JUDGING_MODEL, "llama-cpp-LICENSE.txt", "llama-cpp-third-party-NOTICES.txt")

    /** Resource name of the third-party notices of the pdfium build. */
    const val PDFIUM_NOTICES = "pdfium-third-party-NOTICES.txt"

    /**
     * Every component, grouped by role, each with where its upstream project and
     * licence can be checked.
     */
    private val all = listOf(
        // The Swift stdlib and Foundation the engine is built on, and the Unicode
        // and XML libraries under it.
        Licenses.Component("Swift runtime, swift-corelibs-foundation", "Apache License 2.0 with Runtime Library Exception", "https://swift.org", "swift-LICENSE.txt"),
        Licenses.Component("ICU", "Unicode License v3", "https://icu.unicode.org", "icu-LICENSE.txt"),
        Licenses.Component("libxml2", "MIT License", "https://gitlab.gnome.org/GNOME/libxml2", "libxml2-LICENSE.txt"),

        // The renderer reading the PDF, and the pdfium-binaries build of it,
        // whose own notice names everything that build bundles.
        Licenses.Component("PDFium", "BSD 3-Clause License", "https://pdfium.googlesource.com/pdfium/", "pdfium-LICENSE.txt"),
        Licenses.Component("PDFium build (pdfium-binaries) and the code it bundles", "MIT License, BSD, FreeType, IJG, zlib and others", "https://github.com/bblanchon/pdfium-binaries", PDFIUM_NOTICES),

        // The shared UI.
        Licenses.Component("Compose Multiplatform, Skiko and Kotlin", "Apache License 2.0", "https://www.jetbrains.com/compose-multiplatform/", "apache-2.0.txt"),
        Licenses.Component("Skia (through Skiko)", "BSD 3-Clause License", "https://skia.org", "skia-LICENSE.txt"),

        // The JVM libraries.
        Licenses.Component("kotlinx.coroutines and kotlinx.serialization", "Apache License 2.0", "https://github.com/Kotlin", "apache-2.0.txt"),
        Licenses.Component("OkHttp and Okio", "Apache License 2.0", "https://square.github.io/okhttp/", "apache-2.0.txt"),
        Licenses.Component("Bouncy Castle", "MIT License", "https://www.bouncycastle.org", "bouncycastle-LICENSE.txt"),
        Licenses.Component("Sentry for Java", "MIT License", "https://github.com/getsentry/sentry-java", "sentry-LICENSE.txt"),
        Licenses.Component("Third-party code in Sentry for Java", "MIT License, Apache License 2.0", "https://github.com/getsentry/sentry-java", "sentry-THIRD-PARTY-NOTICES.md"),

        // The runtime the app itself runs on.
        Licenses.Component("OpenJDK runtime (Eclipse Temurin)", "GNU GPL v2 with the Classpath Exception", "https://adoptium.net", "openjdk-LICENSE.txt"),

        // The optional judging engine and the open model it can download.
        Licenses.Component("llama.cpp (judging engine)", "MIT License", "https://github.com/ggml-org/llama.cpp", "llama-cpp-LICENSE.txt"),
        Licenses.Component("Third-party code in llama.cpp", "MIT License and others", "https://github.com/ggml-org/llama.cpp", "llama-cpp-third-party-NOTICES.txt"),
        Licenses.Component("Qwen3-4B-Instruct-2507 (judging model, downloaded)", "Apache License 2.0", "https://huggingface.co/Qwen/Qwen3-4B-Instruct-2507", JUDGING_MODEL),
    )

    /**
     * The components to show. The model-only ones are left out unless
     * [modelOffered], and the pdfium third-party notices are left out when the
     * build does not ship them.
     */
    fun components(modelOffered: Boolean): List<Licenses.Component> =
        (if (modelOffered) all else all.filter { it.resource !in MODEL_ONLY }).filter {
            // Only the pdfium notices are checked for presence; every other entry is listed
            // whether or not its file ships. Resource names repeat (apache-2.0.txt serves three
            // entries), so they cannot identify a component. Both filters keep the listed order.
            // In has, the class loader can be null for classes on the bootstrap loader, hence the
            // system-loader fallback; the name has no leading slash, as ClassLoader.getResource
            // expects.
            it.resource != PDFIUM_NOTICES || has(PDFIUM_NOTICES)
        }

    /** Whether the licenses/ bundle ships [resource] in this build. */
    private fun has(resource: String): Boolean =
        (DesktopLicenses::class.java.classLoader ?: ClassLoader.getSystemClassLoader())
            .getResource("licenses/$resource") != null
}
