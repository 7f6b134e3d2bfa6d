/*
 * Reports whether Amazon is present and its position in a list.
 */
package com.amazon.android.apay.common.model

data class AppValidationResponse(
    val isAmazonPresent : Boolean,
    val amazonPositionInList : Int
)
