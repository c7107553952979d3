package com.bradania.check.engine

internal class ReadyAnswerStep(
    private val inFlight: HashSet<String>,
    private val ready: AnswersBuilder,
) {
    suspend operator fun invoke(step: Pair<String, Any>) {
        val (id, a) = step
        // An id not in flight is ignored here, but its answer is still added.
        inFlight.remove(id)
        ready.add(a)
    }
}
