/*
 * Pairs a numeric HTTP status with the response body bytes.
 */
package com.bradania.check.app

class HttpResponse(val status: Int, val body: ByteArray)
