/*
 * Holds one ClaimBucket with a list of integer indices, compared by value as a data class.
 */
package com.bradania.check.app

data class BucketGroup(
    val bucket: ClaimBucket,
    val indices: List<Int>,
)
