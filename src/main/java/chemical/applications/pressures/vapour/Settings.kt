/*
 * Shows and edits the app's display and theme options, which are stored in two private
 * SharedPreferences files named "options" and "settings". onCreateView inflates the layout, finds
 * the controls and attaches listeners. onResume reloads every stored value into the fields and
 * pushes them into the spinners, checkboxes, radio groups and theme swatch table, so the editors
 * the listeners use exist before any user input arrives. Each change is committed at once and
 * copied into its field. The checkboxes, theme colour and reset are locked behind isPremium, and a
 * theme colour change, a theme style change or a reset calls Theme.changeToTheme.
 */
package chemical.applications.pressures.vapour

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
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
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.gms.ads.AdView

class Settings : Fragment() {
    private val GF = GeneralFunctions()
    /**
     * Holds the inflated layout; loadControls dereferences it, so it must be assigned before that
     * call.
     */
    var root: View? = null
    /**
     * Assigned in loadControls during onCreateView and used by onResume, so onResume depends on
     * the view having been created first.
     */
    lateinit var adView: AdView

    // buttons....................
    private var RE: Button? = null
    private var CA: Button? = null
    private var B1: Button? = null
    private var B2: Button? = null
    private var DI: Dialog? = null

    // spinners.....................
    private var SP1: Spinner? = null
    private var SP2: Spinner? = null

    // tables........................
    private var TL1: TableLayout? = null


    // linear layout................
    private var LL1: LinearLayout? = null


    // checkboxes.........................
    private var CB1: CheckBox? = null
    private var CB2: CheckBox? = null
    private var CB3: CheckBox? = null
    private var CB4: CheckBox? = null
    private var CB5: CheckBox? = null

    // radioboxes.......................
    private var RG1: RadioGroup? = null
    private var RG2: RadioGroup? = null
    private var RG3: RadioGroup? = null

    // options......................
    private var resultMode = 0
    /**
     * Position in the decimals_result array rather than a digit count; the default of 4 matches
     * the default in loadPreferences.
     */
    private var decimals = 4
    /**
     * Index of the checked child of RG2; the default of 2 selects the third button.
     */
    private var dataBase = 2
    /**
     * Index of the checked child of RG1.
     */
    private var separator = 0
    private var showInstructions = false
    private var showMenuButton = true
    /**
     * Compared against the tag of each swatch in setTL1, so it must equal one of the names listed
     * there for any swatch to start checked.
     */
    private var themeColor = "green"
    private var themeStyle = 0
    private var themeIcon = 1
    private var isGaugePressure = false
    /**
     * Read from the "settings" file under "is_pro", so clearing the "options" file in
     * restoreSettings leaves it unchanged.
     */
    private var isPremium: Boolean = false
    private var isConditions = true
    private var isComponentInfo = true
    private var isInputRange = true

    // Shared preferences....................
    private var spO: SharedPreferences? = null
    private var spS: SharedPreferences? = null
    private var eO: Editor? = null
    private var eS: Editor? = null

    /**
     * Only wires up views and listeners; the stored values are applied later in onResume, so the
     * controls show layout defaults until then.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.settings, container, false)
        loadControls()


        // SP1............................................
        SP1!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSelectedItemSP1()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // SP2............................................
        SP2!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSelectedItemSP2()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // CB section.....................................................................
        CB1!!.setOnClickListener { clickCB1() }
        CB2!!.setOnClickListener { clickCB2() }
        CB3!!.setOnClickListener { clickCB3() }
        CB4!!.setOnClickListener { clickCB4() }
        CB5!!.setOnClickListener { clickCB5() }

        // open drawer...................................................
        B1!!.setOnClickListener { openMenu() }

        // Restore options
        B2!!.setOnClickListener { restoreSettings() }

        return root
    }

    /**
     * Runs on every return to the screen; loadPreferences must come first because every set method
     * reads the fields and the editors that it fills.
     */
    override fun onResume() {

        super.onResume()
        loadPreferences()
        setSP1()
        setSP2()
        setCB1()
        setCB2()
        setCB3()
        setCB4()
        setCB5()
        setTL1()
        setRG1()
        setRG2()
        setRG3()
        setB1()
        // The premium flag loaded just above is passed along with the ad view.
        GF.set_Ad(adView,requireContext(),isPremium)
    }

    private fun loadControls() {
        TL1 = root!!.findViewById(R.id.TL1)
        SP1 = root!!.findViewById(R.id.SP1)
        SP2 = root!!.findViewById(R.id.SP2)
        CB1 = root!!.findViewById(R.id.CB1)
        CB2 = root!!.findViewById(R.id.CB2)
        CB3 = root!!.findViewById(R.id.CB3)
        CB4 = root!!.findViewById(R.id.CB4)
        CB5 = root!!.findViewById(R.id.CB5)
        RG1 = root!!.findViewById(R.id.RG1)
        RG2 = root!!.findViewById(R.id.RG2)
        RG3 = root!!.findViewById(R.id.RG3)
        B1 = root!!.findViewById(R.id.B1)
        B2 = root!!.findViewById(R.id.B2)
        LL1 = root!!.findViewById(R.id.LL1)
        adView = root!!.findViewById(R.id.adView)

    }

    /**
     * The defaults given here are what each option falls back to after a reset clears the file.
     * Note that show_instructions defaults to true, while the field starts at false.
     */
    private fun loadPreferences() {
        spO = requireActivity().getSharedPreferences("options", Context.MODE_PRIVATE)
        spS = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // New editors are created on every load, and all later commits in this fragment go through
        // them.
        eO = spO!!.edit()
        eS = spS!!.edit()
        resultMode = spO!!.getInt("result_mode", 0)
        decimals = spO!!.getInt("decimals", 4)
        separator = spO!!.getInt("separator_mode", 0)
        isGaugePressure = spO!!.getBoolean("is_gauge_pressure", false)
        dataBase = spO!!.getInt("database", 2)
        isConditions = spO!!.getBoolean("is_conditions", true)
        isComponentInfo = spO!!.getBoolean("is_component_info", true)
        isInputRange = spO!!.getBoolean("is_input_range", true)
        isPremium = spS!!.getBoolean("is_pro", false)
        // getString is typed as nullable, so toString turns the result into a non-null String.
        themeColor = spO!!.getString("theme_color", "green").toString()
        themeStyle = spO!!.getInt("theme_style", 0)
        themeIcon = spO!!.getInt("theme_icon", 1)
        showInstructions = spO!!.getBoolean("show_instructions", true)
        showMenuButton = spO!!.getBoolean("show_menu_button", true)
    }

    /**
     * Non-premium users only see a toast. Premium users get a borderless dialog whose reset button
     * wipes the options and whose cancel button just dismisses it.
     */
    private fun restoreSettings() {
        GF.bounceButtonB(B2!!)
        if (!isPremium) {
            val s = getString(R.string.feature_disable)
            GF.setCustomToast(s, requireContext(), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, R.drawable.baseline_info_24)
        } else {
            DI = Dialog(requireContext())
            DI!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            DI!!.setCancelable(true)
            DI!!.setContentView(R.layout.reset)
            val window = DI!!.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            RE = DI!!.findViewById<View>(R.id.reset) as Button
            CA = DI!!.findViewById<View>(R.id.cancel) as Button
            // clear removes every key in the "options" file, so the next loadPreferences falls
            // back to its defaults (decimals 4, database 2, theme_color "green"). In the
            // "settings" file only fav_count is zeroed, and is_pro is kept.
            RE!!.setOnClickListener(View.OnClickListener { // clear saved options
                eO!!.clear()
                eO!!.commit()
                eS!!.putInt("fav_count", 0)
                eS!!.commit()

                // reload settings
                loadPreferences()
                setSP1()
                setSP2()
                setCB1()
                setCB2()
                setCB3()
                setCB4()
                setCB5()
                setTL1()
                setRG1()
                setRG2()
                setRG3()
                setB1()
                Theme.changeToTheme(requireActivity())
                DI!!.dismiss()
            })
            CA!!.setOnClickListener(View.OnClickListener { DI!!.dismiss() })
            DI!!.show()
        }
    }

    /**
     * The stored result_mode is used directly as the position in the display_result array.
     */
    private fun setSP1() { // result
        val ad1 = ArrayAdapter.createFromResource(
            requireContext(), R.array.display_result, R.layout.ownspinner
        )
        ad1.setDropDownViewResource(R.layout.own_radio_list)
        SP1!!.adapter = ad1
        SP1!!.setSelection(resultMode)
    }

    private fun setSP2() { // decimals pressure
        val ad2 = ArrayAdapter.createFromResource(
            requireContext(), R.array.decimals_result, R.layout.ownspinner
        )
        ad2.setDropDownViewResource(R.layout.own_radio_list)
        SP2!!.adapter = ad2
        SP2!!.setSelection(decimals)
    }

    private fun setCB1() {
        CB1!!.isChecked = showInstructions
    }

    private fun setCB2() {
        CB2!!.isChecked = isConditions
    }

    private fun setCB3() {
        CB3!!.isChecked = isComponentInfo
    }

    private fun setCB4() {
        CB4!!.isChecked = isInputRange
    }

    private fun setCB5() {
        CB5!!.isChecked = showMenuButton
    }

    /**
     * Saves the chosen position and shows LL1 only for position 0; any other mode hides it with
     * GONE, so it takes no space.
     */
    fun onSelectedItemSP1() {
        eO!!.putInt("result_mode", SP1!!.selectedItemPosition)
        eO!!.commit()
        resultMode = SP1!!.selectedItemPosition
        if (resultMode == 0) {
            LL1!!.visibility = View.VISIBLE
        } else {
            LL1!!.visibility = View.GONE
        }
    }

    /**
     * Saves the chosen position in the decimals_result array, not a number of digits.
     */
    fun onSelectedItemSP2() {
        eO!!.putInt("decimals", SP2!!.selectedItemPosition)
        eO!!.commit()
        decimals = SP2!!.selectedItemPosition
    }

    /**
     * For non-premium users the box is forced back to checked and true is saved, which is also the
     * default for this key in loadPreferences.
     */
    private fun clickCB1() {
        if (!isPremium) {

            // restore initial state
            CB1!!.isChecked = true
            eO!!.putBoolean("show_instructions", true)
            eO!!.commit()
            showInstructions = true
            val s = getString(R.string.feature_disable)
            GF.setCustomToast(s, requireContext(), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, R.drawable.baseline_info_24)
        } else {
            eO!!.putBoolean("show_instructions", CB1!!.isChecked)
            eO!!.commit()
            showInstructions = CB1!!.isChecked
        }
    }

    /**
     * Same rule as clickCB1: non-premium users are held at true, and premium users store whatever
     * the box now shows.
     */
    private fun clickCB2() {
        if (!isPremium) {

            // restore initial state
            CB2!!.isChecked = true
            eO!!.putBoolean("is_conditions", true)
            eO!!.commit()
            isConditions = true
            val s = getString(R.string.feature_disable)
            GF.setCustomToast(s, requireContext(), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, R.drawable.baseline_info_24)
        } else {
            isConditions = CB2!!.isChecked
            eO!!.putBoolean("is_conditions", isConditions)
            eO!!.commit()
        }
    }

    /**
     * Same premium rule, applied to is_component_info.
     */
    private fun clickCB3() {
        if (!isPremium) {

            // restore initial state
            CB3!!.isChecked = true
            eO!!.putBoolean("is_component_info", true)
            eO!!.commit()
            isComponentInfo = true
            val s = getString(R.string.feature_disable)
            GF.setCustomToast(s, requireContext(), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, R.drawable.baseline_info_24)
        } else {
            isComponentInfo = CB3!!.isChecked
            eO!!.putBoolean("is_component_info", isComponentInfo)
            eO!!.commit()
        }
    }

    /**
     * Same premium rule, applied to is_input_range.
     */
    private fun clickCB4() {
        if (!isPremium) {

            // restore initial state
            CB4!!.isChecked = true
            eO!!.putBoolean("is_input_range", true)
            eO!!.commit()
            isInputRange = true
            val s = getString(R.string.feature_disable)
            GF.setCustomToast(s, requireContext(), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, R.drawable.baseline_info_24)
        } else {
            isInputRange = CB4!!.isChecked
            eO!!.putBoolean("is_input_range", isInputRange)
            eO!!.commit()
        }
    }

    /**
     * Same premium rule. For premium users, setB1 is called so the menu button appears or
     * disappears at once.
     */
    private fun clickCB5() {
        if (!isPremium) {

            // restore initial state
            CB5!!.isChecked = true
            eO!!.putBoolean("show_menu_button", true)
            eO!!.commit()
            showMenuButton = true
            val s = getString(R.string.feature_disable)
            GF.setCustomToast(s, requireContext(), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, R.drawable.baseline_info_24)
        } else {
            eO!!.putBoolean("show_menu_button", CB5!!.isChecked)
            eO!!.commit()
            showMenuButton = CB5!!.isChecked
            setB1()
        }
    }

    /**
     * Any exception is caught and ignored, for example when the activity has no drawer_layout
     * view, so in that case the tap does nothing.
     */
    private fun openMenu() {
        GF.bounceButtonB(B1!!)
        try {
            requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
        }catch (e: Exception){

        }
    }

    /**
     * Builds one swatch per name, five per row: row = i / 5, so "mint" at index 12 goes into row
     * 2. TL1 therefore needs at least four TableRow children.
     */
    private fun setTL1() {
        val themeNames = arrayOf("purple", "sky magenta", "pink", "cherry", "red",
            "olivine", "yellow", "orange", "coral", "brown", "green", "aqua green",
            "mint", "cerulean", "cian", "gray", "gray blue", "glaucous",
            "deep blue", "blue")
        // onResume runs again on every return to the screen, so the old swatches are removed first.
        for (r in 0 until TL1!!.childCount) (TL1!!.getChildAt(r) as TableRow).removeAllViews()
        for (i in themeNames.indices) {
            val themeView = Theme.getTheme(requireContext(), themeNames[i])
            val row = i / 5
            val tableRow = TL1!!.getChildAt(row) as TableRow
            val radioButton = RadioButton(context)
            val contextThemeWrapper = ContextThemeWrapper(context, themeView)
            radioButton.background =
                VectorDrawableCompat.create(resources, R.drawable.radio_button_a, contextThemeWrapper.theme)
            radioButton.tag = themeNames[i]
            // getDimension already returns pixels, and COMPLEX_UNIT_PX returns the value
            // unchanged, so this only truncates it to an Int.
            val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.color_control), resources.displayMetrics
            ).toInt()
            val lp = TableRow.LayoutParams(width, width)
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.separation_B), resources.displayMetrics
            ).toInt()
            lp.setMargins(margin, 0, margin, 0)
            radioButton.layoutParams = lp
            // Removing the button drawable leaves only the themed background as the swatch.
            radioButton.setButtonDrawable(null)
            tableRow.addView(radioButton)
            if (themeColor == radioButton.tag) {
                radioButton.isChecked = true
            }
            // The swatches are not inside a RadioGroup, so checking one does not uncheck the
            // others. Tapping the current colour does nothing, and non-premium taps are unchecked
            // again after the toast.
            radioButton.setOnClickListener {
                GF.bounceButtonC(radioButton)
                if (radioButton.tag != themeColor) {
                    if (!isPremium) {
                        val s = getString(R.string.feature_disable)
                        GF.setCustomToast(s, requireContext(), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, R.drawable.baseline_info_24)
                        radioButton.isChecked = false
                    } else {
                        themeColor = radioButton.tag.toString()
                        eO!!.putString("theme_color", radioButton.tag.toString())
                        eO!!.commit()
                        Theme.changeToTheme(requireActivity())
                    }
                }
            }
        }
    }

    /**
     * The index of each child is the stored separator value. The listeners are attached again on
     * every resume, and getChildAt(separator) expects every child to be a RadioButton and the
     * stored index to be below childCount.
     */
    private fun setRG1() {
        for (i in 0 until RG1!!.childCount) {
            val radioButton = RG1!!.getChildAt(i) as RadioButton
            radioButton.setOnClickListener {
                separator = i
                eO!!.putInt("separator_mode", i)
                eO!!.commit()
            }
        }
        val radioButton = RG1!!.getChildAt(separator) as RadioButton
        radioButton.isChecked = true
    }

    /**
     * Same scheme as setRG1, applied to the database index.
     */
    private fun setRG2() {
        for (i in 0 until RG2!!.childCount) {
            val radioButton = RG2!!.getChildAt(i) as RadioButton
            radioButton.setOnClickListener {
                dataBase = i
                eO!!.putInt("database", i)
                eO!!.commit()
            }
        }
        val radioButton = RG2!!.getChildAt(dataBase) as RadioButton
        radioButton.isChecked = true
    }

    /**
     * Unlike the other groups, a new style is saved without updating the themeStyle field and is
     * not gated by isPremium. Tapping the style that is already stored does nothing.
     */
    private fun setRG3() {
        for (i in 0 until RG3!!.childCount) {
            val radioButton = RG3!!.getChildAt(i) as RadioButton
            radioButton.setOnClickListener {
                GF.bounceButtonC(radioButton)
                if (i != themeStyle) {
                    eO!!.putInt("theme_style", i)
                    eO!!.commit()
                    Theme.changeToTheme(requireActivity())
                }
            }
        }
        val radioButton = RG3!!.getChildAt(themeStyle) as RadioButton
        radioButton.isChecked = true
        for (i in 0 until RG3!!.childCount) {
            val rb = RG3!!.getChildAt(i) as RadioButton
            if (rb.isChecked) {
                rb.background.alpha = 255
            } else {
                rb.background.alpha = 255
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button frees its space in the layout.
     */
    private fun setB1() {
        if (showMenuButton) {
            B1!!.visibility = View.VISIBLE
        } else {
            B1!!.visibility = View.GONE
        }
    }
}
