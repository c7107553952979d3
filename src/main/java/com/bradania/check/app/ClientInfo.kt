package com.bradania.check.app

/** This client's own identity and the header string built from it. */
data class ClientInfo(val os: String, val version: String, val build: String) {
    /**
     * With version "1.2" and build "45": "<platform>/1.2 (45)".
     */
    val header: String get() = "${AppUpdate.platform(os)}/$version ($build)"
}
