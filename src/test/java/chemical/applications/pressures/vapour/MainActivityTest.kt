/*
 * Checks the navigation drawer of MainActivity: the app opens on Home, opening the drawer shows
 * both group titles and every destination title, and choosing each menu item makes it the nav
 * controller's destination with a matching action bar title. texts gathers the text of every
 * TextView under a view, walking child groups recursively.
 */
package chemical.applications.pressures.vapour

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun drawerShowsGroupsAndOpensEachDestination() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView = activity.findViewById<NavigationView>(R.id.nav_view)
        val navController = activity.findNavController(R.id.nav_host_fragment)
        // Home must be the start destination before anything is pressed.
        assertEquals(R.id.nav_home, navController.currentDestination!!.id)

        // Robolectric draws no frames, so the drawer is opened without its slide animation.
        drawer.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val shown = texts(navView)
        val destinations = listOf(
            R.id.nav_home to "Home", R.id.nav_units to "Units", R.id.nav_settings to "Settings",
            R.id.nav_premium to "Premium", R.id.nav_apps to "Apps", R.id.nav_about to "About"
        )
        for (title in listOf("Calculator", "More") + destinations.map { it.second }) {
            assertTrue("$title in $shown", title in shown)
        }

        // Reversed so the walk starts away from Home and each step is a real change from the
        // previous destination, ending on Home.
        for ((id, title) in destinations.reversed()) {
            navView.menu.performIdentifierAction(id, 0)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(id, navController.currentDestination!!.id)
            assertEquals(title, activity.supportActionBar!!.title)
        }
    }
}
