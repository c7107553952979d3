package com.bradania.check.app

/** The direction a piece of user text reads in, by its first strongly directional character. */
object ContentDirection {
    /** True for right-to-left, false for left-to-right, null when the text has no strong direction. */
    fun isRightToLeft(text: String): Boolean? {
        for (cp in text.codePoints().toArray()) {
            when (Character.getDirectionality(cp)) {
                Character.DIRECTIONALITY_RIGHT_TO_LEFT, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return true
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
                else -> {}
            }
        }
        return null
    }
}
