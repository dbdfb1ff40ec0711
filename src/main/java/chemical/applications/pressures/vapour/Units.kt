/*
 * Fragment screen where the user picks a measure (pressure or temperature) from a spinner and
 * chooses which of its units are enabled, storing each choice in the "units" SharedPreferences
 * file. onCreateView inflates the layout and wires the listeners. onResume then loads preferences,
 * shows or hides the optional buttons, fills the spinner and rebuilds the checkbox list, in that
 * order, because the later steps dereference the preference objects and measureId loaded first. A
 * spinner selection writes the measure back and rebuilds the list. Single checkbox changes, bulk
 * check or uncheck, and reset all require the is_pro flag from the "settings" file; without it
 * they show a toast instead.
 */
package chemical.applications.pressures.vapour

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.gms.ads.AdView

import java.text.Collator
import java.util.Collections
import java.util.Comparator

class Units : Fragment() {
    private var unitsLayout: LinearLayout? = null
    private var menuButton: Button? = null
    private var restoreButton: Button? = null
    private var helpButton: Button? = null
    private var resetButton: Button? = null
    private var cancelButton: Button? = null
    private var measureSpinner: Spinner? = null
    private var unitsPrefs: SharedPreferences? = null
    private var settingsPrefs: SharedPreferences? = null
    private var optionsPrefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var root: View? = null
    private lateinit var adView: AdView
    private var isPremium = false
    private var dialog: Dialog? = null
    /**
     * Index into the unsorted R.array.measures resource, not into the sorted spinner list;
     * setUnits maps 0 to pressure and 1 to temperature.
     */
    private var measureId: Int? = null
    private val GF = GeneralFunctions()
    private var showInstructions = true
    private var showMenuButton = true
    /**
     * Each symbol is both the checkbox label and its boolean key in the "units" preferences, so
     * renaming one loses its stored state.
     */
    private var pressureUnits = arrayOf("atm", "bar", "cmH₂O", "cmHg", "hPa", "inH₂O", "inHg", "kg/cm²", "kg/m²", "kPa", "ksi", "mH₂O", "millibar","mmHg", "MPa", "Pa", "psf", "psi", "torr")
    private var temperatureUnits = arrayOf("°C", "°De", "°F", "K", "°N", "°R", "°Ré", "°Rø")

    /**
     * Selecting a spinner item runs onSelectedItemSP1, which already calls setUnits, and then
     * setUnits runs again; clearing the layout first keeps the list from duplicating.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.units, container, false)
        loadControls()
        measureSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, arg2: Int, arg3: Long) {
                onSelectedItemSP1()
                setUnits()
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {
            }
        }
        menuButton!!.setOnClickListener { view: View? -> openMenu() }
        restoreButton!!.setOnClickListener { view: View? -> restoreSettings() }
        helpButton!!.setOnClickListener { view: View? ->
            val msg = resources.getString(R.string.i8)
            GF.getCustomDialog(requireContext(), resources.getString(R.string.instructions), msg)
        }
        return root
    }

    private fun loadControls() {
        unitsLayout = root!!.findViewById(R.id.LL1)
        menuButton = root!!.findViewById(R.id.B1)
        restoreButton = root!!.findViewById(R.id.B2)
        measureSpinner = root!!.findViewById(R.id.SP1)
        helpButton = root!!.findViewById(R.id.HB1)
        adView = root!!.findViewById(R.id.adView)
    }

    override fun onResume() {
        super.onResume()
        loadPreferences()
        setOptionalControls()
        setSP1()
        setUnits()
        GF.set_Ad(adView, requireContext(), isPremium)
    }

    private fun setOptionalControls() {
        if (showInstructions) {
            helpButton!!.visibility = View.VISIBLE
        } else {
            helpButton!!.visibility = View.GONE
        }
        if (showMenuButton) {
            menuButton!!.visibility = View.VISIBLE
        } else {
            menuButton!!.visibility = View.GONE
        }
    }

    /**
     * The editor comes from unitsPrefs, so every write in this fragment goes to the "units" file,
     * including "measure" and "measure_id".
     */
    private fun loadPreferences() {
        unitsPrefs = requireActivity().getSharedPreferences("units", Context.MODE_PRIVATE)
        settingsPrefs =
            requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        optionsPrefs = requireActivity().getSharedPreferences("options", Context.MODE_PRIVATE)
        editor = unitsPrefs!!.edit()
        measureId = unitsPrefs!!.getInt("measure_id", 0)
        isPremium = settingsPrefs!!.getBoolean("is_pro", false)
        showInstructions = optionsPrefs!!.getBoolean("show_instructions", true)
        showMenuButton = optionsPrefs!!.getBoolean("show_menu_button", true)
    }
    /**
     * The layout is emptied first so repeated calls rebuild rather than append; a measureId other
     * than 0 or 1 leaves the list empty.
     */
    fun setUnits() {
        unitsLayout!!.removeAllViews()
        when (measureId!!) {
            0 -> setUnit(pressureUnits)
            1 -> setUnit(temperatureUnits)
        }
    }

    /**
     * A unit with no stored preference starts with the state returned by GF.defaultUnit for that
     * symbol.
     */
    private fun setUnit(units: Array<String>) {
        for (unit in units) {
            val index = units.indexOf(unit)
            val checkbox = Checkbox(
                requireContext(),
                null,
                Theme.getActiveTheme(requireContext())
            )
            checkbox.context.setTheme(Theme.getActiveTheme(requireContext()))
            checkbox.setCB(
                unit,
                unitsPrefs!!.getBoolean(
                    unit,
                    GF.defaultUnit(unit)
                )
            )
            // A tap goes through onCLickCB, which reverts it for non-premium users; a long press
            // opens the check-all menu.
            checkbox.setCustomObjectListener(object : Checkbox.MyListener {
                override fun onCheckedUpdated(value: Boolean) {
                    onCLickCB(checkbox, checkbox.property)
                }

                override fun onLongClick() {
                    checkAll()
                }
            })
            // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so height is the
            // control_height dimension in pixels, truncated to Int.
            val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.control_height),
                resources.displayMetrics
            ).toInt()
            checkbox.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
            unitsLayout!!.addView(checkbox)
        }
    }

    /**
     * Reset clears the whole "units" file, so stored unit states and measure_id are dropped; after
     * reloading, measureId falls back to 0 and each unit falls back to its default.
     */
    private fun restoreSettings() {
        if (!isPremium) {
            GF.setCustomToast(
                getString(R.string.feature_disable),
                requireContext(),
                Toast.LENGTH_LONG,
                Gravity.NO_GRAVITY,
                R.drawable.baseline_info_24
            )
            return
        }
        dialog = Dialog(requireContext())
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.reset)
        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        resetButton = dialog!!.findViewById(R.id.reset) as Button
        cancelButton = dialog!!.findViewById(R.id.cancel) as Button
        // commit writes synchronously, so the loadPreferences call that follows already reads the
        // cleared file.
        resetButton!!.setOnClickListener { v: View? ->
            editor!!.clear()
            editor!!.commit()
            loadPreferences()
            setSP1()
            setUnits()
            dialog!!.dismiss()
        }
        cancelButton!!.setOnClickListener { v: View? -> dialog!!.dismiss() }
        dialog!!.show()
    }

    /**
     * Sets every row to the same state and persists it under each checkbox's property. The cast
     * relies on setUnit adding only Checkbox children to unitsLayout.
     */
    private fun checkUnit(check: Boolean) {
        if (!isPremium) {
            GF.setCustomToast(
                getString(R.string.feature_disable),
                requireContext(),
                Toast.LENGTH_LONG,
                Gravity.NO_GRAVITY,
                R.drawable.baseline_info_24
            )
            return
        }
        for (i in 0 until unitsLayout!!.childCount) {
            val checkbox = unitsLayout!!.getChildAt(i) as Checkbox
            val property = checkbox.property
            checkbox.CB!!.isChecked = check
            editor!!.putBoolean(property, check)
            editor!!.commit()
        }
    }

    /**
     * Builds a menu from R.array.check_properties. The first entry checks all units, the second
     * unchecks all, and any other entry only closes the dialog.
     */
    private fun checkAll() {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.menu_units)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val list = dialog.findViewById(R.id.list) as LinearLayout
        val elements = resources.getStringArray(R.array.check_properties)
        for (element in elements) {
            val check = TextView(context)
            val value = TypedValue()
            check.text = element
            check.gravity = Gravity.CENTER_VERTICAL
            check.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_normal_size))
            if (requireContext().theme.resolveAttribute(R.attr.normalFont, value, true)) {
                check.setTextColor(value.data)
            }
            val contextThemeWrapper =
                ContextThemeWrapper(context, Theme.getActiveTheme(requireContext()))
            check.background = VectorDrawableCompat.create(
                requireContext().resources,
                R.drawable.gray_textview,
                contextThemeWrapper.theme
            )
            val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.control_height),
                resources.displayMetrics
            ).toInt()
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            val padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.margin_A),
                resources.displayMetrics
            ).toInt()
            check.minHeight = height
            check.setPadding(padding, 0, padding, 0)
            check.layoutParams = layoutParams
            check.setOnClickListener { v: View? ->
                when (list.indexOfChild(check)) {
                    0 -> checkUnit(true)
                    1 -> checkUnit(false)
                }
                dialog.dismiss()
            }
            list.addView(check)
        }
        dialog.show()
    }

    /**
     * Sorts in place with the default-locale Collator and returns the same list instance.
     */
    private fun organizedAlphabeticList(list: ArrayList<String>): ArrayList<String> {
        Collections.sort(list, object : Comparator<String?> {
            var collator = Collator.getInstance()
            override fun compare(o1: String?, o2: String?): Int {
                return collator.compare(o1, o2)
            }
        })
        return list
    }

    /**
     * The spinner shows the measures in collator order. For example, if the resource array were
     * [B, A], measureId 0 refers to B, which sits at sorted position 1.
     */
    private fun setSP1() {
        val array = resources.getStringArray(R.array.measures)
        val arrayList = ArrayList<String>()
        for (s in array) arrayList.add(s)
        val measures = organizedAlphabeticList(arrayList)
        val adapter1 = ArrayAdapter(
            requireContext(),
            R.layout.ownspinner,
            measures
        )
        adapter1.setDropDownViewResource(R.layout.own_radio_list)
        measureSpinner!!.adapter = adapter1
        // measureId is the index in the resource array, so it is looked up in the sorted list.
        measureSpinner!!.setSelection(measures.indexOf(array[measureId!!]))
    }

    /**
     * Maps the displayed name back to its unsorted resource index by string match. It stores the
     * name under "measure" and the index under "measure_id".
     */
    private fun onSelectedItemSP1() {
        val selectArray = measureSpinner!!.selectedItem.toString()
        editor!!.putString("measure", measureSpinner!!.selectedItem.toString())
        editor!!.commit()
        val measureArray = resources.getStringArray(R.array.measures)
        // Only indices 0 to 7 of the measures array are compared; a selection matching none of
        // them leaves measureId unchanged.
        for (i in 0 until 8) {
            if (selectArray == measureArray[i]) {
                measureId = i
                editor!!.putInt("measure_id", i)
                editor!!.commit()
                break
            }
        }
        setUnits()
    }

    /**
     * Called after the checkbox has already changed state.
     */
    private fun onCLickCB(checkbox: Checkbox, property: String) {
        if (!isPremium) {
            // Toggling back undoes the user's change, so for non-premium users both the display
            // and the stored value stay as they were.
            checkbox.CB!!.toggle()
            GF.setCustomToast(
                getString(R.string.feature_disable),
                requireContext(),
                Toast.LENGTH_LONG,
                Gravity.NO_GRAVITY,
                R.drawable.baseline_info_24
            )
            return
        }
        // Stores the new checked state under the checkbox's property.
        editor!!.putBoolean(property, checkbox.CB!!.isChecked)
        editor!!.commit()
    }

    /**
     * If the activity has no drawer_layout, or that view is not a DrawerLayout, the cast throws
     * and the empty catch absorbs it, so the button only bounces.
     */
    private fun openMenu() {
        GF.bounceButtonB(menuButton!!)
        try {
        val drawer =
            requireActivity().findViewById<View>(R.id.drawer_layout) as DrawerLayout
            drawer.openDrawer(Gravity.LEFT)
        }catch(e: Exception){}
    }
}
