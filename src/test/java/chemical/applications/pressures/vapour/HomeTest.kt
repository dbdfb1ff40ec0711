/*
 * Launches MainActivity under Robolectric and drives the Home screen as a user would: the in-app
 * keypad, unit dialogs, spinner, radio buttons, the hold-to-save button and swipes on saved rows.
 * It then reads what VA1, VA2, TV1, TV2 and the saved list show, and the last three tests call
 * VapourPressures directly. start writes option preferences before the activity is built, so
 * onResume loads them. Each helper that acts calls idle, letting queued main-looper work such as
 * spinner callbacks and dialog clicks run before the assertions.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Preferences written through this application context are the ones the activity reads.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val VP = VapourPressures()
    private lateinit var controller: ActivityController<MainActivity>

    // Home screen as a user gets it ...............................
    private fun start(options: Map<String, Any> = emptyMap()) {
        val e = app.getSharedPreferences("options", Context.MODE_PRIVATE).edit()
        // Only Int and Boolean options are supported; any other value type fails the cast.
        options.forEach { (k, v) -> if (v is Int) e.putInt(k, v) else e.putBoolean(k, v as Boolean) }
        e.commit()
        // setup runs the activity through creation and resume, so Home's onResume has already
        // loaded options and computed once.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> v(id: Int): T = controller.get().findViewById(id)
    private fun va(id: Int): ValueAndUnit = v(id)
    private fun unitOf(id: Int) = va(id).findViewById<TextView>(R.id.unit_up).text.toString()
    private fun result() = va(R.id.VA2).OUT!!.text.toString()
    private fun resultValue() = result().replace(",", "").toDouble()
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun compound(position: Int) { v<Spinner>(R.id.SP1).setSelection(position); idle() }

    /** Clears the input and types s on the app's keypad. */
    private fun enter(s: String) {
        // Clearing first makes each call replace the whole input rather than append to it.
        click(R.id.button_clear_all)
        val keys = mapOf('.' to R.id.button_dot, '0' to R.id.button_0, '1' to R.id.button_1, '2' to R.id.button_2,
            '3' to R.id.button_3, '4' to R.id.button_4, '5' to R.id.button_5, '6' to R.id.button_6,
            '7' to R.id.button_7, '8' to R.id.button_8, '9' to R.id.button_9)
        // getValue throws for any character without a key here, so only digits and a dot can be
        // typed.
        s.forEach { click(keys.getValue(it)) }
    }

    /** Opens the unit menu of a ValueAndUnit; pick = null leaves the dialog open and returns it. */
    private fun unitMenu(id: Int, pick: String?): android.app.Dialog {
        // The newest shown dialog is taken as the unit menu the click opened.
        va(id).findViewById<View>(R.id.unit).performClick(); idle()
        val dialog = ShadowDialog.getLatestDialog()
        if (pick != null) {
            val list = dialog.findViewById<LinearLayout>(R.id.list)
            // Picks the first row whose text equals pick exactly; first throws if no row matches.
            list.children.first { (it as TextView).text == pick }.performClick(); idle()
        }
        return dialog
    }

    private fun rows() = v<RecyclerView>(R.id.RV1)

    // Jobs .........................................................
    @Test
    fun perryWaterAtItsBoilingPointGivesBar() {
        start()
        enter("373.15")
        assertEquals("K", unitOf(R.id.VA1))
        assertEquals("bar", unitOf(R.id.VA2))
        // The default row with 373.15 K in K-to-bar mode is expected to give about 1.0126 bar.
        assertEquals(1.0126, resultValue(), 1e-4)
    }

    @Test
    fun unitsChosenInMenusConvertInputAndResult() {
        start()
        // The input unit is changed before typing so 212 is read in °F; the result unit changes
        // afterwards and converts the shown value.
        unitMenu(R.id.VA1, "°F")
        enter("212")
        unitMenu(R.id.VA2, "kPa")
        assertEquals("°F", unitOf(R.id.VA1))
        assertEquals("kPa", unitOf(R.id.VA2))
        assertEquals(101.26, resultValue(), 0.01)
    }

    @Test
    fun vapourPressuresOutsideRangeAndWithAntoine() {
        start()
        unitMenu(R.id.VA1, "K")
        enter("200")
        // 200 K lies outside the default compound's range, so VA2 shows the placeholder.
        assertEquals("\u223D", result())
        // With the default combined list, row perry.size + 1 is the second Antoine compound.
        compound(app.resources.getStringArray(R.array.perry_compounds).size + 1) // Antoine methanol
        assertTrue(v<TextView>(R.id.TV2).text.startsWith(app.getString(R.string.antoine_equation)))
        enter("337.85")
        unitMenu(R.id.VA2, "kPa")
        assertEquals(101.33, resultValue(), 0.01)
    }

    @Test
    fun boilingTemperaturesWithPerryAndAntoine() {
        start()
        // Switching to boiling-point mode resets the result unit to K.
        click(R.id.RB2)
        assertEquals("K", unitOf(R.id.VA2))
        compound(4) // Perry benzene
        unitMenu(R.id.VA1, "kPa")
        enter("101.325")
        assertEquals(353.28, resultValue(), 0.05)
        compound(app.resources.getStringArray(R.array.perry_compounds).size) // Antoine water
        // The typed value survives the compound change because setInput reuses the stored text.
        assertEquals("101.325", va(R.id.VA1).IN!!.text.toString())
        assertEquals(373.15, resultValue(), 0.01)
    }

    @Test
    fun keypadFillsAndClearsTheInput() {
        start()
        enter("373.15")
        val input = va(R.id.VA1).IN!!
        assertEquals("373.15", input.text.toString())
        // A valid entry is not drawn in red; after clearing, the empty input turns red and the
        // result falls back to the placeholder.
        assertNotEquals(Color.RED, input.currentTextColor)
        assertEquals(1.0126, resultValue(), 1e-4)
        click(R.id.button_clear_all)
        assertEquals("", input.text.toString())
        assertEquals("\u223D", result())
        assertEquals(Color.RED, input.currentTextColor)
    }

    @Test
    fun perryDatabaseOnlyListsPerryCompounds() {
        // database 0 must list only Perry rows, in array order, each labelled Perry.
        start(mapOf("database" to 0))
        val adapter = v<Spinner>(R.id.SP1).adapter
        val perry = app.resources.getStringArray(R.array.perry_compounds)
        assertEquals(perry.size, adapter.count)
        (0 until adapter.count).map { adapter.getItem(it) as Properties_Vars }.forEachIndexed { i, row ->
            assertEquals(perry[i], row.property)
            assertEquals(app.getString(R.string.perry), row.value)
        }
    }

    @Test
    fun rangeFollowsUnitDecimalsAndDatabase() {
        // Two decimals shape the range text checked below.
        start(mapOf("decimals" to 2))
        unitMenu(R.id.VA1, "K")
        val range = v<TextView>(R.id.TV1)
        assertEquals("273.16 K < T < 647.10 K", range.text.toString())
        click(R.id.RB2)
        // In boiling-point mode the range is a pressure, here in bar.
        assertTrue(range.text.toString(), range.text.contains(" bar < P < "))
        compound(app.resources.getStringArray(R.array.perry_compounds).size) // Antoine has no range
        // Antoine compounds hide the range line completely.
        assertEquals(View.GONE, range.visibility)
    }

    @Test
    fun savedConditionSurvivesRestoresAndSwipesAway() {
        start()
        click(R.id.RB2)
        compound(4) // Perry benzene
        unitMenu(R.id.VA1, "kPa")
        enter("101.325")
        val pb = v<View>(R.id.PB1)
        val t = SystemClock.uptimeMillis()
        // The press is held while the looper advances 500 ms, and the count below shows that saved
        // one condition.
        pb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        pb.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
        assertEquals(1, rows().adapter!!.itemCount)

        // recreate builds a new activity, so the row must come from preferences; RB1 is then
        // chosen so loading the row has to switch back to RB2.
        controller.recreate(); idle()
        click(R.id.RB1)
        assertEquals(1, rows().childCount)
        val row = rows().getChildAt(0)
        assertEquals("Benzene", row.findViewById<TextView>(R.id.TV2).text.toString())
        assertEquals("101.325 kPa", row.findViewById<TextView>(R.id.TV4).text.toString())
        // Tapping the row restores mode, spinner row 4, input text, input unit and the result.
        row.performClick(); idle()
        assertTrue(v<RadioButton>(R.id.RB2).isChecked)
        assertEquals(4, v<Spinner>(R.id.SP1).selectedItemPosition)
        assertEquals("101.325", va(R.id.VA1).IN!!.text.toString())
        assertEquals("kPa", unitOf(R.id.VA1))
        assertEquals(353.28, resultValue(), 0.05)

        swipeLeft(rows())
        assertEquals(0, rows().adapter!!.itemCount)
        // A second recreation shows the swipe removal was saved, not just shown.
        controller.recreate(); idle()
        assertEquals(0, rows().adapter!!.itemCount)
    }

    /** A real finger swipe from the right to the left edge of the first row, driven through ItemTouchHelper. */
    private fun swipeLeft(rv: RecyclerView) {
        val row = rv.getChildAt(0)
        val y = row.top + row.height / 2f
        val w = rv.width.toFloat()
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, w * 0.9f, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), 10L * i)
        send(MotionEvent.ACTION_UP, w * 0.1f, 110)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun gaugeInputAddsOneAtmosphereOnlyForPremium() {
        start()
        click(R.id.RB2)
        // Without premium the gauge choice stays unchecked, the unit stays bar, and 0 bar gives no
        // boiling point.
        val gauge = unitMenu(R.id.VA1, null).findViewById<RadioGroup>(R.id.pressure).getChildAt(1) as RadioButton
        gauge.performClick(); idle()
        assertFalse(gauge.isChecked)
        assertEquals("bar", unitOf(R.id.VA1))
        enter("0")
        assertEquals("\u223D", result())

        // Premium is set after launch, and the second gauge click is expected to succeed, so the
        // flag is read when the menu acts.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("is_pro", true).commit()
        (unitMenu(R.id.VA1, null).findViewById<RadioGroup>(R.id.pressure).getChildAt(1) as RadioButton).performClick()
        idle()
        assertEquals("bar-g", unitOf(R.id.VA1))
        assertTrue(app.getSharedPreferences("options", Context.MODE_PRIVATE).getBoolean("is_gauge_pressure", false))
        // 0 bar-g is expected to boil near 373.1 K, and the gauge option is saved.
        assertEquals(373.1, resultValue(), 0.1)
    }

    // Rules .........................................................
    @Test
    fun perryVapourPressureIsNaNOutsideItsRange() {
        val min = app.resources.getStringArray(R.array.perry_min).map { it.toDouble() }
        val max = app.resources.getStringArray(R.array.perry_max).map { it.toDouble() }
        for (c in min.indices) {
            // Both range ends are inclusive: 0.01 K outside gives NaN, the ends themselves give
            // numbers.
            assertTrue(VP.getPerryVapourPressure(app, c, min[c] - 0.01).isNaN())
            assertTrue(VP.getPerryVapourPressure(app, c, max[c] + 0.01).isNaN())
            assertFalse(VP.getPerryVapourPressure(app, c, min[c]).isNaN())
            assertFalse(VP.getPerryVapourPressure(app, c, max[c]).isNaN())
        }
    }

    @Test
    fun perryBoilingPointInvertsVapourPressureInsideThePressureRange() {
        val min = app.resources.getStringArray(R.array.perry_min).map { it.toDouble() }
        val max = app.resources.getStringArray(R.array.perry_max).map { it.toDouble() }
        for (c in min.indices) {
            // Fractions near both ends and in the middle; each pressure must convert back to its
            // temperature within 1e-3 K.
            for (f in listOf(0.001, 0.1, 0.5, 0.9, 0.999)) {
                val t = min[c] + f * (max[c] - min[c])
                val p = VP.getPerryVapourPressure(app, c, t)
                assertEquals("compound $c at $t K", t, VP.getPerryBoilingPoint(app, c, p), 1e-3)
            }
            // Pressures 1% beyond those at the range ends give NaN boiling points.
            assertTrue(VP.getPerryBoilingPoint(app, c, VP.getPerryVapourPressure(app, c, min[c]) * 0.99).isNaN())
            assertTrue(VP.getPerryBoilingPoint(app, c, VP.getPerryVapourPressure(app, c, max[c]) * 1.01).isNaN())
        }
    }

    @Test
    fun antoineBoilingPointInvertsAntoineVapourPressure() {
        for (c in app.resources.getStringArray(R.array.antoine_compounds).indices) {
            // Antoine has no range here, so the same fixed temperatures are checked for every
            // compound.
            for (t in listOf(250.0, 300.0, 373.15, 450.0, 550.0)) {
                val p = VP.getAntoineVapourPressure(app, c, t)
                assertEquals("compound $c at $t K", t, VP.getAntoineBoilingPoint(app, c, p), 1e-3)
            }
        }
    }
}
