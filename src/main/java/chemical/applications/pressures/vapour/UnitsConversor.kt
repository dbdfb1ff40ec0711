/*
 * Decides when to show a dialog promoting a separate units conversion app, and handles the user's
 * answer. tryUnitsConversor reads a private preferences file, counts launches and records the
 * first launch time, then calls tryUC when forced or once the threshold is reached. The dialog's
 * buttons write through the editor held in the object, so tryUnitsConversor must run before any
 * button is tapped.
 */
package chemical.applications.pressures.vapour

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Window
import android.widget.Button
import android.widget.ImageView

@SuppressLint("StaticFieldLeak", "CommitPrefEdits")
object UnitsConversor {

    var DI: Dialog? = null
    var B1: Button? = null
    var B2: Button? = null
    var B3: Button? = null
    var IV1: ImageView? = null
    var prefs: SharedPreferences? = null
    var prefEditor: Editor? = null

    @SuppressLint("CommitPrefEdits")
    fun tryUnitsConversor(mContext: Context, force: Boolean): Boolean {
        prefs = mContext.getSharedPreferences("units_conversor", Context.MODE_PRIVATE)
        prefEditor = prefs!!.edit()

        if (force) {
            tryUC(mContext, prefEditor)
            return true
        }

        if (prefs!!.getBoolean("dontshowagain", false)) {
            return false
        }

        var launch_count = prefs!!.getLong("launch_count", 0)
        // The count is incremented before the threshold check, so this launch counts toward it.
        prefEditor!!.putLong("launch_count", ++launch_count)

        var date_firstLaunch = prefs!!.getLong("date_firstlaunch", 0)
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            prefEditor!!.putLong("date_firstlaunch", date_firstLaunch)
        }

        // With DAYS_UNTIL_PROMPT at 0 the time test always passes, so only the count decides:
        // calls one to four return false and the fifth shows the dialog.
        if ((launch_count >= LAUNCHES_UNTIL_PROMPT) && (System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)))) {
            // On this path nothing is committed here, so a cancelled dialog leaves the new count
            // unsaved.
            tryUC(mContext, prefEditor)
            return true
        }

        // Commit persists the count and first launch date only when no dialog is shown.
        prefEditor!!.commit()
        return false
    }

    fun tryUC(mContext: Context, editor: Editor?) {
        DI = Dialog(mContext)
        DI!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        DI!!.setCancelable(true)
        if (DI!!.window != null) {
            DI!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        DI!!.setContentView(R.layout.units_conversor)

        B1 = DI!!.findViewById(R.id.B1)
        B2 = DI!!.findViewById(R.id.B2)
        B3 = DI!!.findViewById(R.id.B3)
        IV1 = DI!!.findViewById(R.id.IV1)

        B1!!.setOnClickListener { _ ->
            if (editor != null) {
                // This commit also saves any pending launch count.
                prefEditor!!.putBoolean("dontshowagain", true)
                prefEditor!!.commit()
            }
            DI!!.dismiss()
        }

        // Zeroing both counters restarts the prompt cycle from the first launch.
        B2!!.setOnClickListener { _ ->
            prefEditor!!.putLong("launch_count", 0)
            prefEditor!!.putLong("date_firstlaunch", 0)
            prefEditor!!.putBoolean("dontshowagain", false)
            prefEditor!!.apply()
            DI!!.dismiss()
        }

        B3!!.setOnClickListener { _ ->
            if (editor != null) {
                prefEditor!!.putBoolean("dontshowagain", true)
                prefEditor!!.commit()
            }

            // A missing store handler is ignored so the dialog still closes.
            try {
            mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP_NAME")))
            } catch (e: ActivityNotFoundException) {
            }
            DI!!.dismiss()
        }
        setIV1(mContext)
        DI!!.show()
    }

    private fun setIV1(mContext: Context) {
        GF.spinView(IV1!!)
    }

    private const val LAUNCHES_UNTIL_PROMPT = 5
    /**
     * Zero days means there is no waiting period after the first launch.
     */
    private const val DAYS_UNTIL_PROMPT = 0
    private const val APP_NAME = "chemical.applications.units.conversor"
    private const val DEFAULT_COLOR = "blue"
    val GF = GeneralFunctions()
}
