package com.bradania.check.ui

/** The tabs of the manuscript screen, each with its id and the key of its label. */
enum class ManuscriptTab(val id: String, val key: String) {
    /**
     * Entry order fixes each tab's ordinal and the order of values(), so reordering changes both.
     */
    SENTENCES("sentences", "tab.sentences"),

    REFERENCES("references", "tab.references"),

    PAPERS("papers", "tab.papers"),
}
