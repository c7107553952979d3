/*
 * Lists the three states a PlayPurchase can carry in its state field.
 */
package com.bradania.check.store

public enum class PlayPurchaseState { PURCHASED, PENDING, UNSPECIFIED }
