package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * The inputs of an authorization: the merchant's client id, the PKCE code challenge and the
 * scopes asked for beyond the default ones.
 */
data class AmazonPayAuthorizationRequest(
    val clientId: String,
    val codeChallenge: String,
    val additionalAuthScopes: List<String>? = null
)
