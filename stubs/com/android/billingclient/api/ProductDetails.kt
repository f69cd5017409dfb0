// Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store's billing
// service can't be reached here. Only what Billing.kt uses. Not the real library.
package com.android.billingclient.api

/** A subscription with one offer of one pricing phase at formattedPrice. */
class ProductDetails internal constructor(val productId: String, formattedPrice: String) {
    /**
     * Never null here, while the library gives null for one-time products.
     */
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        listOf(SubscriptionOfferDetails("offer-$productId", PricingPhases(listOf(PricingPhase(formattedPrice)))))

    class SubscriptionOfferDetails internal constructor(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(val formattedPrice: String)
}
