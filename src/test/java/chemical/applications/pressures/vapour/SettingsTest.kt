/*
 * Drives MainActivity under Robolectric as a user would, through its drawer, and checks how the
 * Settings and Units screens change the Home result, the theme, the launcher aliases and the
 * pressure unit menu. Each helper acts and then calls idle(), so posted work has run before
 * anything is asserted. State lives in the "settings", "options" and "units" shared preference
 * files. Anything seeded there, such as premium(), has to be written before start() builds the
 * activity. After a change that restarts the app, restarted() takes the intent the old activity
 * sent and builds a new activity from it.
 */
package chemical.applications.pressures.vapour

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Settings and Units, driven as a user would from MainActivity's drawer. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Runs the paused main looper 500 ms ahead, so delayed posts run as well as immediate ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    /**
     * commit() writes synchronously, so the activity that start() builds next already reads is_pro
     * as true.
     */
    private fun premium() = prefs("settings").edit().putBoolean("is_pro", true).commit()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun Activity.open(id: Int) {
        // Fires the drawer menu item as if it were tapped, without opening the drawer.
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun Activity.select(id: Int, position: Int) { findViewById<Spinner>(id).setSelection(position); idle() }

    /**
     * Flattens the rows of TL1 into one list, row by row and then by column; the cast throws if a
     * cell is not a RadioButton.
     */
    private fun Activity.swatches(): List<RadioButton> = findViewById<TableLayout>(R.id.TL1).let { tl ->
        (0 until tl.childCount).flatMap { r -> (tl.getChildAt(r) as TableRow).let { row -> (0 until row.childCount).map { row.getChildAt(it) as RadioButton } } }
    }

    private fun Activity.unitRows(): List<Checkbox> = findViewById<LinearLayout>(R.id.LL1).let { ll -> (0 until ll.childCount).map { ll.getChildAt(it) as Checkbox } }

    /**
     * first() throws NoSuchElementException if no row has that property, and CB!! throws if the
     * row has no box.
     */
    private fun Activity.tapUnit(unit: String) { unitRows().first { it.property == unit }.CB!!.performClick(); idle() }

    /** On Home, switches to boiling temperature and lists the input's pressure unit menu. */
    private fun Activity.pressureMenu(): List<String> {
        open(R.id.nav_home)
        click(R.id.RB2)
        // After RB2 is selected, tapping the unit field inside VA1 opens a dialog whose LL list
        // holds one TextView per unit.
        findViewById<View>(R.id.VA1).findViewById<View>(R.id.unit).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<LinearLayout>(R.id.list)
        // The dialog is dismissed after it is read, so a later getLatestDialog() call does not
        // return this one.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }.also { dialog.dismiss() }
    }

    private fun Activity.result(value: String): String {
        open(R.id.nav_home)
        // Only the input text is set; the test relies on VA2's output being refreshed once the
        // looper idles.
        findViewById<View>(R.id.VA1).findViewById<TextView>(R.id.ipv).text = value
        idle()
        return findViewById<View>(R.id.VA2).findViewById<TextView>(R.id.opv).text.toString()
    }

    /**
     * Expects a custom toast view whose second child holds the message; a toast with no view
     * throws here.
     */
    private fun toastText(): String = ((ShadowToast.getLatestToast().view as ViewGroup).getChildAt(1) as TextView).text.toString()

    /** Asserts that [a] finished and asked for MainActivity again, and starts that intent. */
    private fun restarted(a: Activity): MainActivity {
        // nextStartedActivity removes the intent from the queue, so a second read returns null.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(a.isFinishing)
        // The new activity is built from the same intent and reads the preferences the old one
        // saved.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Reads the enabled state of the activity-alias named after the app package plus name.
     */
    private fun alias(name: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, "${app.packageName}.$name"))

    @Test
    fun twoDecimalsInSettingsShowOnHomeResult() {
        val a = start()
        a.open(R.id.nav_settings)
        a.select(R.id.SP2, 2)
        // With two decimals chosen at SP2 position 2, the result for 373.15 is expected to be
        // 1.01.
        assertEquals("1.01", a.result("373.15"))
    }

    @Test
    fun darkStyleRestartsInDarkGreen() {
        val a = start()
        a.open(R.id.nav_settings)
        (a.findViewById<RadioGroup>(R.id.RG3).getChildAt(1)).performClick()
        idle()
        val b = restarted(a)
        assertEquals(R.style.AppTheme_Dark_Green, b.themeResId)
        b.open(R.id.nav_settings)
        assertTrue((b.findViewById<RadioGroup>(R.id.RG3).getChildAt(1) as RadioButton).isChecked)
    }

    @Test
    fun nonPremiumSwatchAndUnitTapsShowToastAndChangeNothing() {
        val a = start()
        a.open(R.id.nav_settings)
        val cerulean = a.swatches().first { it.tag == "cerulean" }
        cerulean.performClick()
        idle()
        assertEquals(app.getString(R.string.feature_disable), toastText())
        assertFalse(cerulean.isChecked)
        // A refused swatch leaves no theme_color saved and starts no new activity.
        assertFalse(prefs("options").contains("theme_color"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)

        // Clears the swatch toast, so toastText() below can only read the toast from the unit tap.
        ShadowToast.reset()
        a.open(R.id.nav_units)
        a.tapUnit("psi")
        assertEquals(app.getString(R.string.feature_disable), toastText())
        // The box stays checked, nothing is saved, and psi stays in the menu.
        assertTrue(a.unitRows().first { it.property == "psi" }.CB!!.isChecked)
        assertFalse(prefs("units").contains("psi"))
        assertTrue("psi" in a.pressureMenu())
    }

    @Test
    fun premiumCeruleanRestartsInCeruleanWithItsIconOnly() {
        premium()
        val a = start()
        a.open(R.id.nav_settings)
        a.swatches().first { it.tag == "cerulean" }.performClick()
        idle()
        val b = restarted(a)
        assertEquals(R.style.AppTheme_Light_Cerulean, b.themeResId)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("PTCerulean"))
        // Every IconColour alias other than Cerulean must be disabled; its name is the failure
        // message.
        Theme.IconColour.entries.filter { it != Theme.IconColour.PTCerulean }
            .forEach { assertEquals(it.name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias(it.name)) }
    }

    @Test
    fun premiumUncheckedPsiLeavesPressureMenuUntilRestore() {
        premium()
        val a = start()
        a.open(R.id.nav_units)
        a.tapUnit("psi")
        assertEquals(listOf("bar", "kPa"), a.pressureMenu())

        a.open(R.id.nav_units)
        // B2 opens a dialog whose reset button puts the units back to their defaults.
        a.click(R.id.B2)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.reset).performClick()
        idle()
        assertTrue(a.unitRows().first { it.property == "psi" }.CB!!.isChecked)
        assertEquals(listOf("bar", "kPa", "psi"), a.pressureMenu())
    }

    @Test
    fun unitsListsEachMeasureAndExplainsItself() {
        val a = start()
        a.open(R.id.nav_units)
        // The default measure lists 19 units; position 1 narrows the list to the eight temperature
        // units.
        assertEquals(19, a.unitRows().size)
        a.select(R.id.SP1, 1)
        assertEquals(listOf("°C", "°De", "°F", "K", "°N", "°R", "°Ré", "°Rø"), a.unitRows().map { it.property })
        a.click(R.id.HB1)
        // HB1 opens a help dialog that is expected to show the i8 string.
        assertEquals(app.getString(R.string.i8), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString())

        // The chosen measure is kept when the screen is opened again.
        a.open(R.id.nav_home)
        a.open(R.id.nav_units)
        assertEquals(8, a.unitRows().size)
    }

    @Test
    fun choosingTheActiveSwatchOrStyleDoesNotRestart() {
        premium()
        val a = start()
        a.open(R.id.nav_settings)
        // Green and child 0 of RG3 are already active, so clicking them must neither finish nor
        // restart.
        a.swatches().first { it.tag == "green" }.performClick()
        (a.findViewById<RadioGroup>(R.id.RG3).getChildAt(0)).performClick()
        idle()
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
    }

    @Test
    fun settingsShowsTwentySwatchesAfterEveryResume() {
        // The controller is kept so the activity can be paused and resumed.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        c.get().open(R.id.nav_settings)
        c.pause().resume()
        idle()
        assertEquals(20, c.get().swatches().size)
        // single() fails unless exactly one swatch is checked.
        assertEquals("green", c.get().swatches().single { it.isChecked }.tag)
    }

    @Test
    fun fullResultModeHidesDecimalsAndShowsEveryDigit() {
        val a = start()
        a.open(R.id.nav_settings)
        a.select(R.id.SP2, 2)
        // SP1 position 1 switches to full results; LL1 is hidden and the value keeps more digits
        // than any decimals setting.
        a.select(R.id.SP1, 1)
        assertEquals(View.GONE, a.findViewById<View>(R.id.LL1).visibility)
        assertTrue(a.result("373.15").startsWith("1.012605"))
    }

    @Test
    fun premiumRestoreResetsOptionsButKeepsPremium() {
        premium()
        // Non-default options are seeded before start so that the restore has something to reset.
        prefs("options").edit().putInt("decimals", 2).putInt("theme_style", 1).putString("theme_color", "red").commit()
        val a = start()
        a.open(R.id.nav_settings)
        a.click(R.id.B2)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.reset).performClick()
        idle()
        val b = restarted(a)
        assertEquals(R.style.AppTheme_Light_Green, b.themeResId)
        assertTrue(prefs("settings").getBoolean("is_pro", false))
        // After the restore the result is 1.0126, not the 1.01 that the seeded two decimals would
        // give.
        assertEquals("1.0126", b.result("373.15"))
    }
}
