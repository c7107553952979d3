package com.bradania.check.ownkey

/** A provider model: [id] goes on the wire, [displayName] is shown. */
data class OwnKeyModel(val id: String, val displayName: String)
