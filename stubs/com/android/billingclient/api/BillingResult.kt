// Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store's billing
// service can't be reached here. Only what Billing.kt uses. Not the real library.
package com.android.billingclient.api

/**
 * Only a response code; the library's result also carries a debug message.
 */
class BillingResult internal constructor(val responseCode: Int)
