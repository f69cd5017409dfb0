// Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store's billing
// service can't be reached here. Only what Billing.kt uses. Not the real library.
package com.android.billingclient.api

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(internal val ids: List<String>) {
    class Product private constructor(internal val id: String) {
        class Builder internal constructor() {
            private var id = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = this
            /**
             * The type is ignored and an unset id still builds, while the library's builder throws
             * when either is missing.
             */
            fun build() = Product(id)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var ids = emptyList<String>()
        fun setProductList(list: List<Product>) = apply { ids = list.map { it.id } }
        fun build() = QueryProductDetailsParams(ids)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** The stand-in opens no payment sheet, so the chosen product and offer are not kept. */
class BillingFlowParams private constructor() {
    class ProductDetailsParams private constructor() {
        class Builder internal constructor() {
            fun setProductDetails(d: ProductDetails) = this
            fun setOfferToken(token: String) = this
            fun build() = ProductDetailsParams()
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        /**
         * This builds even when no token was set, while the library's builder throws then.
         */
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Every held purchase is a subscription, so the product type is not kept. */
class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(type: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
