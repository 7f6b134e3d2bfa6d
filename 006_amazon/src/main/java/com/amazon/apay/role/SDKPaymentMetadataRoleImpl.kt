package com.amazon.apay.role

/**
 * Declares no state or members, so all instances behave identically.
 */
class SDKPaymentMetadataRoleImpl() {

}
