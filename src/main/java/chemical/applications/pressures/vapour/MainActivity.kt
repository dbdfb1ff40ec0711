/*
 * Host activity: it applies the saved theme and shows the layout full screen without a title. It
 * wires the toolbar and navigation drawer to the navigation graph so that the six menu
 * destinations act as top-level screens. It also restyles the two drawer group headings and routes
 * the toolbar up button through the same configuration.
 */
package chemical.applications.pressures.vapour

import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated views pick up the chosen
        // colours.
        Theme.onActivityCreateSetTheme(this)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.nav_home,
                R.id.nav_settings,
                R.id.nav_about,
                R.id.nav_premium,
                R.id.nav_apps,
                R.id.nav_units
            )
        ).setOpenableLayout(drawerLayout).setFallbackOnNavigateUpListener { false }.build()

        // At any listed destination the toolbar shows the drawer toggle instead of an up arrow.
        // The fallback listener returns false, so nothing extra happens when the graph cannot
        // navigate up.
        setupActionBarWithNavController(navController, appBarConfiguration)

        navView.setupWithNavController(navController)

        var menu = navView.menu
        // Wrapping each group title in a span with GroupTitle restyles the heading; the span
        // covers the whole text, from 0 to its length.
        var s = SpannableString(menu.findItem(R.id.G1).title);
        s.setSpan(TextAppearanceSpan(this, R.style.GroupTitle), 0, s.length, 0);
        menu.findItem(R.id.G1).title = s;
        var s2 = SpannableString(menu.findItem(R.id.G2).title);
        s2.setSpan(TextAppearanceSpan(this, R.style.GroupTitle), 0, s2.length, 0);
        menu.findItem(R.id.G2).title = s2;
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // navigateUp opens the drawer on top-level screens and pops back otherwise; the default
        // handling runs only if it reports false.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }
}
