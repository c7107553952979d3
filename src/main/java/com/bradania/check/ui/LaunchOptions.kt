package com.bradania.check.ui

/** Launch options for tests and QA; every option is off or null by default. */
data class LaunchOptions(
    val reset: Boolean = false,
    val skipWelcome: Boolean = false,
    val openSample: Boolean = false,
    val fakeModel: Boolean = false,
    val offline: Boolean = false,
    val memoryGB: Double? = null,
    val mainland: Boolean = false,
    val showCompare: Int? = null,
    val tab: String? = null,
    val pro: Boolean = false,
    val sampleFreeLine: Boolean = false,
    val appUpdate: String? = null,
    val language: String? = null,
    val sheet: String? = null,
    val fakeEngine: Boolean = false,
    val dumpResults: Boolean = false,
) {
    companion object {
        /**
         * NONE holds every default, so data-class equality with NONE tells whether any option was
         * set.
         */
        val NONE = LaunchOptions()
    }
}
