/*
 * Names the four outcomes a restore attempt can end with.
 */
package com.bradania.check.store

enum class RestoreResult { RESTORED, NOTHING_FOUND, OFFLINE, NEEDS_SIGN_IN }
