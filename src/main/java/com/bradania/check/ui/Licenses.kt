/*
 * Builds the app's open-source notice and loads each licence's full text. COMMON holds every
 * component in display order. components() returns that list whole when the judging model is
 * offered; otherwise it drops the entries whose resource file is in MODEL_ONLY, matching on the
 * file name, not the display name. text() reads "licenses/<resource>" through this object's class
 * loader, or the system class loader when that is null. It decodes the bytes as UTF-8 and returns
 * an empty string when the stream is null. SAMPLE_PAPERS is a separate list of attribution strings
 * that neither function reads.
 */
package com.bradania.check.ui

// The open-source notice: bundled components and the full text of their licences,
// read from licenses/ on the class path.
object Licenses {

    // Components that only apply when the judging model is offered.
    const val JUDGING_MODEL = "qwen3-4b-instruct-2507-LICENSE.txt"
    /**
     * components() filters by resource file name, so any COMMON entry whose resource equals one of
     * these three names is hidden when the model isn't offered. If a model-only entry in COMMON is
     * given a different resource name without updating this set, that entry will still appear. The
     * reverse also holds: a shared entry that points at one of these files would be hidden too.
     */
    private val MODEL_ONLY =
        setOf(JUDGING_MODEL, "llama-cpp-LICENSE.txt", "llama-cpp-third-party-NOTICES.txt")

    /**
     * The resource field is the key for both text() and the MODEL_ONLY filter, but it is not
     * unique. Three entries (OkHttp, AndroidX and Kotlin) all point at the same apache-2.0.txt, so
     * it cannot be used to tell components apart.
     */
    data class Component(
        val name: String,
        val license: String,
        val url: String,
        /** File under licenses/ on the class path. */
        val resource: String,
    )

    /**
     * The order of this list is the order the notice shows, and filter keeps that order. Of the 16
     * entries, the last three (llama.cpp, its third-party notices and the Qwen model) match
     * MODEL_ONLY. So components(false) returns the first 13 and components(true) returns all 16.
     */
    private val COMMON =
        listOf(
            Component(
                "Swift runtime, swift-corelibs-foundation",
                "Apache License 2.0 with Runtime Library Exception",
                "https://swift.org",
                "swift-LICENSE.txt",
            ),
            Component("ICU", "Unicode License v3", "https://icu.unicode.org", "icu-LICENSE.txt"),
            Component(
                "libxml2",
                "MIT License",
                "https://gitlab.gnome.org/GNOME/libxml2",
                "libxml2-LICENSE.txt",
            ),
            Component(
                "libc++ (LLVM)",
                "Apache License 2.0 with LLVM Exceptions",
                "https://libcxx.llvm.org",
                "libcxx-LICENSE.txt",
            ),
            Component(
                "PDFium",
                "BSD 3-Clause License",
                "https://pdfium.googlesource.com/pdfium/",
                "pdfium-LICENSE.txt",
            ),
            Component(
                "PdfiumAndroid",
                "Apache License 2.0",
                "https://github.com/johngray1965/PdfiumAndroid",
                "pdfiumandroid-LICENSE.txt",
            ),
            Component(
                "OkHttp",
                "Apache License 2.0",
                "https://square.github.io/okhttp/",
                "apache-2.0.txt",
            ),
            Component(
                "Bouncy Castle",
                "MIT License",
                "https://www.bouncycastle.org",
                "bouncycastle-LICENSE.txt",
            ),
            Component(
                "Sentry for Android",
                "MIT License",
                "https://github.com/getsentry/sentry-java",
                "sentry-LICENSE.txt",
            ),
            Component(
                "Third-party code in Sentry for Android",
                "MIT License, Apache License 2.0",
                "https://github.com/getsentry/sentry-java",
                "sentry-THIRD-PARTY-NOTICES.md",
            ),
            Component(
                "TelemetryDeck Kotlin SDK",
                "MIT License",
                "https://github.com/TelemetryDeck/KotlinSDK",
                "telemetrydeck-LICENSE.txt",
            ),
            Component(
                "Jetpack Compose and AndroidX",
                "Apache License 2.0",
                "https://developer.android.com/jetpack/androidx",
                "apache-2.0.txt",
            ),
            Component(
                "Kotlin, kotlinx.coroutines and kotlinx.serialization",
                "Apache License 2.0",
                "https://github.com/JetBrains/kotlin",
                "apache-2.0.txt",
            ),
            Component(
                "llama.cpp (judging engine)",
                "MIT License",
                "https://github.com/ggml-org/llama.cpp",
                "llama-cpp-LICENSE.txt",
            ),
            Component(
                "Third-party code in llama.cpp",
                "MIT License and others",
                "https://github.com/ggml-org/llama.cpp",
                "llama-cpp-third-party-NOTICES.txt",
            ),
            Component(
                "Qwen3-4B-Instruct-2507 (judging model, downloaded)",
                "Apache License 2.0",
                "https://huggingface.co/Qwen/Qwen3-4B-Instruct-2507",
                "qwen3-4b-instruct-2507-LICENSE.txt",
            ),
        )

    /** Attribution lines for the sample papers. */
    val SAMPLE_PAPERS =
        listOf(
            "Wang L, Liu W, Bi S, Zhou L, Li L (2023). Association between minerals intake " +
                "and childhood obesity: A cross-sectional study of the NHANES database in " +
                "2007–2014. PLOS ONE 18(12): e0295765. " +
                "https://doi.org/10.1371/journal.pone.0295765 © 2023 Wang et al. CC BY 4.0.",
            "Zhang W, Xu M, Feng Y, Mao Z, Yan Z (2024). The Effect of Procrastination on " +
                "Physical Exercise among College Students—The Chain Effect of Exercise " +
                "Commitment and Action Control. International Journal of Mental Health " +
                "Promotion 26(8): 611–622. https://doi.org/10.32604/ijmhp.2024.052730 " +
                "© 2024 The Authors. Published by Tech Science Press. CC BY 4.0.",
            "Borquez-Arce P, Ignatious E, Berchtenbreiter K, Gonzalez Cruz JL, Frayne J, " +
                "Stone J (2026). Community Co-Design of a Quick Guide to Inform Digital " +
                "Health Promotion Strategies for Asymptomatic Women at Risk of Chronic " +
                "Disease. Health Promotion Journal of Australia 37(4): e70222. " +
                "https://doi.org/10.1002/hpja.70222 © 2026 The Author(s). CC BY 4.0.",
            "Rana K, Kent JL, Slewa-Younan S, Page A (2026). Bridging Housing and Health " +
                "Inequities: A Qualitative Study on Potential Solutions From the " +
                "Perspectives of Recently Arrived Migrants and Refugees in Australia. " +
                "Health Promotion Journal of Australia 37(4): e70225. " +
                "https://doi.org/10.1002/hpja.70225 © 2026 The Author(s). CC BY 4.0.",
        )

    /** All components, without the judging model's own when the model isn't offered. */
    fun components(modelOffered: Boolean): List<Component> =
        if (modelOffered) COMMON else COMMON.filter { it.resource !in MODEL_ONLY }

    /** The full licence text; empty if the resource is missing. */
    fun text(resource: String): String =
        (Licenses::class.java.classLoader ?: ClassLoader.getSystemClassLoader())
            .getResourceAsStream("licenses/$resource")
            ?.use { it.readBytes().decodeToString() }
            .orEmpty()
}
