// Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store's billing
// service can't be reached here. Only what Billing.kt uses. Not the real library.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.Collections
import java.util.UUID

/**
 * A store that connects at once, knows no products and holds no purchases, so every purchase
 * attempt ends unpaid. Only a test's own call, through the members of the companion, gives it
 * products, another launch answer or a purchase; the app never calls those.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    fun startConnection(l: BillingClientStateListener) {
        isReady = true
        live = this
        // Setup finishes inside this call, before startConnection returns, while the library
        // reports it later, asynchronously.
        l.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
        if (live === this) live = null
    }

    fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) {
        val known = testProducts
        // The listener runs before this call returns and unknown ids are dropped; the library
        // answers asynchronously.
        l.onProductDetailsResponse(BillingResult(BillingResponseCode.OK),
            p.ids.mapNotNull { id -> known[id]?.let { ProductDetails(id, it) } })
    }

    /** No payment sheet opens: the answer is testLaunchResult, and a purchase comes only from deliverPurchase. */
    fun launchBillingFlow(a: Activity, p: BillingFlowParams) = BillingResult(testLaunchResult)

    fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
        acknowledged.add(p.purchaseToken)
        l.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) {
        l.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), synchronized(held) { held.toList() })
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }

        /**
         * The params are ignored, and build does not need this call, while the library's build
         * throws if pending purchases were never enabled.
         */
        fun enablePendingPurchases(p: PendingPurchasesParams) = this

        fun build() = BillingClient(checkNotNull(listener) { "setListener is required" })
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
    }

    object ProductType {
        const val SUBS = "subs"
    }

    companion object {
        private var live: BillingClient? = null
        private val held = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Test only: product id to its shown price. Empty: the store knows no products. */
        @Volatile
        var testProducts: Map<String, String> = emptyMap()

        /** Test only: what launchBillingFlow answers. */
        @Volatile
        var testLaunchResult = BillingResponseCode.OK

        /** Purchase tokens acknowledged through acknowledgePurchase. */
        val acknowledged: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

        /**
         * Test only: the store completes a purchase of product. It is held from now on and handed to
         * the listener of the connected client, if any.
         */
        fun deliverPurchase(product: String): Purchase {
            val p = Purchase(listOf(product), UUID.randomUUID().toString())
            synchronized(held) { held.add(p) }
            live?.listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(p))
            return p
        }

        /** Test only: back to the unpaid store, with nothing held or acknowledged. */
        fun testReset() {
            testProducts = emptyMap()
            testLaunchResult = BillingResponseCode.OK
            synchronized(held) { held.clear() }
            acknowledged.clear()
        }
    }
}
