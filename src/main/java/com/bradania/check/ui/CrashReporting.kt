package com.bradania.check.ui

/** Applies whether crash reporting is allowed. */
fun interface CrashReporting { fun apply(allowed: Boolean) }
