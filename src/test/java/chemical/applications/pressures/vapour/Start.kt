/*
 * Not a test but a runner: it finds the app's launcher entry through the package manager, starts
 * MainActivity with that launcher intent, and prints the entry name, the action bar title and
 * every visible non-blank text under the nav host fragment.
 */
package chemical.applications.pressures.vapour

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its launcher entry does and prints what the first screen shows (not a test). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if no activity answers the launcher intent.
        val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        println("Launcher entry: ${info.name}")
        // targetActivity is set when the entry is an activity-alias; the intent then names the
        // real activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, info.targetActivity ?: info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Title: ${activity.supportActionBar?.title}")
        print(activity.findViewById(R.id.nav_host_fragment))
    }

    private fun print(v: View) {
        // Returning on a view that is not VISIBLE skips its whole subtree.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        // Visits children depth-first in order, so the text prints top to bottom as the views are
        // nested.
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
    }
}
