/*
 * Shows a premium screen that lets the user buy the in-app product "vp_premium" through the
 * billing library and stores ownership as the "is_pro" flag in the "settings" preferences.
 * onResume reloads that flag, rebuilds the billing client and re-reads owned purchases. setPremium
 * then shows or hides the buy button, the already-premium text and the ad view according to
 * isPremium. A tap on B1 connects if needed and launches the purchase flow, and results reach
 * onPurchasesUpdated, which hands them to handlePurchases for signature checks and
 * acknowledgement. The stored flag is changed only through savePurchaseValueToPref, and each such
 * call is followed by setPremium so the flag and the controls change together.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdView
import java.io.IOException
import java.util.ArrayList

class Premium : Fragment(), PurchasesUpdatedListener {

    private lateinit var settingsPrefs: SharedPreferences
    var root: View? = null
    var B1: Button? = null
    var AP: TextView? = null
    private lateinit var prefEditor: SharedPreferences.Editor
    val GF = GeneralFunctions()
    private lateinit var billingClient : BillingClient
    var IV1 : ImageView? = null
    lateinit var adView : AdView
    /**
     * Copy of the stored "is_pro" flag, set by loadPreferences and savePurchaseValueToPref and
     * read by setPremium and the ad setup; it is declared nullable but is only ever assigned
     * non-null values here.
     */
    var isPremium: Boolean? = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        root = inflater.inflate(R.layout.premium, container, false)
        // Must run right after inflation because it looks the views up in root, and the B1
        // listener below needs B1 to be non-null.
        loadControls()
        B1!!.setOnClickListener {
            purchase()
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Order matters: loadPreferences creates prefEditor and isPremium before checkLicense's
        // callbacks can save, and setPremium at once shows the cached flag until the asynchronous
        // check updates it.
        loadPreferences()
        checkLicense()
        setIV1()
        setPremium()

        // The ad setup uses the cached flag; a later billing result changes only the adView
        // visibility, through setPremium.
        GF.set_Ad(adView, requireContext(), isPremium!!)
    }

    private fun checkLicense() {
        // A new client is built on every resume, and the field always holds the latest one, which
        // purchase() and onDestroy use.
        billingClient = BillingClient.newBuilder(requireContext()).setListener(this).enablePendingPurchases().build()

        billingClient.startConnection(object: BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                if (billingResult.responseCode == BillingResponseCode.OK ){

                    val skuList = listOf("vp_premium")

                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

                    // The SKU details only gate the next step; their contents are not used, only a
                    // successful call with a non-null list.
                    billingClient.querySkuDetailsAsync(params.build()) { billingResult: BillingResult, skuDetailsList:List<SkuDetails>? ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            if (skuDetailsList != null) {
                                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) {
                                        billingResult, list ->

                                    if (billingResult.responseCode == BillingResponseCode.OK) {
                                        // Any entry that is "vp_premium", purchased and correctly
                                        // signed sets premium to true; if none matches, the stored
                                        // flag is left as it was.
                                        for (purchase in list) {
                                            if (purchase.skus.contains("vp_premium")
                                                && purchase.purchaseState == PurchaseState.PURCHASED
                                                && verifyValidSignature(purchase.originalJson, purchase.signature))  {
                                                savePurchaseValueToPref(true)
                                                setPremium()
                                            }
                                        }
                                    }
                                    else {
                                        // Only a failed purchases query clears the flag here.
                                        savePurchaseValueToPref(false)
                                        setPremium()
                                    }
                                }
                            }
                        }
                    }
                }
           }
           // No reconnect is attempted here; purchase() builds a new client when this one is not
           // ready.
           override fun onBillingServiceDisconnected() {
                // Do nothing
           }
        })
    }

    private fun loadControls() {
        AP = root!!.findViewById(R.id.already_premium)
        adView = root!!.findViewById(R.id.adView)
        B1 = root!!.findViewById(R.id.B1)
        IV1 = root!!.findViewById(R.id.IV1)
    }

    private fun loadPreferences() {
        // Also creates the editor used by savePurchaseValueToPref, so this must run before any
        // billing callback saves a value.
        settingsPrefs = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefEditor = settingsPrefs.edit()
        isPremium = settingsPrefs.getBoolean("is_pro", false)
    }

    private fun setIV1() {
        val prefs = requireContext().getSharedPreferences("options", Context.MODE_PRIVATE)
        val themeColor = prefs.getString("theme_color", "green").toString()
        IV1!!.setImageDrawable(Theme.getLogo(requireContext(), themeColor))
        GF.spinView(IV1!!)
    }

    /**
     * Any value other than true, including null, shows the buy button and the ads.
     */
    fun setPremium() {
        if (isPremium == true) {
            B1!!.visibility = View.GONE
            AP!!.visibility = View.VISIBLE
            adView.visibility = View.GONE
        }
        else {
            B1!!.visibility = View.VISIBLE
            AP!!.visibility = View.GONE
            adView.visibility = View.VISIBLE
        }
    }

    private fun savePurchaseValueToPref(value:Boolean) {
        isPremium = value
        try {
            prefEditor.putBoolean("is_pro", value)
            // commit writes synchronously and its result is ignored; because exceptions are
            // swallowed, isPremium keeps the new value even if the write fails.
            prefEditor.commit()
        }
        catch (_:Exception){}
    }

    private fun purchase() {

        // Relies on checkLicense having assigned billingClient during onResume, since reading an
        // unset lateinit property throws.
        if (billingClient.isReady) initiatePurchase()

        else {
            // Builds a fresh client and starts the purchase only after its setup reports OK.
            billingClient = BillingClient.newBuilder(requireContext()).enablePendingPurchases().setListener(this).build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) initiatePurchase()

                    else {
                        try {
                            // The try guards requireContext, which throws if the fragment is no
                            // longer attached when the callback arrives.
                            GF.setCustomToast("Error " + billingResult.debugMessage, requireContext(), 1,0,R.drawable.baseline_warning_24)
                        }
                        catch (_: Exception) {}
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // Do nothing
                }
            })
        }
    }

    private fun initiatePurchase() {
        val skuList = ArrayList<String>()
        skuList.add("vp_premium")

        val params = SkuDetailsParams.newBuilder()

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult: BillingResult, skuDetailsList:List<SkuDetails>? ->

            if (billingResult.responseCode == BillingResponseCode.OK) {
                if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                    // Only the first entry is used; since a single SKU was requested, this is the
                    // "vp_premium" entry.
                    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
                    billingClient.launchBillingFlow(requireActivity(), flowParams)
                }
                else GF.setCustomToast("Purchase Item not Found",requireContext(), 1,0,R.drawable.baseline_warning_24)
            }
            else GF.setCustomToast(" Error " + billingResult.debugMessage,requireContext(), 1,0,R.drawable.baseline_warning_24)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {

        // Other response codes, such as a user cancel, are ignored and leave the flag unchanged.
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> if (purchases != null) handlePurchases(purchases)
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // When the item is already owned, the owned purchases are read again so that
                // handlePurchases can restore the premium flag.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { queryBillingResult, list ->
                    if (queryBillingResult.responseCode == BillingResponseCode.OK) handlePurchases(list)
                }
            }
        }
    }

    private fun handlePurchases(purchases: List<Purchase>) {

        for (purchase in purchases) {

            // Each purchase is matched on its first SKU only.
            if (("vp_premium" == purchase.skus[0]) && purchase.purchaseState == PurchaseState.PURCHASED) {

                val signedData = purchase.originalJson
                val signature = purchase.signature

                // A bad signature clears the flag, and return ends the loop, so later purchases in
                // the list are not examined.
                if (!verifyValidSignature(signedData, signature)) {

                    savePurchaseValueToPref(false)
                    setPremium()
                    GF.setCustomToast("Error : Invalid Purchase",requireContext(), 1,0,R.drawable.baseline_warning_24)
                    return
                }
                // An unacknowledged purchase is granted only when acknowledgement succeeds, in
                // ackPurchase.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase)
                    continue
                }
                else {
                    // For an already acknowledged purchase, true is saved only when the stored
                    // flag is still false, which avoids a repeated write and UI refresh.
                    if (!settingsPrefs.getBoolean("is_pro", false)) {
                        savePurchaseValueToPref(true)
                        setPremium()
                        continue
                    }
                }
            }
            else if (("vp_premium" == purchase.skus[0]) && purchase.purchaseState == PurchaseState.PENDING) {
                // A pending purchase counts as not premium until it completes.
                savePurchaseValueToPref(false)
                setPremium()
                GF.setCustomToast("Purchase is Pending. Please complete Transaction",requireContext(), 1,0,R.drawable.baseline_warning_24)
                continue
            }
            else if (("vp_premium" == purchase.skus[0]) && purchase.purchaseState == PurchaseState.UNSPECIFIED_STATE) {
                savePurchaseValueToPref(false)
                setPremium()
                GF.setCustomToast("Purchase Status Unknown",requireContext(), 1,0,R.drawable.baseline_warning_24)
            }
        }
    }

    /**
     * Called by the billing library after acknowledgePurchase; a failure leaves the flag
     * unchanged, and checkLicense still grants premium later for a purchased, signed entry whether
     * or not it was acknowledged.
     */
    var ackPurchase = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode == BillingResponseCode.OK) {
            savePurchaseValueToPref(true)
            setPremium()
            GF.setCustomToast("Item Purchased",requireContext(), 1,0,R.drawable.baseline_info_24)
        }
    }

    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Security.verifyPurchase checks signedData against signature using the embedded Base64
        // key; an IOException counts as invalid, and other exceptions propagate to the caller.
        return try {
            val base64Key =  "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxEz+i7YFNnBHmalXSgQur9Qa48wvsd1bTmD+jkL6ZV1PZaQ0aY7W8598WDl+6yIRwtEbNL3xbj1UsGxgcOgUR9VXB1NZWqAfvyEXID3D1VQ0wipiLpugLJF1HS22p/pK1mmPjYxHVuqe0iPhxTdeZA2SMRJnHMM7IipRqlyI+AST7js93/dHWDREdtWqy1d0S/5LoCDdziNqR5Gm6pxA852N+HC338QRYsVjuoWuA5DolhxcSVmj/R+tgm3cf3+qz5fe2Ys2v8te/y7cT3PKZD8MrmPWxzD++Sx6D3ZAS0r8O12+vz+meIDQWhab1z+SR7s6GwELBBksHR+O3v4EEQIDAQAB"

            Security.verifyPurchase(base64Key, signedData, signature)
        } catch (_: IOException) {
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Wrapped because billingClient is lateinit and would throw if onResume never assigned it.
        try { billingClient.endConnection() }
        catch (_:Exception){}
    }
}
