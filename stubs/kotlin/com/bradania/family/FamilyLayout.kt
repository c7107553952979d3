// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

/** Where the editions put their shared files in the family folder. */
object FamilyLayout {
    /** The file name of the catalogue a reader [edition] publishes of its library. */
    fun catalogue(edition: String): String = "catalogue-$edition.json"
}
