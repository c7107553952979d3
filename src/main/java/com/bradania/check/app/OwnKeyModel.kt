package com.bradania.check.app

/** A provider model: [id] goes on the wire, [name] is shown. */
data class OwnKeyModel(val id: String, val name: String)
