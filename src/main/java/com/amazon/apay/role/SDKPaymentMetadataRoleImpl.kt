/*
 * Answers payment-metadata requests for the SDK role by handing each one to a newly built
 * PaymentMetaDataManager.
 */
package com.amazon.apay.role

import android.app.Activity
import com.amazon.android.apay.common.internal.roles.SDKPaymentMetadataRole
import com.amazon.android.apay.common.model.AmazonPaymentMetadataRequest
import com.amazon.apay.common.manager.PaymentMetaDataManager

/**
 * Declares no state or members, so all instances behave identically.
 */
class SDKPaymentMetadataRoleImpl() : SDKPaymentMetadataRole {

    /**
     * Only the request's paymentInstrumentType and the activity reach the manager, and its string
     * is returned unchanged; a new manager is created on every call, so nothing is kept between
     * calls.
     */
    override fun fetchPaymentMetadata(
        amazonPaymentMetaDataRequest: AmazonPaymentMetadataRequest,
        activity: Activity
    ): String = PaymentMetaDataManager().buildPaymentMetaData(amazonPaymentMetaDataRequest.paymentInstrumentType, activity)
}
