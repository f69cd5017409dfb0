// Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store's billing
// service can't be reached here. Only what Billing.kt uses. Not the real library.
package com.android.billingclient.api

/** A completed subscription purchase; acknowledged once the store has recorded its token. */
class Purchase internal constructor(val products: List<String>, val purchaseToken: String) {
    /**
     * Always PURCHASED; the library can also report PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED

    val isAcknowledged: Boolean
        get() = purchaseToken in BillingClient.acknowledged

    object PurchaseState {
        const val PURCHASED = 1
    }
}
