/*
 * Wraps one Play Billing client for a single activity and reports its answers through Listener.
 * The connection starts in the constructor. Setup and disconnect callbacks keep responseCode
 * current, and setup is then announced with onBillingConnected. Purchase updates, history lookups,
 * consumption and the purchase flow each make one asynchronous client call, and each passes its
 * answer to a callback or a coroutine.
 */
package billing

import android.app.Activity
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Connects to the store's billing service and hands its answers to [listener]. */
class BillingManager(
    private val activity: Activity,
    @Suppress("UNUSED_PARAMETER") prefs: SharedPreferences,
    private val listener: Listener
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Both methods are called from billing callbacks. onBillingConnected always arrives through
     * the main looper.
     */
    interface Listener {
        fun onBillingConnected()

        /**
         * Receives only successful updates, with a missing purchase list turned into an empty one.
         */
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /**
     * The manager is the client's purchase listener, so onPurchasesUpdated below receives every
     * purchase result.
     */
    private val client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    /** The last connection answer; OK only while connected. */
    var responseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        /**
         * Only the setup and disconnect callbacks change it. Read it in onBillingConnected or
         * later to learn whether setup succeeded.
         */
        private set

    init {
        // Starting the connection here means setup can finish before the constructor returns.
        client.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // This is set before the post, so the listener already sees this answer when it runs.
        responseCode = result.responseCode
        // Without a store the client answers inside startConnection, before the caller holds this manager.
        Handler(Looper.getMainLooper()).post { listener.onBillingConnected() }
    }

    override fun onBillingServiceDisconnected() {
        // This class makes no later attempt to reconnect.
        responseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Any non-OK code drops the update, so the listener never hears of failed or cancelled
        // purchases.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) listener.onPurchasesUpdated(purchases.orEmpty())
    }

    /** The purchase of [sku] in the in-app history, or null when there is none. */
    suspend fun queryPurchaseHistory(sku: String): PurchaseHistoryRecord? = suspendCancellableCoroutine { cont ->
        val params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        // The callback resumes the coroutine once. It returns the first record whose product list
        // contains sku. A null list or no match gives null.
        client.queryPurchaseHistoryAsync(params) { _, records ->
            cont.resume(records?.firstOrNull { sku in it.products })
        }
    }

    fun consumePurchase(token: String, callback: (Boolean) -> Unit) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
        // The callback gets true only for an OK response code. The returned token is not passed
        // on.
        client.consumeAsync(params) { result, _ -> callback(result.responseCode == BillingClient.BillingResponseCode.OK) }
    }

    /**
     * type is a BillingClient.ProductType value, used both for the detail query and for the flow
     * it starts.
     */
    fun launchPurchaseFlow(sku: String, type: String) {
        val product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        // The product details are fetched first, because the flow is built from them rather than
        // from the sku.
        client.queryProductDetailsAsync(params) { _, details ->
            val productDetails = details.firstOrNull() ?: return@queryProductDetailsAsync
            // When the store returns no details for the sku, nothing is launched and no callback
            // fires.
            val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())
            ).build()
            client.launchBillingFlow(activity, flowParams)
        }
    }

    fun disconnect() {
        // After this call the client is closed. responseCode keeps whatever value it last held.
        client.endConnection()
    }
}
