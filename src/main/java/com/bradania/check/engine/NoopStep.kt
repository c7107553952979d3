package com.bradania.check.engine

internal class NoopStep {
    /**
     * Does nothing and returns Unit.
     */
    fun run() = Unit
}
