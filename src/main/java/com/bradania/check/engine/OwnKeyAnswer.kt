package com.bradania.check.engine

/** Result of one own-key call: the raw HTTP answer. */
class OwnKeyAnswer(val answer: HttpAnswerInput)
