package com.bradania.check.app

/**
 * Where judging will run, decided once the engine is known, and why the model
 * is or is not used.
 */
data class JudgingPlan(
    val engine: JudgeEngine = JudgeEngine.OnDevice,
    val usesModel: Boolean,
    val reason: Reason,
    /** Set when a stored key was not used, so the record can say why. */
    val keyNotUsed: KeyNotUsed? = null,
) {
    enum class Reason {
        MODEL,
        /** The manuscript is not English, which the local model does not judge. */
        LANGUAGE,
        LOW_MEMORY,
        NO_MODEL,
        MODEL_OFF,
        NOT_OFFERED
    }

    /** Why a stored key was not used; [id] is its stable token. */
    enum class KeyNotUsed(val id: String) {
        MAINLAND("mainland"),
        INVALID_KEY("invalidKey"),
        OFFLINE("offline"),
        DECLINED("declined"),
    }

    companion object {
        /** Plan for a known engine. */
        fun make(
            engine: JudgeEngine = JudgeEngine.OnDevice,
            language: ManuscriptLanguage,
            physicalMemory: Long,
            modelInstalled: Boolean,
            modelEnabled: Boolean,
            modelOffered: Boolean = true,
            minimumMemory: Long = JudgeModelFile.MINIMUM_MEMORY,
        ): JudgingPlan {
            // An own-key engine skips the local model gates.
            if (engine is JudgeEngine.OwnKey) {
                // Returning here also skips the language check, so an own-key engine judges
                // non-English manuscripts too.
                return JudgingPlan(engine, usesModel = true, reason = Reason.MODEL)
            }

            // Checked before the availability gates, so a non-English manuscript
            // is reported by its language rather than by a missing or blocked model.
            if (language != ManuscriptLanguage.English) {
                // Local plans keep the default OnDevice engine, even when the model is not used.
                return JudgingPlan(usesModel = false, reason = Reason.LANGUAGE)
            }

            // The market and memory gates come before the install and enable checks, so a
            // low-memory device reports LOW_MEMORY even with the model installed and enabled.
            when (JudgeModelGate.availability(modelOffered, physicalMemory, minimumMemory)) {
                JudgeModelGate.Availability.NOT_OFFERED ->
                    return JudgingPlan(usesModel = false, reason = Reason.NOT_OFFERED)
                JudgeModelGate.Availability.LOW_MEMORY ->
                    return JudgingPlan(usesModel = false, reason = Reason.LOW_MEMORY)
                JudgeModelGate.Availability.AVAILABLE -> {}
            }

            // Installed is checked before enabled, so a missing model reports NO_MODEL whatever
            // the enabled flag says.
            return when {
                !modelInstalled -> JudgingPlan(usesModel = false, reason = Reason.NO_MODEL)
                !modelEnabled -> JudgingPlan(usesModel = false, reason = Reason.MODEL_OFF)
                else -> JudgingPlan(usesModel = true, reason = Reason.MODEL)
            }
        }

        /**
         * Plan from an access result: a usable key supplies the engine, Off
         * plans locally, and an unusable key plans locally while recording why
         * the key was left unused.
         */
        fun make(
            ownKey: OwnKeyAccess.Resolution,
            language: ManuscriptLanguage,
            physicalMemory: Long,
            modelInstalled: Boolean,
            modelEnabled: Boolean,
            modelOffered: Boolean = true,
            minimumMemory: Long = JudgeModelFile.MINIMUM_MEMORY,
        ): JudgingPlan = when (ownKey) {
            is OwnKeyAccess.Resolution.Usable ->
                make(ownKey.use.engine, language, physicalMemory, modelInstalled, modelEnabled, modelOffered, minimumMemory)

            // Off leaves keyNotUsed null, because there was no key to set aside.
            OwnKeyAccess.Resolution.Off ->
                make(JudgeEngine.OnDevice, language, physicalMemory, modelInstalled, modelEnabled, modelOffered, minimumMemory)

            // The plan stays local and records why the stored key was set aside.
            is OwnKeyAccess.Resolution.Unusable -> {
                // keyNotUsed is added after planning, so the reason still reflects the local gates
                // and can be MODEL when the local model runs.
                make(JudgeEngine.OnDevice, language, physicalMemory, modelInstalled, modelEnabled, modelOffered, minimumMemory)
                    .copy(keyNotUsed = ownKey.why)
            }
        }
    }
}
