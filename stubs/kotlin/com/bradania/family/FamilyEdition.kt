// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

/** The maker's editions that share the family folder on one PC. [id] is the name the folder's files use. */
enum class FamilyEdition(val id: String) {
    CHECK("check"),
    ZOTERO("zotero"),
    MENDELEY("mendeley"),
    READ("read"),
    LATEX("latex"),
}
