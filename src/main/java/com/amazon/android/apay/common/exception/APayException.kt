package com.amazon.android.apay.common.exception

/**
 * Throws specific payment exception based on the error type defined and which operation caused the exception
 * @param errorType describes the type of exception caught
 * @param errorMessage describes the error and its details specific to module e.g., AuthorizationManager, PaymentManager
 * @param throwable is type of throwable class
 */
data class APayException(
    val errorType: ExceptionType,
    val errorMessage: String,
    val throwable: Throwable?
) : Exception(errorMessage, throwable) {

    /**
     * With this form both throwable and the inherited cause are null. Because this is a data
     * class, equality and hashCode use only errorType, errorMessage and throwable.
     */
    constructor(errorType: ExceptionType, errorMessage: String) : this(errorType, errorMessage, null)

    /**
     * Specifies the type of exception cause by APayException. These types are specific to the client module,
     * though child item may contain more information
     *
     * [INITIALIZATION_EXCEPTION]:  Caught due to incorrect SDK initialization,
     * i.e. providing incorrect clientID, buttonView, etc.
     *
     * [APP_NOT_FOUND]: Caught due to Amazon app referred by Amazon Pay SDK is not installed on device
     *
     * [AUTH_ERROR]: Caught when user not sign In or if we are facing system error
     *
     * [PAYMENT_ERROR]: Caught because of any incorrect data being passed while creating AmazonCheckoutSession
     *
     * [BROWSING_EXPERIENCE_ERROR]: Caught if failed to read appvalidation json, failed to find correct app entry to launch,
     * failed to find entry for Amazon or Amazon Pay, failed to launch correct app
     */
    enum class ExceptionType {
        INITIALIZATION_EXCEPTION,
        APP_NOT_FOUND,
        AUTH_ERROR,
        PAYMENT_ERROR,
        BROWSING_EXPERIENCE_ERROR
    }

    /**
     * These are the key names for an error's type and its message. They are plain vals, not const,
     * so access goes through the companion.
     */
    companion object {
        // Keys
        val KEY_TYPE = "type"
        val KEY_ERROR_MESSAGE = "message"
    }
}
