// Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store's billing
// service can't be reached here. Only what Billing.kt uses. Not the real library.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(r: BillingResult)
    /**
     * This stub never calls it; the library does when the service connection drops.
     */
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(r: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(r: BillingResult, list: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(r: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(r: BillingResult)
}
