/*
 * An exception whose reason string is also its message.
 */
package com.bradania.check.engine

class OwnKeyNotSent(val reason: String) : Exception(reason)
