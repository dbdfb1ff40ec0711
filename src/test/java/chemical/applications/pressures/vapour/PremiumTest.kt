/*
 * Covers premium purchases, the signature check, store and email intents, the rate prompt's launch
 * counting, copying a result and banner visibility, all under Robolectric. launch builds a full
 * activity and preferences persist between launches within a test, which the launch-count tests
 * rely on. Purchases are a fixed JSON text signed with a locally generated key pair that is not
 * the app's key. shown finds the fragment the nav host currently displays so its views can be
 * checked.
 */
package chemical.applications.pressures.vapour

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun isPro() = prefs("settings").getBoolean("is_pro", false)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun shown(a: MainActivity): Fragment =
        a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    private fun open(a: MainActivity, id: Int): Fragment {
        a.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
        return shown(a)
    }

    private fun Fragment.view(id: Int): View = requireView().findViewById(id)

    /**
     * Reads the second child of the latest toast's layout, where its message text is expected.
     */
    private fun toastText(): String =
        ((ShadowToast.getLatestToast().view as ViewGroup).getChildAt(1) as TextView).text.toString()

    /**
     * Rate dialogs are told apart from other dialogs by having an RB1 view.
     */
    private fun rateDialogs() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.RB1) != null }

    /**
     * Signs with SHA1withRSA, the algorithm Security verifies, encoded without line breaks; the
     * test's own key is the default.
     */
    private fun sign(data: String, key: KeyPair = ownKey): String =
        Signature.getInstance("SHA1withRSA").run {
            initSign(key.private); update(data.toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP)
        }

    private val json = """{"orderId":"GPA.1","packageName":"chemical.applications.pressures.vapour","productId":"vp_premium",""" +
        """"purchaseTime":1,"purchaseState":0,"purchaseToken":"t","acknowledged":false}"""

    @Test
    fun premiumBuyWithoutStoreShowsBillingUnavailable() {
        // Without a store the purchase fails with a billing-unavailable toast and premium state is
        // unchanged.
        val p = open(launch(), R.id.nav_premium)
        val b1 = p.view(R.id.B1)
        assertEquals(View.VISIBLE, b1.visibility)
        b1.performClick()
        idle()
        assertTrue(toastText(), toastText().contains("Billing service unavailable"))
        assertFalse(isPro())
        assertEquals(View.VISIBLE, b1.visibility)
        assertEquals(View.GONE, p.view(R.id.already_premium).visibility)
    }

    @Test
    fun purchaseNotSignedByAppKeyIsRefusedAndRevokesPremium() {
        prefs("settings").edit().putBoolean("is_pro", true).commit()
        val p = open(launch(), R.id.nav_premium) as Premium
        assertEquals(View.GONE, p.view(R.id.B1).visibility)
        // A purchase signed by the test key, not the app's, is refused: premium is cleared and the
        // buy button and banner return.
        p.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            listOf(Purchase(json, sign(json))))
        idle()
        assertEquals("Error : Invalid Purchase", toastText())
        assertFalse(isPro())
        assertEquals(View.VISIBLE, p.view(R.id.B1).visibility)
        assertEquals(View.VISIBLE, p.view(R.id.adView).visibility)
    }

    @Test
    fun pendingPurchaseKeepsPremiumOff() {
        val p = open(launch(), R.id.nav_premium) as Premium
        // Only purchaseState is edited, and re-signed so the signature still matches; the result
        // is expected to be the pending toast with premium off.
        val pending = json.replace("\"purchaseState\":0", "\"purchaseState\":4")
        p.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            listOf(Purchase(pending, sign(pending))))
        idle()
        assertTrue(toastText().startsWith("Purchase is Pending"))
        assertFalse(isPro())
        assertEquals(View.VISIBLE, p.view(R.id.B1).visibility)
    }

    @Test
    fun securityVerifiesOnlyMatchingKeyAndData() {
        val pub = Base64.encodeToString(ownKey.public.encoded, Base64.NO_WRAP)
        val sig = sign(json)
        // Round trip with the own key passes; altered data, another key's signature and non-base64
        // signature text fail; key text that is not a key throws IOException.
        assertTrue(Security.verifyPurchase(pub, json, sig))
        assertFalse(Security.verifyPurchase(pub, json.replace("\"t\"", "\"u\""), sig))
        assertFalse(Security.verifyPurchase(pub, json, sign(json, otherKey)))
        assertFalse(Security.verifyPurchase(pub, json, "%%not base64%%"))
        assertThrows(IOException::class.java) { Security.verifyPurchase("not a key", json, sig) }
    }

    @Test
    fun aboutContactStartsEmailChooser() {
        val a = launch()
        // The contact item opens a chooser wrapping a send intent with the app's subject and one
        // recipient.
        open(a, R.id.nav_about).view(R.id.A01).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(a.getString(R.string.contact_subject), send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("contact@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun appsDownloadAndRateOpenStorePage() {
        val a = launch()
        val apps = open(a, R.id.nav_apps)
        // Download and rate both start a view intent for the same store page.
        for (id in listOf(R.id.app_download, R.id.app_rate)) {
            apps.view(id).performClick()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals("market://details?id=chemical.applications.units.conversor", i.dataString)
        }
    }

    @Test
    fun fifthLaunchAsksForRatingAndNeverStopsIt() {
        // Four launches show no rate dialog and the fifth shows one; its B1 sets dontshowagain, so
        // five more launches add none.
        repeat(4) { launch(); assertTrue(rateDialogs().isEmpty()) }
        launch()
        val d = rateDialogs().single()
        assertTrue(d.isShowing)
        d.findViewById<View>(R.id.B1).performClick()
        idle()
        assertFalse(d.isShowing)
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false))
        repeat(5) { launch() }
        assertEquals(1, rateDialogs().size)
    }

    @Test
    fun rateLaterAsksAgainAfterFiveLaunchesAndRateNowOpensStore() {
        // B2 postpones: four more launches add nothing and the tenth shows a second dialog, whose
        // B3 opens the app's store page and stops further prompts.
        repeat(5) { launch() }
        rateDialogs().single().findViewById<View>(R.id.B2).performClick()
        idle()
        repeat(4) { launch(); assertEquals(1, rateDialogs().size) }
        val a = launch()
        val d = rateDialogs()[1]
        assertTrue(d.isShowing)
        d.findViewById<View>(R.id.B3).performClick()
        idle()
        assertEquals("market://details?id=chemical.applications.pressures.vapour",
            shadowOf(a).nextStartedActivity.dataString)
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false))
        assertFalse(d.isShowing)
    }

    @Test
    fun storeButtonsWithoutStoreAppDoNothingOrCloseTheirPrompt() {
        // Makes starting an unresolvable activity throw, so the store buttons must cope with no
        // store app.
        shadowOf(app).checkActivities(true)
        val apps = open(launch(), R.id.nav_apps)
        apps.view(R.id.app_download).performClick()
        apps.view(R.id.app_rate).performClick()
        // Together with the launch above this is the fifth, so the rate dialog appears; B3 still
        // closes it.
        repeat(4) { launch() }
        val rate = rateDialogs().single()
        rate.findViewById<View>(R.id.B3).performClick()
        idle()
        assertFalse(rate.isShowing)
        // The next launch shows the units conversor prompt instead; its B3 closes it and stores
        // that prompt's dontshowagain flag.
        launch()
        val conversor = ShadowDialog.getLatestDialog()
        assertTrue(conversor !== rate && conversor.isShowing)
        conversor.findViewById<View>(R.id.B3).performClick()
        idle()
        assertFalse(conversor.isShowing)
        assertTrue(prefs("units_conversor").getBoolean("dontshowagain", false))
    }

    @Test
    fun longPressOnResultCopiesShownValue() {
        val home = shown(launch())
        val va1 = home.view(R.id.VA1) as ValueAndUnit
        // Setting VA1's text directly is enough to produce a real result in VA2.
        va1.IN!!.setText("373.15")
        idle()
        val out = (home.view(R.id.VA2) as ValueAndUnit).OUT!!
        val value = out.text.toString()
        assertTrue(value, value.isNotBlank() && value != "\u223D")
        out.performLongClick()
        idle()
        // The first row of the long-press menu copies the shown text; the clipboard and toast must
        // hold exactly that value.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.list).getChildAt(0).performClick()
        idle()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(value, clip.getItemAt(0).text.toString())
        assertTrue(toastText().startsWith(app.getString(R.string.copied_value)) && toastText().endsWith(value))
    }

    @Test
    fun bannerShownForFreeUserAndHiddenForPremium() {
        val screens = listOf(R.id.nav_units, R.id.nav_settings, R.id.nav_premium, R.id.nav_apps, R.id.nav_about)
        // Each pass relaunches with a different flag: banner visible for free users and gone for
        // premium on Home and every other screen.
        for (pro in listOf(false, true)) {
            prefs("settings").edit().putBoolean("is_pro", pro).commit()
            val a = launch()
            val expected = if (pro) View.GONE else View.VISIBLE
            assertEquals("home pro=$pro", expected, shown(a).view(R.id.adView).visibility)
            for (id in screens) assertEquals("$id pro=$pro", expected, open(a, id).view(R.id.adView).visibility)
        }
    }

    companion object {
        /**
         * 2048-bit RSA pairs are made lazily once per class and shared by all tests.
         */
        private fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        private val ownKey by lazy { rsa() }
        private val otherKey by lazy { rsa() }
    }
}
