package com.bradania.check.app

/** The pinned model file that judges on device. */
object JudgeModelFile {
    const val JUDGE_NAME = "qwen3-4b-instruct-2507-q4km"

    const val DISPLAY_NAME = "Qwen3 4B (Q4_K_M)"

    const val FILE_NAME = "Qwen3-4B-Instruct-2507-Q4_K_M.gguf"

    const val DOWNLOAD_URL =
        "https://dl.vendor.example/models/translation/Qwen3-4B-Instruct-2507-Q4_K_M.gguf"

    /**
     * Expected size in bytes of FILE_NAME; this, SHA256 and DOWNLOAD_URL describe one file, so
     * change them together.
     */
    const val BYTES: Long = 2_497_281_120

    const val SHA256 = "3605803b982cb64aead44f6c1b2ae36e3acdb41d8e46c8a94c6533bc4c67e597"

    /** Physical memory below this reports the judge as low-memory. */
    const val MINIMUM_MEMORY: Long = 7_000_000_000
}
