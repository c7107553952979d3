/*
 * Minimal string storage that FamilyCodeKeeper persists through.
 */
package com.bradania.check.store

/**
 * 简单键值存储。
 */
interface KeyValueStore {
    fun get(key: String): String?

    /** 钥之值为空者,皆作去之。 */
    fun put(key: String, value: String?)
}
