package com.bradania.check.app

import com.bradania.check.engine.CoreJson
import kotlinx.serialization.json.Json

/** The Json the app reads the core's JSON (and its own stored files) with. */
val coreJson: Json get() = CoreJson.json
