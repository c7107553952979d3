package com.bradania.check.app

/**
 * The bundled sample manuscript.
 */
object SampleManuscript {

    /**
     * Installs the bundled sample and returns its opening source.
     */
    fun install(paths: AppPaths): ManuscriptSource = FakeEngine.installSample(paths)
}
