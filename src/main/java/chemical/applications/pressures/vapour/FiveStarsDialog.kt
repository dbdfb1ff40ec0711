/*
 * Decides when to show a rate-this-app dialog and builds it. The Boolean rateUs overload counts
 * launches and stores the first launch time in the "apprater" preferences, then opens the dialog
 * through the editor overload once enough launches have passed. The dialog's buttons either stop
 * future prompts, reset the counters, or stop prompts and open the store page, and the rating bar
 * saves each change. prefs and prefEditor are set only by the Boolean overload and read by the
 * other, so it must run first.
 */
package chemical.applications.pressures.vapour

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RatingBar.OnRatingBarChangeListener

object FiveStarsDialog {

    private const val APP_NAME = "chemical.applications.pressures.vapour"
    var prefs: SharedPreferences? = null
    var prefEditor: SharedPreferences.Editor? = null

    /**
     * With zero days, the added offset is 0 * 24 * 60 * 60 * 1000 = 0, so the time check passes as
     * soon as the launch count reaches its limit.
     */
    private const val DAYS_UNTIL_PROMPT = 0 //Min number of days
    private const val LAUNCHES_UNTIL_PROMPT = 5 //Min number of launches
    var DI: Dialog? = null
    var B1: Button? = null
    var B2: Button? = null
    var B3: Button? = null
    var IV1: ImageView? = null
    var IV2: ImageView? = null
    var RB1: RatingBar? = null
    val GF = GeneralFunctions()
    private const val DEFAULT_COLOR = "blue"

    /**
     * When force is true, the dialog is shown without touching the counters. The return value
     * tells whether the dialog was shown.
     */
    fun rateUs(mContext: Context, force: Boolean): Boolean {
        prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        prefEditor = prefs!!.edit()

        if (force) {
            rateUs(mContext, prefEditor)
            return true
        } else if (prefs!!.getBoolean("dontshowagain", false)) {
            return false
        }

        // Increment launch counter
        val prefCount = prefs!!.getLong("launch_count", 0) + 1
        prefEditor!!.putLong("launch_count", prefCount)

        // Get date of first launch
        var date_firstLaunch = prefs!!.getLong("date_firstlaunch", 0)
        // A stored 0 means no first launch has been recorded yet, either never or since B2 reset
        // it.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            prefEditor!!.putLong("date_firstlaunch", date_firstLaunch)
        }

        // Wait at least n days before opening
        if (prefCount >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                (DAYS_UNTIL_PROMPT.toLong() * 24 * 60 * 60 * 1000)) {
                // On this path the new count and first-launch time stay pending in the shared
                // editor until a button or a rating change saves it.
                rateUs(mContext, prefEditor)
                return true
            }
        }
        // Reached only when no dialog was shown, so the count is written at once.
        prefEditor!!.commit()

        return false
    }

    /**
     * editor is only tested for null. All writes go through the shared prefEditor.
     */
    fun rateUs(mContext: Context, editor: SharedPreferences.Editor?) {

        DI = Dialog(mContext)
        DI!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        DI!!.setCancelable(true)
        if(DI!!.window != null) {
            val color = ColorDrawable(Color.TRANSPARENT)
            DI!!.window!!.setBackgroundDrawable(color)
        }

        DI!!.setContentView(R.layout.rate)
        B1 = DI!!.findViewById<View>(R.id.B1) as Button
        B2 = DI!!.findViewById<View>(R.id.B2) as Button
        B3 = DI!!.findViewById<View>(R.id.B3) as Button
        RB1 = DI!!.findViewById<View>(R.id.RB1) as RatingBar
        IV1 = DI!!.findViewById<View>(R.id.IV1) as ImageView
        IV2 = DI!!.findViewById<View>(R.id.IV2) as ImageView

        // Restores the last rating the user set, or 0 when none is stored.
        RB1!!.rating = prefs!!.getFloat("internal_rate", 0F)

        B1!!.setOnClickListener {
            if (editor != null) {
                prefEditor!!.putBoolean("dontshowagain", true)
                prefEditor!!.commit()
            }
            DI!!.dismiss()
        }

        // Zeroing both counters restarts the count, so the prompt returns after another
        // LAUNCHES_UNTIL_PROMPT launches.
        B2!!.setOnClickListener {
            prefEditor!!.putLong("launch_count", 0)
            prefEditor!!.putLong("date_firstlaunch", 0)
            prefEditor!!.putBoolean("dontshowagain", false)
            prefEditor!!.apply()
            DI!!.dismiss()
        }

        B3!!.setOnClickListener {
            if (editor != null) {
                prefEditor!!.putBoolean("dontshowagain", true)
                prefEditor!!.commit()
            }
            // The market scheme opens this package's page in the installed store app; without one
            // the dialog just closes.
            try {
            mContext.startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$APP_NAME")))
            } catch (e: ActivityNotFoundException) {
            }
            DI!!.dismiss()
        }

        // Each rating change is saved at once, so it is kept even if the dialog is cancelled.
        RB1!!.onRatingBarChangeListener = OnRatingBarChangeListener { _, _, _ ->
            prefEditor!!.putFloat("internal_rate", RB1!!.rating)
            prefEditor!!.apply()
        }

        setIV1(mContext)
        setIV2(mContext)

        DI!!.show()

    }

    /**
     * Reads the theme colour from the "options" preferences, falling back to DEFAULT_COLOR, then
     * spins the logo.
     */
    private fun setIV1(mContext: Context) {
        val sharedPref = mContext.getSharedPreferences("options", Context.MODE_PRIVATE)
        val color = sharedPref.getString("theme_color", DEFAULT_COLOR).toString()
        IV1!!.setImageDrawable(Theme.getLogo(mContext, color))
        GF.spinView(IV1!!)
    }

    /**
     * Uses the same theme colour lookup as setIV1 but shows a still app logo.
     */
    private fun setIV2(mContext: Context) {
        val sharedPref = mContext.getSharedPreferences("options", Context.MODE_PRIVATE)
        val color = sharedPref.getString("theme_color", DEFAULT_COLOR).toString()
        IV2!!.setImageDrawable(Theme.getAppLogo(mContext, 1, color))
    }

}
