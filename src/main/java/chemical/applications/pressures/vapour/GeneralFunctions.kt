/*
 * Shared UI and storage helpers for the app's screens: a themed custom toast, dp-to-pixel
 * conversion, banner and interstitial ad setup that is skipped for premium users, a check against
 * a fixed set of unit names, short scale and rotation animations on views, a simple two-button
 * dialog, and JSON persistence of Condition lists in SharedPreferences. The class keeps no state,
 * so each method works only from its arguments. saveConditionArray and loadConditionArray pair up
 * through the same preference key.
 */
package chemical.applications.pressures.vapour

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.animation.BounceInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.roundToInt

class GeneralFunctions {

    fun setCustomToast( text: String, context: Context, duration: Int, position: Int, imageResId: Int )
    {
        val toast = Toast(context)
        // getDimension already returns pixels, so applying COMPLEX_UNIT_PX leaves the value
        // unchanged; toInt then truncates, e.g. 12.7 becomes 12.
        val marg = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.toast_margin), context.resources.displayMetrics).toInt()
        val sep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.separation_B), context.resources.displayMetrics).toInt()

        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.HORIZONTAL
        ll.gravity = Gravity.CENTER

        ll.setPadding(marg, marg, marg, marg)

        // The active theme id wraps the context so that theme attributes used by the vector
        // background resolve against the current app colour.
        val colour = Theme.getActiveTheme(context)
        val themedContext: Context = ContextThemeWrapper(context, colour)
        ll.setBackground(VectorDrawableCompat.create(context.resources, R.drawable.custom_toast, themedContext.theme))

        val imageView = ImageView(context)
        var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Only a right margin is set, so the separation_B gap sits between the icon and the text.
        params.setMargins(0, 0, sep, 0)
        imageView.layoutParams = params
        imageView.setImageResource( imageResId )

        var toastText = TextView(context)
        val params1 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        toastText.text = text
        toastText.layoutParams = params1
        toastText.setTextColor(Color.WHITE)
        toastText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.text_toast_size))

        ll.addView(imageView)
        ll.addView(toastText)

        toast.duration = duration
        // position is OR-ed with CENTER, so its gravity bits are added to the centring rather than
        // replacing it.
        toast.setGravity(Gravity.CENTER or position, 0, 0)
        toast.view = ll
        toast.show()
    }

    fun DpToPX(dp : Int, context: Context ): Int
    {
        // Multiplies by the screen density and rounds to the nearest integer, with halves going
        // up: 10 dp at density 1.75 gives 17.5, which becomes 18 px.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Premium users get the banner removed from the layout entirely; everyone else gets the SDK
     * initialized and a fresh request loaded on every call.
     */
    fun set_Ad( adView: AdView, context: Context, isPremium: Boolean )
    {
        if( isPremium == true )
        {
            adView.setVisibility(View.GONE)
        }
        else
        {
            adView.visibility = View.VISIBLE
            // Initialization is requested on each call with an empty completion listener, and the
            // load below does not wait for it.
            MobileAds.initialize( context) {}
            var adRequest = AdRequest.Builder().build()
            adView.loadAd( adRequest )
        }
    }

    /**
     * Loads an interstitial and shows it over activity as soon as it arrives; for premium users
     * nothing happens. No reference is kept beyond the callback, so each call loads and shows a
     * new ad.
     */
    fun set_IAd( activity: Activity, context: Context, isPremium: Boolean )
    {
        if( isPremium == true )
        {
        }
        else
        {
            var mInterAd: InterstitialAd? = null
            MobileAds.initialize(context) {}
            var adRequest = AdRequest.Builder().build()

            InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd)
                {
                    mInterAd = interstitialAd
                    // The ad is shown straight from the load callback, so it appears whenever
                    // loading finishes, possibly well after this method returned.
                    mInterAd!!.show(activity)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // A failed load is dropped; nothing is shown and no retry is made.
                    mInterAd = null
                }
            })
        }
    }

    /**
     * Returns true only when unit exactly equals one of the five listed strings. Matching is
     * case-sensitive, so "kPa" gives true but "kpa" gives false.
     */
    fun defaultUnit( unit: String ): Boolean
    {
        var defU = mutableListOf<String>()
        defU.add("bar")
        defU.add("kPa")
        defU.add("psi")
        defU.add("°F")
        defU.add("K")
        var found = false
        for (units in defU) {
            when( unit ){
                units -> {
                    found = true
                    break
                }
                else -> {}
            }
        }
        return found
    }

    /**
     * Each axis gets its own animator and both start together, so the view jumps to 110% and
     * bounces back to normal size over 400 ms.
     */
    fun bounceButtonB( v: View )
    {
        ObjectAnimator.ofFloat(v, "scaleY", 1.1f, 1f).also {
            it.duration = 400
            it.interpolator = BounceInterpolator()
            it.repeatCount = 0
            it.start()
        }
        ObjectAnimator.ofFloat(v, "scaleX", 1.1f, 1f).also {
            it.duration = 400
            it.interpolator = BounceInterpolator()
            it.repeatCount = 0
            it.start()
        }
    }

    /**
     * One full turn every 10 s, repeated forever; the default accelerate-decelerate interpolator
     * makes each turn ease in and out. The animator is not returned, so callers cannot stop it
     * through this method.
     */
    fun spinView( g: View )
    {
        ObjectAnimator.ofFloat(g, "rotation", 0f, 360f).also {
            it.duration = 10000
            it.repeatCount = ObjectAnimator.INFINITE
            it.start()
        }
    }

    /**
     * Same pattern as bounceButtonB but starting shrunk to 80%, so the view bounces up to full
     * size.
     */
    fun bounceButtonC( v: View )
    {
        ObjectAnimator.ofFloat(v, "scaleY", 0.80f, 1f).also {
            it.duration = 400
            it.interpolator = BounceInterpolator()
            it.repeatCount = 0
            it.start()
        }
        ObjectAnimator.ofFloat(v, "scaleX", 0.80f, 1f).also {
            it.duration = 400
            it.interpolator = BounceInterpolator()
            it.repeatCount = 0
            it.start()
        }
    }

    /**
     * Larger, slower variant: the view starts at 125% and settles to 100% over 500 ms.
     */
    fun bounceButtonD( v: View )
    {
        ObjectAnimator.ofFloat(v, "scaleY", 1.25f, 1f).also {
            it.duration = 500
            it.interpolator = BounceInterpolator()
            it.repeatCount = 0
            it.start()
        }
        ObjectAnimator.ofFloat(v, "scaleX", 1.25f, 1f).also {
            it.duration = 500
            it.interpolator = BounceInterpolator()
            it.repeatCount = 0
            it.start()
        }
    }

    fun spin180( g: View )
    {
        // Rotation is set to 45° at the start and turns half a turn to 225°, whatever the view's
        // previous rotation was.
        ObjectAnimator.ofFloat(g, "rotation", 45f, 225f).also {
            it.duration = 500
            it.repeatCount = 0
            it.start()
        }
    }

    /**
     * Quick press feedback: 90% to 100% in 150 ms with the default interpolator and no bounce.
     */
    fun pressButtonA( v: View )
    {
        ObjectAnimator.ofFloat(v, "scaleY", 0.90f, 1.0f).also {
            it.duration = 150
            it.repeatCount = 0
            it.start()
        }
        ObjectAnimator.ofFloat(v, "scaleX", 0.90f, 1.0f).also {
            it.duration = 150
            it.repeatCount = 0
            it.start()
        }
    }

    /**
     * Builds and shows a cancellable dialog from custom_dialog with the given title and message.
     * Both buttons only dismiss it, and nothing is returned to the caller.
     */
    fun getCustomDialog( context: Context, title: String, message: String )
    {
        var newDialog = Dialog(context)
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        newDialog.setCancelable(true)
        newDialog.setContentView(R.layout.custom_dialog)
        val mWindow: Window? = newDialog.window
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        mWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val titleView = newDialog.findViewById<View>(R.id.titles) as TitleSeparator
        val messageView = newDialog.findViewById<View>(R.id.message) as TextView
        val data = newDialog.findViewById<View>(R.id.data) as EditText
        val notes = newDialog.findViewById<View>(R.id.notes) as EditText
        val accept = newDialog.findViewById<View>(R.id.accept) as Button
        val cancel = newDialog.findViewById<View>(R.id.cancel) as Button

        titleView.set_Title(title)
        messageView.text = message
        accept.setOnClickListener {
            newDialog.dismiss()
        }
        cancel.setOnClickListener {
            newDialog.dismiss()
        }
        newDialog.show()
    }

    fun saveConditionArray( eS: Editor, arrayName: String, array: MutableList<Condition> )
    {
        val gson = Gson()
        // The whole list becomes one JSON string stored under arrayName, overwriting any earlier
        // value for that key.
        val json: String = gson.toJson(array)
        eS.putString( arrayName, json)
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        eS.commit()
    }

    fun loadConditionArray( spS: SharedPreferences, arrayName: String ): List<Condition>
    {
        // A missing key yields null, which is answered with an empty list instead of a parse.
        val json: String? = spS.getString(arrayName, null)
        if( json != null )
        {
            val gson = Gson()
            // The TypeToken keeps the List<Condition> element type, so Gson builds Condition
            // objects rather than generic maps.
            val type = object : TypeToken<List<Condition>>() {}.type
            return gson.fromJson(json, type)
        }
        else
        {
            return emptyList()
        }
    }
}
