/*
 * Wraps a Play Billing client tied to an activity. Calling susbcribe stores the product id and
 * opens the billing connection. querySkuDetails then builds an in-app product query for that
 * stored id and runs it on the IO dispatcher. Because sku is lateinit, susbcribe must run before
 * querySkuDetails.
 */
package com.fenteno.androidapp.manager

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BillingManager(activity: Activity) {

    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
    }

    /**
     * Built once per manager from the activity, with pending purchases enabled and purchase
     * updates sent to purchaseUpdateListener.
     */
    private var billingClient: BillingClient = BillingClient.newBuilder(
        activity).setListener(
        purchaseUpdateListener).enablePendingPurchases().build()


    /**
     * Product id used when susbcribe is called with no argument.
     */
    private val SKU_PREMIUM = "premium_24s_2017"
    /**
     * Set only by susbcribe; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var sku: String
    /**
     * sku è l'id del inapp.
     */
    fun susbcribe(sku:String = SKU_PREMIUM) {
        this.sku = sku
        initBillingConnection()
    }

    private fun initBillingConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {

                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }


    suspend fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add(sku)
        // The query lists exactly one id, the stored sku, and asks for the INAPP product type.
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())

        }
    }
}
