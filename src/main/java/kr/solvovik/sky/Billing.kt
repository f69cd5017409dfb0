/*
 * Sells monthly subscriptions through Google Play Billing and reports each purchase to the server
 * through Api.subscribe. The client, the product details map and the pending callback are shared
 * state: start connects and fills details through query, buy reads details and stores the caller's
 * callback, and the purchase listener resolves that callback through finish or done. When the
 * client is not ready, buy calls start first and runs again once it returns. restore resends
 * existing purchases after each successful connection.
 */
package kr.solvovik.sky

import android.app.Activity
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Google Play 자동갱신 구독. 결제 후 구매 토큰을 서버(Api.subscribe)에 보내 구독을 반영한다.
object Billing {
    const val PRO = "pro_month"
    const val BIZ = "biz_month"

    private var client: BillingClient? = null
    /**
     * Callback of the buy in progress; a later buy replaces it, and done clears it.
     */
    private var pending: ((Boolean, String) -> Unit)? = null
    private val details = mutableMapOf<String, ProductDetails>()

    /**
     * Any plan other than "biz" maps to the pro product, so "free" becomes pro_month.
     */
    fun productOf(plan: String) = if (plan == "biz") BIZ else PRO
    private fun planOf(product: String) = if (product == BIZ) "biz" else "pro"

    // 기기/구글 상태에 따른 사유
    private fun msg(r: BillingResult) = when (r.responseCode) {
        4 -> "상품을 찾을 수 없습니다. 플레이 콘솔에 구독 상품이 등록됐는지 확인해 주세요"
        7 -> "이미 구독 중입니다"
        3 -> "이 기기에서는 구글 결제를 쓸 수 없습니다"
        -1, 2 -> "구글 플레이에 연결하지 못했습니다"
        else -> "결제하지 못했습니다 (${r.responseCode})"
    }

    /**
     * A result of OK with a null purchase list falls to the else branch, so the caller gets the
     * generic message with code 0.
     */
    private val updated = PurchasesUpdatedListener { r, purchases ->
        if (r.responseCode == BillingResponseCode.OK && purchases != null) {
            for (p in purchases) finish(p)
        } else if (r.responseCode == BillingResponseCode.USER_CANCELED) {
            done(false, "결제를 취소했습니다")
        } else {
            done(false, msg(r))
        }
    }

    private fun done(ok: Boolean, m: String) {
        // The callback is read and cleared before it runs, so a second result for the same buy
        // cannot call it again.
        val f = pending; pending = null; f?.invoke(ok, m)
    }

    fun start(a: Activity, then: (() -> Unit)? = null) {
        // A ready client skips reconnecting and runs then at once.
        if (client?.isReady == true) { then?.invoke(); return }
        val c = BillingClient.newBuilder(a)
            .setListener(updated)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        client = c
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode == BillingResponseCode.OK) {
                    // then runs only after product details arrive, so a buy that retries through
                    // start can find them; restore runs alongside it.
                    query { then?.invoke() }
                    restore()
                } else then?.invoke()
            }
            // Clearing client makes the next start build a fresh connection.
            override fun onBillingServiceDisconnected() { client = null }
        })
    }

    private fun query(then: (() -> Unit)? = null) {
        val c = client ?: return
        val ps = listOf(PRO, BIZ).map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
        }
        c.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(ps).build()
        ) { _, list ->
            list.forEach { details[it.productId] = it }   // 2번째 콜백 파라미터가 상품 목록
            then?.invoke()
        }
    }

    fun priceOf(plan: String): String? {
        val d = details[productOf(plan)] ?: return null
        // Uses the first offer's first pricing phase; returns null until query has filled details.
        return d.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
    }

    fun buy(a: Activity, plan: String, then: (Boolean, String) -> Unit) {
        // Connects first and re-enters buy from start's callback.
        if (client?.isReady != true) { start(a) { buy(a, plan, then) }; return }
        val d = details[productOf(plan)]
            ?: return then(false, "상품 정보를 못 받았습니다. 잠시 뒤 다시 눌러주세요")
        val offer = d.subscriptionOfferDetails?.firstOrNull()
            ?: return then(false, "구독 조건이 등록되지 않았습니다")
        // Stored before the flow launches so the listener can resolve it; a launch error resolves
        // it at once through done.
        pending = then
        val r = client!!.launchBillingFlow(
            a, BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(d).setOfferToken(offer.offerToken).build())
            ).build()
        )
        if (r.responseCode != BillingResponseCode.OK) done(false, msg(r))
    }

    // 구매 토큰을 서버에 보내고, 성공하면 구매를 확인 처리한다.
    private fun finish(p: Purchase) {
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) {
            // A purchase that is not yet PURCHASED is reported as still in progress; restore picks
            // it up after a later connection once its state is PURCHASED.
            return done(false, "결제가 아직 처리 중입니다")
        }
        // A purchase with no product id is treated as pro.
        val plan = planOf(p.products.firstOrNull() ?: PRO)
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception from Api.subscribe counts as failure, and acknowledgment happens only
            // after the server accepts the token.
            val ok = runCatching { Api.subscribe(plan, p.purchaseToken) }.isSuccess
            if (ok && !p.isAcknowledged) ack(p)
            // The caller's callback runs on the main thread.
            withContext(Dispatchers.Main) {
                if (ok) done(true, "구독이 적용됐습니다")
                else done(false, "결제는 됐지만 확인에 실패했습니다. 잠시 뒤 앱을 다시 열어주세요")
            }
        }
    }

    // 확인 처리 실패를 삼키지 않고 로그로 남긴다.
    private fun ack(p: Purchase) {
        // Without a client the acknowledgment is skipped without a log.
        val c = client ?: return
        c.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
        ) { r ->
            if (r.responseCode != BillingResponseCode.OK) {
                Log.w("Billing", "확인 처리 실패 ${r.responseCode}")
            }
        }
    }

    // 기존 구독을 다시 조회해 서버에 반영
    fun restore() {
        val c = client ?: return
        c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { r, purchases ->
            if (r.responseCode != BillingResponseCode.OK) return@queryPurchasesAsync
            // Server errors are swallowed here, and acknowledgment does not depend on whether
            // Api.subscribe succeeded.
            purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .forEach { p ->
                    val plan = planOf(p.products.firstOrNull() ?: PRO)
                    CoroutineScope(Dispatchers.IO).launch {
                        runCatching { Api.subscribe(plan, p.purchaseToken) }
                        if (!p.isAcknowledged) ack(p)
                    }
                }
        }
    }

    /**
     * Clearing details makes the next start query products again.
     */
    fun stop() { runCatching { client?.endConnection() }; client = null; details.clear() }
}
