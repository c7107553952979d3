/*
 * Holds secrets and typed preferences in one map, with every method locking the same instance, so
 * a value read back only comes through when it has the type the reader asks for.
 */
package com.bradania.check.ownkey

/**
 * In-memory stand-in for both sides of the platform storage: secrets and
 * preferences share one map, secrets under a `secret:` prefix.
 */
class MemoryOwnKeyStore :
    SecretStore,
    OwnKeyPreferences {
    /**
     * Values are typed Any so that strings, booleans, doubles and ints share one map.
     */
    private val values = HashMap<String, Any>()

    /**
     * A preference put under "secret:name" is read back here as that secret.
     */
    @Synchronized override fun read(name: String): String? = values["secret:$name"] as? String

    @Synchronized override fun write(name: String, value: String) {
        values["secret:$name"] = value
    }

    @Synchronized override fun delete(name: String) {
        values.remove("secret:$name")
    }

    @Synchronized override fun string(key: String): String? = values[key] as? String

    /**
     * A missing key or a value of another type, such as an Int put under this key, gives false,
     * not null.
     */
    @Synchronized override fun boolean(key: String): Boolean = values[key] as? Boolean ?: false

    @Synchronized override fun double(key: String): Double? = values[key] as? Double

    /**
     * Absent or non-Int values read as 0, so a stored 0 cannot be told apart from no value.
     */
    @Synchronized override fun int(key: String): Int = values[key] as? Int ?: 0

    @Synchronized override fun put(key: String, value: String) {
        values[key] = value
    }

    @Synchronized override fun put(key: String, value: Boolean) {
        values[key] = value
    }

    @Synchronized override fun put(key: String, value: Double) {
        values[key] = value
    }

    @Synchronized override fun put(key: String, value: Int) {
        values[key] = value
    }

    @Synchronized override fun remove(key: String) {
        values.remove(key)
    }
}
