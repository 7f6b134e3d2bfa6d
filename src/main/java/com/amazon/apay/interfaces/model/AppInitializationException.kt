/*
 * Exception whose message is errorMessage, with an errorTitle kept alongside.
 */
package com.amazon.apay.interfaces.model

class AppInitializationException(
    val errorMessage: String,
    val errorTitle: String
) : Exception(errorMessage)
