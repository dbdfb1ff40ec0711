/*
 * Shows a number beside its unit inside one compound view and converts it between units of one
 * physical measure. The conversions come from string arrays in resources: for each measure, a list
 * of unit names and a flattened square table of multiplication factors, with temperature handled
 * by formulas instead. Construction reads XML attributes, sets up the UI and runs the chain
 * updatedUnit, getFactors, setInputAlert, getOutputValue, setOutputValue. Text edits, menu picks,
 * gauge toggles and the setVAU and setInputValue entry points rerun parts of that chain in the
 * same order, and results and user actions go to a single MyListener set by the host.
 */
package chemical.applications.pressures.vapour

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

/**
 * The constructor overloads let the view be built from code with only a Context, or inflated from
 * XML with attributes. The attribute branch in init runs only when attrs is non-null, so a view
 * built in code keeps the field defaults below and gets an empty hint.
 */
class ValueAndUnit @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr : Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Gate for the input TextWatcher: while it is false, edits to IN do not recompute the output.
     * Nothing in this class sets it to true, so typed input updates the result only after a caller
     * sets it.
     */
    var isLoaded = false
    /**
     * The single receiver of events. While it is null, every ?. call below drops its event.
     */
    private var listenerVAU: MyListener? = null
    private var myClip: ClipData? = null
    /**
     * Both clipboard fields are filled each time a copy item is picked in copyByMenu.
     */
    private var myClipboard: ClipboardManager? = null
    /**
     * Holds the styled attributes only while init runs; it is recycled there and must not be read
     * afterwards. It stays uninitialized when no attrs are passed, so reading it in that case
     * throws.
     */
    lateinit var sa: TypedArray
    // Custom interface
    interface MyListener {
        /**
         * Receives the raw text of IN before parsing, and only in input mode (mode 0).
         */
        fun onInputValueUpdated(value: String?)        // input text updated
        /**
         * Fires on every recomputation, including when the result is NaN, so the host can also
         * clear values that depend on it.
         */
        fun onOutputValueUpdated(value: Double)
        fun onUnitUpdated(unit: String)         // Unit updated
        /**
         * Sent with true when the user picks gauge in the menu and with false for absolute. It is
         * not sent when the pro check rejects gauge.
         */
        fun onGaugePressureUpdated(value: Boolean)
        /**
         * Called both when IN gains focus and when IN is clicked while it already has focus.
         */
        fun onFocusOn(i: EditText)          // when acces to value and units
        fun onFocusOff()                    // focus ouside customviibject
        /**
         * Fires when OUT is clicked, and also when the unit area is clicked while the unit menu is
         * disabled.
         */
        fun onClickValue()                  // out clicked
    }
    // set callbacks listeners
    fun MyCustomObjectListener () {listenerVAU = null}             // remove listener
    /**
     * Replaces any previous listener. Passing null has the same effect as MyCustomObjectListener.
     */
    fun setCustomObjectListener (listener: MyListener?) {listenerVAU = listener}
    /**
     * Each measure has a pair of arrays. *_U lists the unit names, and *_F holds an n×n factor
     * table flattened row by row, where n is the length of *_U. Entry [i*n + j] multiplies a value
     * in unit i to give unit j. The two arrays of a pair must keep the same order and matching
     * sizes, or getFactor reads the wrong cell.
     */
    private var AR_F: Array<String>; private var AR_U: Array<String>        // area
    private var CM_F: Array<String>; private var CM_U: Array<String>        // concentration molar
    private var DN_F: Array<String>; private var DN_U: Array<String>        // density
    private var DF_F: Array<String>; private var DF_U: Array<String>        // density/weight flow
    private var DV_F: Array<String>; private var DV_U: Array<String>        // density / volume flow
    private var EN_F: Array<String>; private var EN_U: Array<String>        // energy
    private var EF_F: Array<String>; private var EF_U: Array<String>        // enthalpy / flow mass
    private var ET_F: Array<String>; private var ET_U: Array<String>        // enthalpy / temperature
    private var EP_F: Array<String>; private var EP_U: Array<String>        // entropy / pressure
    private var FO_F: Array<String>; private var FO_U: Array<String>        // Fouling
    private var KV_F: Array<String>; private var KV_U: Array<String>        // Kinematic viscosity
    private var LE_F: Array<String>; private var LE_U: Array<String>        // Length
    private var MA_F: Array<String>; private var MA_U: Array<String>        // Mass
    private var MF_F: Array<String>; private var MF_U: Array<String>        // Mass flow
    private var PE_F: Array<String>; private var PE_U: Array<String>        // Permeance
    private var PO_F: Array<String>; private var PO_U: Array<String>        // Potential
    private var PR_F: Array<String>; private var PR_U: Array<String>        // Pressures
    private var ST_F: Array<String>; private var ST_U: Array<String>        // Surface tension
    private var SV_F: Array<String>; private var SV_U: Array<String>        // Specific volume
    /**
     * Temperature has unit names only. Its conversion goes through getTemperature because the
     * scales need offsets as well as a factor.
     */
    private var TE_U: Array<String>      // Temperature
    private var TC_F: Array<String>; private var TC_U: Array<String>        // Thermal conductivity
    private var TX_F: Array<String>; private var TX_U: Array<String>        // Toxicity
    private var TI_F: Array<String>; private var TI_U: Array<String>        // Time
    private var VE_F: Array<String>; private var VE_U: Array<String>        // Velocity
    private var VO_F: Array<String>; private var VO_U: Array<String>        // Volume
    private var VF_F: Array<String>; private var VF_U: Array<String>        // Volume flow
    private var SH_F: Array<String>; private var SH_U: Array<String>        // Specific heat
    private var AC_F: Array<String>; private var AC_U: Array<String>
    /**
     * Supplies setCustomToast and defaultUnit, which the menus below use.
     */
    val GF = GeneralFunctions()                 // general app class methods
    /**
     * These defaults are area units, matching measure 0. When attrs is given, both are replaced by
     * the attribute values.
     */
    var inputunit = "cm²"
    var outputunit = "cm²"
    /**
     * NaN means there is no valid input. getOutputValue passes NaN on to outputvalue, and
     * setInputAlert paints IN red.
     */
    private var inputvalue = Double.NaN
    private var outputvalue = Double.NaN
    /**
     * Factor from the input unit to the output unit for the current measure, set by getFactors.
     * Measure 22, and any measure without a branch there, leave it unchanged; measure 22 never
     * reads it.
     */
    private var factor = Double.NaN
    private var hint = ""
    /**
     * Number of digits after the decimal point used by formatValue when resultMode is 0. With XML
     * attrs, this 2 is replaced by the attribute value, or by 0 when the attribute is absent.
     */
    var decimals = 2
    /**
     * True shows the unit on one line. False splits it on '/' into UU over UD, with IV1 shown
     * between them.
     */
    private var isLineal = true
    /**
     * Stored by getSelected, which uses it to choose the theme colours of OUT and the unit labels.
     */
    private var isSelected: Boolean? = false          // for list and compare
    private var isMenuEnabled = true        // for custom menu
    /**
     * The 'units' preferences hold one boolean per unit name, deciding whether that unit is listed
     * in the unit menu.
     */
    private var spU: SharedPreferences? = null
    private var eU: SharedPreferences.Editor? = null
    /**
     * Mode also decides which side the menu edits and which unit is labelled. Mode 0 uses
     * inputunit and isInputGaugePressure; mode 1 uses outputunit and isOutputGaugePressure.
     */
    private var mode = 0                            // 0 input, 1 result
    /**
     * Selects the branch in every when below. 6 is dimensionless (unit area hidden, output equals
     * input), 19 is pressure (with gauge options), 22 is temperature (formula conversion), and 2
     * and 3 use factor 1.0 with no unit menu.
     */
    var measure = 0
    /**
     * With 0, values are rounded to decimals and very small or large values switch to scientific
     * notation. With 1, all fraction digits the pattern allows are printed. Any other value makes
     * formatValue return null.
     */
    var resultMode = 0                      // 0 decimals, 1 full
    /**
     * When this flag differs from isOutputGaugePressure, getOutputValue shifts the value by 1 atm
     * before applying the factor.
     */
    var isInputGaugePressure = false        // F = absolute, T gauge
    var isOutputGaugePressure = false       // F = absolute, T gauge
    /**
     * When true and measure is 19, the unit menu also shows the absolute/gauge radio group.
     */
    var isMenuPressureEnabled = false       // for unit change
    /**
     * 0 uses the device locale's separators, 1 English (dot decimal, comma grouping), 2 German
     * (comma decimal, dot grouping). The same choice applies both to formatting results and to
     * parsing typed text.
     */
    var separatorMode = 0
    // UI components var
    var IN : EditText? = null
    var OUT : TextView? = null
    /**
     * UG is the clickable unit area and UU and UD are its upper and lower labels. IV1 is made
     * visible only together with UD.
     */
    private var UG: LinearLayout? = null
    private var UU: TextView? = null
    private var UD: TextView? = null
    private var IV1: ImageView? = null
    private var LL1: LinearLayout? = null

    /**
     * Order matters here. The arrays load first, the layout is inflated before findViewById,
     * attributes are read before the UI setters that depend on them, and the compute chain runs
     * last so factor exists before getOutputValue reads it.
     */
    init {
        AR_F = context.resources.getStringArray(R.array.AR_F)
        CM_F = context.resources.getStringArray(R.array.CM_F)
        DN_F = context.resources.getStringArray(R.array.DN_F)
        DF_F = context.resources.getStringArray(R.array.DF_F)
        DV_F = context.resources.getStringArray(R.array.DV_F)
        EN_F = context.resources.getStringArray(R.array.EN_F)
        EF_F = context.resources.getStringArray(R.array.EF_F)
        ET_F = context.resources.getStringArray(R.array.ET_F)
        EP_F = context.resources.getStringArray(R.array.EP_F)
        FO_F = context.resources.getStringArray(R.array.FO_F)
        KV_F = context.resources.getStringArray(R.array.KV_F)
        LE_F = context.resources.getStringArray(R.array.LE_F)
        MA_F = context.resources.getStringArray(R.array.MA_F)
        MF_F = context.resources.getStringArray(R.array.MF_F)
        PE_F = context.resources.getStringArray(R.array.PE_F)
        PO_F = context.resources.getStringArray(R.array.PO_F)
        PR_F = context.resources.getStringArray(R.array.PR_F)
        ST_F = context.resources.getStringArray(R.array.ST_F)
        SV_F = context.resources.getStringArray(R.array.SV_F)
        TC_F = context.resources.getStringArray(R.array.TC_F)
        TX_F = context.resources.getStringArray(R.array.TX_F)
        TI_F = context.resources.getStringArray(R.array.TI_F)
        VE_F = context.resources.getStringArray(R.array.VE_F)
        VO_F = context.resources.getStringArray(R.array.VO_F)
        VF_F = context.resources.getStringArray(R.array.VF_F)
        SH_F = context.resources.getStringArray(R.array.SH_F)
        AC_F = context.resources.getStringArray(R.array.AC_F)
        AR_U = context.resources.getStringArray(R.array.AR_U)
        CM_U = context.resources.getStringArray(R.array.CM_U)
        DN_U = context.resources.getStringArray(R.array.DN_U)
        DF_U = context.resources.getStringArray(R.array.DF_U)
        DV_U = context.resources.getStringArray(R.array.DV_U)
        EN_U = context.resources.getStringArray(R.array.EN_U)
        EF_U = context.resources.getStringArray(R.array.EF_U)
        ET_U = context.resources.getStringArray(R.array.ET_U)
        EP_U = context.resources.getStringArray(R.array.EP_U)
        FO_U = context.resources.getStringArray(R.array.FO_U)
        KV_U = context.resources.getStringArray(R.array.KV_U)
        LE_U = context.resources.getStringArray(R.array.LE_U)
        MA_U = context.resources.getStringArray(R.array.MA_U)
        MF_U = context.resources.getStringArray(R.array.MF_U)
        PE_U = context.resources.getStringArray(R.array.PE_U)
        PO_U = context.resources.getStringArray(R.array.PO_U)
        PR_U = context.resources.getStringArray(R.array.PR_U)
        ST_U = context.resources.getStringArray(R.array.ST_U)
        SV_U = context.resources.getStringArray(R.array.SV_U)
        TE_U = context.resources.getStringArray(R.array.TE_U)
        TC_U = context.resources.getStringArray(R.array.TC_U)
        TX_U = context.resources.getStringArray(R.array.TX_U)
        TI_U = context.resources.getStringArray(R.array.TI_U)
        VE_U = context.resources.getStringArray(R.array.VE_U)
        VO_U = context.resources.getStringArray(R.array.VO_U)
        VF_U = context.resources.getStringArray(R.array.VF_U)
        SH_U = context.resources.getStringArray(R.array.SH_U)
        AC_U = context.resources.getStringArray(R.array.AC_U)

        // Inflates into this LinearLayout itself, so the child ids found below belong to this
        // view.
        inflate(context, R.layout.value_and_unit, this)
        if (attrs != null) {
            // Attributes exist only for XML inflation. A view built in code skips this block and
            // keeps the defaults.
            sa = context.obtainStyledAttributes(attrs, R.styleable.ValueAndUnit, 0, 0)
            spU = context.getSharedPreferences("units", Context.MODE_PRIVATE); eU = spU!!.edit()
            mode = sa.getInt(R.styleable.ValueAndUnit_mode,0)
            measure = sa.getInt(R.styleable.ValueAndUnit_measure,0)
            val iv = sa.getString(R.styleable.ValueAndUnit_input)
            val ov = sa.getString(R.styleable.ValueAndUnit_output)
            if (iv != null) inputvalue = iv.toDouble()
            if (ov != null) outputvalue = ov.toDouble()
            inputunit = sa.getString(R.styleable.ValueAndUnit_input_unit).toString()
            outputunit = sa.getString(R.styleable.ValueAndUnit_output_unit).toString()
            resultMode = sa.getInt(R.styleable.ValueAndUnit_result_mode,0)
            // The attribute default is 0, so a view declared in XML without decimals shows no
            // fraction digits, unlike the field default of 2.
            decimals = sa.getInt(R.styleable.ValueAndUnit_decimals,0)
            isSelected = sa.getBoolean(R.styleable.ValueAndUnit_is_selected,false)
            isInputGaugePressure = sa.getBoolean(R.styleable.ValueAndUnit_input_gauge_pressure,false)
            isOutputGaugePressure = sa.getBoolean(R.styleable.ValueAndUnit_output_gauge_pressure,false)
            isMenuEnabled = sa.getBoolean(R.styleable.ValueAndUnit_set_menu_enabled,true)
            isMenuPressureEnabled =  sa.getBoolean(R.styleable.ValueAndUnit_set_pressure_enabled,false)
            isLineal = sa.getBoolean(R.styleable.ValueAndUnit_set_lineal,true)
            separatorMode = sa.getInt(R.styleable.ValueAndUnit_separators,0)
            // A missing or empty hint attribute falls back to the enter_input string.
            if (sa.getString(R.styleable.ValueAndUnit_hint)!=null && sa.getString(R.styleable.ValueAndUnit_hint)!!.isNotEmpty()){
                hint = sa.getString(R.styleable.ValueAndUnit_hint).toString()
            } else{
                hint = resources.getString(R.string.enter_input)
            }
            // Recycled here, so sa must not be used after this line.
            sa.recycle()
        }
        // Define starting values
        spU = context.getSharedPreferences("units", Context.MODE_PRIVATE); eU = spU!!.edit()
        IN = findViewById(R.id.ipv)
        OUT = findViewById(R.id.opv)
        UG = findViewById(R.id.unit)
        UU = findViewById(R.id.unit_up)
        UD = findViewById(R.id.unit_down)
        IV1 = findViewById(R.id.IV1)
        LL1 = findViewById(R.id.linear_layout)

        // UI settings
        setControlMode(mode)                    // show input or output value
        setLinealMode()                         // lineal or fraction (A/B)
        setDimensionless()                      // no units
        setEnabledMenu()
        // isSelected is never null at this point: it is either its initial false or the boolean
        // attribute, so the !! holds.
        getSelected(isSelected!!)       // selected control text colors
        setCustomHint(hint)
        // updatedUnit only fills the labels. getFactors must follow it before any output is
        // computed.
        updatedUnit()                           // get input or output units
        getFactors()                            // get factors units

        setInputAlert()                         // if value is Nan/null
        // Without an input attribute, inputvalue is still NaN here, so the result is NaN. No
        // listener can be set yet during init, so this notification goes nowhere.
        getOutputValue()                        // set Output value input * factor
        setOutputValue()                        // out the output value

        // Actions

        // UI control actions
        OUT!!.setOnClickListener {
            listenerVAU?.onClickValue()
        }
        // With the menu disabled, only onClickValue fires, and setUnitsMenu then returns at its
        // own guard.
        UG!!.setOnClickListener {
            if (!isMenuEnabled) { listenerVAU?.onClickValue()}  // if no menu enable return value
            setUnitsMenu()
         }

        // Every edit reruns parse, colour, compute and display in that order. Parsing comes first
        // so that the colour and the result reflect the new text.
        IN!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                // Skipped until a caller sets isLoaded. Until then, text changes, including
                // setText from setVAU, do not recompute here.
                if(isLoaded)
                {
                    getInputValue()         // get value according to unit. Check number format
                    setInputAlert()
                    getOutputValue()        // set Output value input * factor
                    setOutputValue()        // out the output value
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        // Long click opens the copy menu
        OUT!!.setOnLongClickListener {
            copyByMenu()
            true
        }
        // Reports focus gain with IN itself and focus loss with no argument.
        IN!!.onFocusChangeListener =  OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                listenerVAU?.onFocusOn(IN!!)
            } else {
                listenerVAU?.onFocusOff()
            }
        }
        // Covers taps while IN already has focus, which cause no focus change and so no onFocusOn
        // from the listener above.
        IN!!.setOnClickListener {
            listenerVAU?.onFocusOn(IN!!)
        }

    }
    // SET UI and functions according
    private fun setControlMode(m:Int){
        // Any mode other than 0 is treated as result mode.
        if (m == 0) {
            IN?.visibility = View.VISIBLE
            OUT?.visibility = View.GONE
        } else {
            IN?.visibility = View.GONE
            OUT?.visibility = View.VISIBLE
        }
    }
    private fun setCustomHint (h: String) {
        IN!!.hint = h
    }
    // Change unit UI
    private fun setLinealMode() {
        // This sets only the starting state. In fraction mode, updatedUnit hides UD and IV1 again
        // when the unit contains no '/'.
        if (isLineal) {
            UD!!.visibility = View.GONE
            IV1!!.visibility = View.GONE
        } else {
            UD!!.visibility = View.VISIBLE
            IV1!!.visibility = View.VISIBLE
        }
    }
    /**
     * The dimension is read in pixels and COMPLEX_UNIT_PX returns it unchanged, so the padding
     * equals getDimension truncated to an Int.
     */
    private fun setDimensionless() {
        val padding: Int = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_PX, resources
            .getDimension(R.dimen.textview_padding), resources.displayMetrics).toInt()
        // A dimensionless value has no unit area, so OUT gets padding on both sides. Otherwise the
        // right padding is 0, next to the visible unit area.
        if (measure == 6) {
            UG!!.visibility = View.GONE
            OUT!!.setPadding(padding,0,padding, 0)
        } else {
            UG!!.visibility = View.VISIBLE
            OUT!!.setPadding(padding,0,0, 0)             // unit enabled
        }
    }
    private fun setEnabledMenu() {
        // Gives the unit area the same gray_textview background used for the menu rows. With the
        // menu disabled, the background is removed.
        if (isMenuEnabled) {
            val contextThemeWrapper = ContextThemeWrapper(context, context.theme)
            val newDrawable = VectorDrawableCompat.create(resources, R.drawable.gray_textview, contextThemeWrapper.theme)
            UG!!.background = newDrawable; // UI update
        } else  {
            UG!!.background = null
        }
    }
    // ACTIONS SELECT...
    // Units Menu
    private fun setUnitsMenu() {
        if (!isMenuEnabled) return                  // if the dropdown menu is not enabled
        // Measures 2, 3 and 6, and any number above 29, open no dialog.
        when (measure) {
            0 -> setUnitsMenu(AR_U)         // area
            1 -> setUnitsMenu(CM_U)         // concentration molar
            4 -> setUnitsMenu(DN_U)         // density
            5 -> setUnitsMenu(DF_U)         // density / weight flow
            6 -> {}                     // dimensionless
            7 -> setUnitsMenu(DV_U)         // density / volume flow
            8 -> setUnitsMenu(EN_U)         // energy
            9 -> setUnitsMenu(EF_U)         // Enthalpy / flow mass
            10 -> setUnitsMenu(ET_U)        // Enthalpy / temperature
            11 -> setUnitsMenu(EP_U)        // Entropy / pressure
            12 -> setUnitsMenu(FO_U)        // Fouling
            13 -> setUnitsMenu(KV_U)        // kinematic viscosity
            14 -> setUnitsMenu(LE_U)        // Length
            15 -> setUnitsMenu(MA_U)        // Mass
            16 -> setUnitsMenu(MF_U)        // Mass flow
            17 -> setUnitsMenu(PE_U)        // Permeance
            18 -> setUnitsMenu(PO_U)        // Potential
            19 -> setUnitsMenu(PR_U)        // Pressure
            20 -> setUnitsMenu(SV_U)        // Specific volume
            21 -> setUnitsMenu(ST_U)        // Surface tension
            22 -> setUnitsMenu(TE_U)        // Temperature
            23 -> setUnitsMenu(TC_U)        // Thermal conductivity
            24 -> setUnitsMenu(TX_U)        // Toxicity
            25 -> setUnitsMenu(TI_U)        // Time
            26 -> setUnitsMenu(VE_U)        // Velocity
            27 -> setUnitsMenu(VO_U)        // Volume
            28 -> setUnitsMenu(VF_U)        // Volume flow
            29 -> setUnitsMenu(SH_U)        // Specific heat
        }
    }

    /**
     * Builds and shows a dialog listing the enabled units of one measure. Picking a unit stores it
     * as the input or output unit (depending on mode), reruns the compute chain, notifies
     * onUnitUpdated and closes the dialog.
     */
    private fun setUnitsMenu(units: Array<String>) {
        val myDialog = Dialog(context)
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setCancelable(true)
        myDialog.setContentView(R.layout.menu_units)
        val window: Window? = myDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val linear = myDialog.findViewById<LinearLayout>(R.id.list)
        val sv = myDialog.findViewById<ScrollView>(R.id.scroll)
        val RG = myDialog.findViewById<RadioGroup>(R.id.pressure)
        // add some rules to pro features
        if (isMenuPressureEnabled && measure == 19) {
            RG.visibility = View.VISIBLE
            val RB1 = RG.getChildAt(0) as RadioButton
            val RB2 = RG.getChildAt(1) as RadioButton
            // Pre-checks the button that matches the gauge flag of the side this view edits.
            if (mode == 0) {
                if (isInputGaugePressure) RB2.isChecked = true else RB1.isChecked = true
            } else {
                if (isOutputGaugePressure) RB2.isChecked = true else RB1.isChecked = true
            }
            // Switching to absolute reruns the chain from updatedUnit, so the '-g' suffix
            // disappears and getOutputValue drops the 1 atm shift. The dialog stays open.
            RB1.setOnClickListener {            // set check status
                if(mode == 0) isInputGaugePressure = false else isOutputGaugePressure = false
                updatedUnit()                           // update menu selected units
                getFactors()                            // get new factor
                getOutputValue()                        // set Output value input * factor
                setOutputValue()                        // out the output value
                listenerVAU?.onGaugePressureUpdated(false)
            }
            // gauge pressure is only available in the pro version
            RB2.setOnClickListener {            // set check status
                // Gauge depends on the 'is_pro' flag in the 'settings' preferences. Without it,
                // the gauge flag is left unchanged, a toast is shown and the check moves back to
                // absolute.
                if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_pro", false)) {
                    if(mode == 0) isInputGaugePressure = true else isOutputGaugePressure = true
                    updatedUnit()                           // update menu selected units
                    getFactors()                            // get new factor
                    getOutputValue()                        // set Output value input * factor
                    setOutputValue()                        // out the output value
                    listenerVAU?.onGaugePressureUpdated(true)
                } else {
                    GF.setCustomToast(context.getString(R.string.feature_disable), context, Toast.LENGTH_LONG,
                        Gravity.NO_GRAVITY, R.drawable.baseline_info_24)
                    RB1.isChecked = true
                    RB2.isChecked = false
                }
            }
        }
        // create and populate the spinner list of units
        for ( i in units.indices) {
            // Only units whose 'units' preference is true are listed; GF.defaultUnit supplies the
            // value for units never stored. If the current unit has been disabled, it does not
            // appear in the list.
            if (spU!!.getBoolean(units[i], GF.defaultUnit(units[i]))) {
                val tv: TextView = TextView(context)
                val value = TypedValue()
                tv.text = units[i]
                // Layout
                tv.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_normal_size))
                // The text colour is set only when the theme defines normalFont.
                if (context.theme.resolveAttribute(R.attr.normalFont, value, true)) {tv.setTextColor(value.data)}
                val contextThemeWrapper = ContextThemeWrapper(context, Theme.getActiveTheme(context))
                val newDrawable = VectorDrawableCompat.create(context.resources, R.drawable.gray_textview, contextThemeWrapper.theme)
                tv.background = newDrawable; // UI update
                // Every unit row gets the fixed control_height.
                val heightPX: Int = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.control_height), resources.displayMetrics).toInt()
                val params = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    heightPX)
                val px: Int = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_PX, resources
                    .getDimension(R.dimen.margin_A), resources.displayMetrics).toInt()
                tv.setPadding(px,0,px,0)
                tv.layoutParams = params
                // Marks the current unit of this side as activated, so it is highlighted and
                // scrolled to below.
                if (mode == 0) {
                    if (inputunit == units[i]) tv.isActivated = true
                } else if (outputunit == units[i]) tv.isActivated = true
                tv.setOnClickListener {
                    // Order on selection: store the unit, relabel, recompute the factor, recompute
                    // the value, display it, notify the host, then close.
                    if (mode == 0) inputunit = units[i] else outputunit = units[i]
                    updatedUnit()                           // update menu selected units
                    getFactors()                            // get new factor
                    getOutputValue()                        // set Output value input * factor
                    setOutputValue()                        // out the output value
                    listenerVAU?.onUnitUpdated(units[i])
                    myDialog.dismiss()
                }
                linear.addView(tv)
            }
        }
        // scroll List
        for (i in 0 until linear.childCount) {
            val child = linear.getChildAt(i) as TextView
            if (child.isActivated) {
                try {
                    sv.post {
                        sv.scrollTo(0, child.getY().toInt())
                    }
                } catch (e: Exception) {
                    // do nothing
                }
            }
        }
        myDialog.show()
    }
    // Copy data to clipboard by long click
    private fun copyByMenu() {
        val myDialog = Dialog(context)
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setCancelable(true)
        myDialog.setContentView(R.layout.menu_units)
        val window: Window? = myDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val linear = myDialog.findViewById<LinearLayout>(R.id.list)
        val items = resources.getStringArray(R.array.copy)
        for (i in items.indices) {
            val tv: TextView = TextView(context)
            val value = TypedValue()
            tv.text = items[i]
            // Layout
            tv.gravity = Gravity.CENTER_VERTICAL
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_normal_size))
            if (context.theme.resolveAttribute(R.attr.normalFont, value, true)) {tv.setTextColor(value.data)}
            val contextThemeWrapper = ContextThemeWrapper(context, Theme.getActiveTheme(context))
            val newDrawable = VectorDrawableCompat.create(
                context.resources, R.drawable.gray_textview, contextThemeWrapper.theme)
            tv.background = newDrawable; // UI update
            val heightPX: Int = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.control_height), resources.displayMetrics).toInt()
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
            val px: Int = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.margin_A), resources.displayMetrics).toInt()
            // Rows use a minimum height with WRAP_CONTENT, so a long label can grow, unlike the
            // fixed-height unit rows.
            tv.minHeight = heightPX
            tv.setPadding(px,0,px,0)
            tv.layoutParams = params
            // SET ACTION
            tv.setOnClickListener {
                var value = ""
                // The index is looked up at click time from the row's position, so it follows the
                // order of R.array.copy. Example with outputvalue 1234.5, decimals 2,
                // separatorMode 1 and unit kPa: row 0 gives '1,234.50', row 1 '1234.5', row 2
                // '1,234.50 kPa' and row 3 '1234.5 kPa'. Rows past index 3 copy an empty string.
                when (linear.indexOfChild(tv)) {
                    0 -> value = formatValue(outputvalue, resultMode, decimals, separatorMode).toString()
                    1 -> value = outputvalue.toString()
                    2 -> value = "${formatValue(outputvalue, resultMode, decimals, separatorMode)} $outputunit"
                    // The raw rows use Double.toString, so a NaN result is copied as 'NaN'.
                    3 -> value = "$outputvalue $outputunit"
                }
                myClipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                myClip = ClipData.newPlainText("text", value)
                myClipboard?.setPrimaryClip(myClip!!)     // save to clipboard
                GF.setCustomToast(resources.getString(R.string.copied_value) + ": \n" + value, context,
                    Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, R.drawable.baseline_assignment_24)
                myDialog.dismiss()
            }
            linear.addView(tv)
        }
        myDialog.show()
    }
    // UNITS AND MEASURES FUNCTIONS
    fun updatedUnit(){
        var u: String = if (mode == 0) {inputunit} else {outputunit}
        //bar-g
        if (isLineal){
            if (measure == 19){ // pressure
                val t = if (mode == 0) {isInputGaugePressure} else {isOutputGaugePressure}
                if (t) u = "${u}-g"
            }
            UU!!.text = u
        } else{
            val ul: Array<String> = u.split("/").toTypedArray()
            if (measure == 19){ // pressure
                val t = if (mode == 0) {isInputGaugePressure} else {isOutputGaugePressure}
                if (t) ul[0] = "${ul[0]}-g"
            }
            // A unit with more than two '/' matches none of these branches, so the labels keep
            // their previous text.
            if (ul.size == 1){
                UU!!.text = ul[0]
                UD!!.visibility = View.GONE
                IV1!!.visibility = View.GONE
            } else if (ul.size == 2){
                UU!!.text = ul[0]
                UD!!.text = ul[1]
                UD!!.visibility = View.VISIBLE
                IV1!!.visibility = View.VISIBLE
            } else if (ul.size == 3){
                UU!!.text = ul[0]
                UD!!.text = "${ul[1]}/${ul[2]}"
                UD!!.visibility = View.VISIBLE
                IV1!!.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Computes factor from the stored inputunit and outputunit, whatever the mode. Measures 2, 3
     * and 6 use 1.0; 22 and any number without a branch keep the previous factor.
     */
    fun getFactors() {
        val iu = inputunit; val ou = outputunit
        when (measure) {
            0 -> getFactor(iu, ou, AR_U, AR_F) // Area
            1 -> getFactor(iu, ou, CM_U, CM_F) // Concentration molar
            2 -> factor = 1.0
            3 -> factor = 1.0
            4 -> getFactor(iu, ou, DN_U, DN_F)
            5 -> getFactor(iu, ou, DF_U, DF_F)
            6 -> factor = 1.0                  // Dimensionless
            7 -> getFactor(iu, ou, DV_U, DV_F)
            8 -> getFactor(iu, ou, EN_U, EN_F)
            9 -> getFactor(iu, ou, EF_U, EF_F)
            10 ->getFactor(iu, ou, ET_U, ET_F)
            11 ->getFactor(iu, ou, EP_U, EP_F)
            12 ->getFactor(iu, ou, FO_U, FO_F)
            13 ->getFactor(iu, ou, KV_U, KV_F) // Kinematic viscosity
            14 ->getFactor(iu, ou, LE_U, LE_F) // Length
            15 ->getFactor(iu, ou, MA_U, MA_F) // Mass
            16 ->getFactor(iu, ou, MF_U, MF_F) // Mass flow
            17 ->getFactor(iu, ou, PE_U, PE_F) // Permeance
            18 ->getFactor(iu, ou, PO_U, PO_F) // Potential
            19 ->getFactor(iu, ou, PR_U, PR_F) // Pressures
            20 ->getFactor(iu, ou, SV_U, SV_F) // Specific volume
            21 ->getFactor(iu, ou, ST_U, ST_F) // Surface tension
            23 ->getFactor(iu, ou, TC_U, TC_F) // Thermal conductivity
            24 ->getFactor(iu, ou, TX_U, TX_F) // Toxicity
            25 ->getFactor(iu, ou, TI_U, TI_F) // Time
            26 ->getFactor(iu, ou, VE_U, VE_F) // Velocity
            27 ->getFactor(iu, ou, VO_U, VO_F) // Volume
            28 ->getFactor(iu, ou, VF_U, VF_F) // Volume flow
            29 ->getFactor(iu, ou, SH_U, SH_F) // Specific heat
        }
    }
    private fun getFactor(iu: String, ou: String, uc: Array<String>, ff: Array<String>) {
        // get index of units
        var u = 0
        val z = uc.size-1       // last unit index
        var a: Int? = null; var b: Int? = null    // row -> inputu and column - > output
        for (i in 0..z){        // fill inputu and output depend of current units
            if (iu == uc[i]) a = u
            if (ou == uc[i]) b = u
            u++
        }
        factor = ff[(a!!*u+b!!)].toDouble() // set factor for conversions. u-> table columns
    }
    /**
     * Parses IN using the separator rules of separatorMode; empty or unparseable text gives NaN.
     * It does nothing in result mode, where IN is hidden.
     */
    fun getInputValue() {
        // gets the input value from the user with only acceptable characters
        if (mode == 0) {
            val iv = IN!!.text.toString()
            inputvalue = getDoubleFromText(iv)
            listenerVAU?.onInputValueUpdated(iv)
        }
    }
    /**
     * The colour depends only on inputvalue, so this must run after the value is parsed. Valid
     * values use the theme's darkFont.
     */
    private fun setInputAlert() {
        val  value = TypedValue()
        if (inputvalue.isNaN()) {
            IN!!.setTextColor(Color.RED)
        } else {
            context.theme.resolveAttribute(R.attr.darkFont, value, true)
            IN!!.setTextColor(value.data)
        }

    }
    /**
     * Derives outputvalue from inputvalue and factor, so getFactors must already have run for the
     * current units. onOutputValueUpdated is sent in both branches.
     */
    fun getOutputValue() {
        if (inputvalue.isNaN()) {
            outputvalue = Double.NaN
            listenerVAU?.onOutputValueUpdated(outputvalue)
            return
        } else {
            outputvalue =
                when (measure) {
                    6 -> inputvalue                                 // dimensionless
                    22 -> { getTemperature(inputvalue, inputunit, outputunit) // temperature
                    }
                    // When both sides are absolute, or both are gauge, only the factor applies.
                    // Gauge input to absolute output adds 1 atm, expressed in the input unit,
                    // before converting; absolute to gauge subtracts it. Example: 100 kPa gauge to
                    // kPa absolute, with 1 atm as 101.325 kPa and factor 1, gives 201.325.
                    19 -> {                                         // check pressure gauges absolute condition
                        if (isInputGaugePressure == isOutputGaugePressure) inputvalue * factor
                        else if (isInputGaugePressure)  ( inputvalue + getConversion(19, 1.0, "atm", inputunit) ) * factor
                        else ( inputvalue - getConversion(19, 1.0, "atm", inputunit) ) * factor
                    }
                    else -> inputvalue * factor                     // normal process
                }
        }
        // send new value to other objects
        listenerVAU?.onOutputValueUpdated(outputvalue)
    }

    /**
     * Converts between temperature scales with a formula per pair of units, because the scales
     * differ in offset as well as in step size. Example: 25 °C to °F gives 1.8*25+32 = 77, and 300
     * K to °C gives 26.85. Any unit name that matches no branch returns NaN; a null input with a
     * known pair throws at !!.
     */
    fun getTemperature (input: Double?, iu: String?, ou: String?): Double {
        return when (iu) {
            "K" -> when (ou) {
                "K" -> input!!
                "°C" -> input!! - 273.15
                "°R" -> input!! * 1.8
                "°F" -> input!! * 1.8 - 459.67
                "°R\u00e9" -> (input!! - 273.15) * 0.8
                "°R\u00f8" -> (input!! - 273.15) * 0.525 + 7.5
                "°De" -> (373.15 - input!!) * 1.5
                "°N" -> (input!! - 273.15) * 0.33
                else -> Double.NaN
            }
            "°C" -> when (ou) {
                "K" -> input!! + 273.15
                "°C" -> input!!
                "°R" -> (input!! + 273.15) * 1.8
                "°F" -> 1.8 * input!! + 32.0
                "°R\u00e9" -> 0.8 * input!!
                "°R\u00f8" -> 7.5 + 0.525 * input!!
                "°De" -> (100 - input!!) * 1.5
                "°N" -> 0.33 * input!!
                else -> Double.NaN
            }
            "°F" -> when (ou) {
                "K" -> (input!! + 459.67) * 0.5555555555555556
                "°C" -> (input!! - 32) * 0.5555555555555556
                "°R" -> input!! + 459.67
                "°F" -> input!!
                "°Ré" -> (input!! - 32) * 0.4444444444444444
                "°Rø" -> 7.5 + (input!! - 32) * 0.2916666666666667
                "°De" -> (212 - input!!) * 0.8333333333333334
                "°N" -> (input!! - 32) * 0.18333333333333332
                else -> Double.NaN
            }
            "°Ré" -> when (ou) {
                "K" -> input!! * 1.25 + 273.15
                "°C" -> input!! * 1.25
                "°R" -> 2.25 * input!! + 491.67
                "°F" -> 2.25 * input!! + 32.0
                "°Ré" -> input!!
                "°Rø" -> 7.5 + input!! * 0.65625
                "°De" -> (80 - input!!) * 1.875
                "°N" -> 0.4125 * input!!
                else -> Double.NaN
            }
            "°Rø" -> when(ou) {
                "K" -> (input!! - 7.5) * 1.9047619047619047 + 273.15
                "°C" -> (input!! - 7.5) * 1.9047619047619047
                "°R" -> (input!! - 7.5) * 3.4285714285714284 + 491.67
                "°F" -> (input!! - 7.5) * 3.4285714285714284 + 32.0
                "°Ré" -> (input!! - 7.5) * 1.5238095238095237
                "°Rø" -> input!!
                "°De" -> (60 - input!!) * 2.857142857142857
                "°N" -> (input!! - 7.5) * 0.6285714285714286
                else -> Double.NaN
            }
            "°R" -> when(ou) {
                "K" -> input!! * 0.5555555555555556
                "°C" -> (input!! - 491.67) * 0.5555555555555556
                "°R" -> input!!
                "°F" -> input!! - 459.67
                "°Ré" -> (input!! - 491.67) * 0.4444444444444444
                "°Rø" -> 7.5 + (input!! - 491.67) * 0.2916666666666667
                "°De" -> (671.67 - input!!) * 0.8333333333333334
                "°N" -> (input!! - 491.67) * 0.18333333333333332
                else -> Double.NaN
            }
            "°De" -> when(ou) {
                "K" -> 373.15 - input!! * 0.6666666666666666
                "°C" -> 100 - input!! * 0.6666666666666666
                "°R" -> 671.67 - input!! * 1.2
                "°F" -> 212 - input!! * 1.2
                "°Ré" -> 80 - input!! * 0.5333333333333333
                "°Rø" -> 60 - input!! * 0.35
                "°De" -> input!!
                "°N" -> 33 - input!! * 0.22
                else -> Double.NaN
            }
            "°N" -> when(ou) {
                "K" -> input!! * 3.0303030303030303 + 273.15
                "°C" -> input!! * 3.0303030303030303
                "°R" -> input!! * 5.454545454545454 + 491.67
                "°F" -> input!! * 5.454545454545454 + 32.0
                "°Ré" -> input!! * 2.4242424242424243
                "°Rø" -> input!! * 1.5909090909090908 + 7.5
                "°De" -> (33 - input!!) * 4.545454545454546
                "°N" -> input!!
                else -> Double.NaN
            }
            else -> Double.NaN
        }
    }
    fun setOutputValue() {
        if (mode == 1)  {
            if (outputvalue.isNaN()) {
                OUT!!.text = ("\u223D")
            } else {
                OUT!!.text = formatValue(outputvalue, resultMode, decimals, separatorMode)
            }
        }
        return
    }
    // External use of conversions functions
    fun getConversion (measure: Int, inputValue: Double, inputUnit: String, outputUnit: String): Double{
        // Stand-alone conversion for other callers: converts inputValue between two named units of
        // any tabled measure without touching this view's state. Measures with no table here (2,
        // 3, 6, 22 and unknown numbers) get empty arrays, so a stays null and a!! throws.
        // getOutputValue uses this to express 1 atm in the input pressure unit.
        val uc: Array<String>
        val ff: Array<String>
        when (measure) {
            0 ->  {uc = AR_U; ff = AR_F}
            1 ->  {uc = CM_U; ff = CM_F}
            4 ->  {uc = DN_U; ff = DN_F}
            5 ->  {uc = DF_U; ff = DF_F}
            7 ->  {uc = DV_U; ff = DV_F}
            8 ->  {uc = EN_U; ff = EN_F}
            9 ->  {uc = EF_U; ff = EF_F}
            10 -> {uc = ET_U; ff = ET_F}
            11 -> {uc = EP_U; ff = EP_F}
            12 -> {uc = FO_U; ff = FO_F}
            13 -> {uc = KV_U; ff = KV_F}
            14 -> {uc = LE_U; ff = LE_F}
            15 -> {uc = MA_U; ff = MA_F}
            16 -> {uc = MF_U; ff = MF_F}          // Mass flow
            17 -> {uc = PE_U; ff = PE_F}          // Permeance
            18 -> {uc = PO_U; ff = PO_F}          // Potential
            19 -> {uc = PR_U; ff = PR_F}          // Pressures
            20 -> {uc = SV_U; ff = SV_F}          // Specific volume
            21 -> {uc = ST_U; ff = ST_F}          // Surface tension
            23 -> { uc = TC_U; ff = TC_F }        // Thermal conductivity
            24 -> { uc = TX_U; ff = TX_F }        // Toxicity
            25 -> { uc = TI_U; ff = TI_F }        // Time
            26 -> { uc = VE_U; ff = VE_F }        // Velocity
            27 -> { uc = VO_U; ff = VO_F }        // Volume
            28 -> { uc = VF_U; ff = VF_F }        // Volume flow
            29 -> { uc = SH_U; ff = SH_F }        // specific heat capacity
            else -> {
                ff = arrayOf()
                uc = arrayOf()
            }
        }
        // get index of units
        var u = 0
        val z = uc.size-1       // last unit index
        var a: Int? = null; var b: Int? = null    // row -> inputu and column - > output
        for (i in 0..z){        // fill inputu and output depend of current units
            if (inputUnit == uc[i]) a = u
            if (outputUnit == uc[i]) b = u
            u++
        }
        // The same flattened-table lookup as getFactor: row a, column b, with u as the row length.
        val factor = ff[(a!!*u+b!!)].toDouble() // set factor for conversions. u-> table columns
        return inputValue * factor
    }
    /**
     * Performs the same lookup as getConversion but returns the factor itself, so a caller can
     * reuse it for many values. Measures without a table fail in the same way.
     */
    fun getConversionFactor (measure: Int, inputUnit: String, outputUnit: String) : Double {
        val uc: Array<String>
        val ff: Array<String>
        when (measure) {
            0 ->  {uc = AR_U; ff = AR_F}
            1 ->  {uc = CM_U; ff = CM_F}
            4 ->  {uc = DN_U; ff = DN_F}
            5 ->  {uc = DF_U; ff = DF_F}
            7 ->  {uc = DV_U; ff = DV_F}
            8 ->  {uc = EN_U; ff = EN_F}
            9 ->  {uc = EF_U; ff = EF_F}
            10 -> {uc = ET_U; ff = ET_F}
            11 -> {uc = EP_U; ff = EP_F}
            12 -> {uc = FO_U; ff = FO_F}
            13 -> {uc = KV_U; ff = KV_F}
            14 -> {uc = LE_U; ff = LE_F}
            15 -> {uc = MA_U; ff = MA_F}
            16 -> {uc = MF_U; ff = MF_F}            // Mass flow
            17 -> {uc = PE_U; ff = PE_F}            // Permeance
            18 -> {uc = PO_U; ff = PO_F}            // Potential
            19 -> {uc = PR_U; ff = PR_F}            // Pressures
            20 -> {uc = SV_U; ff = SV_F}            // Specific volume
            21 -> {uc = ST_U; ff = ST_F}            // Surface tension
            23 -> { uc = TC_U; ff = TC_F }        // Thermal conductivity
            24 -> { uc = TX_U; ff = TX_F }        // Toxicity
            25 -> { uc = TI_U; ff = TI_F }        // Time
            26 -> { uc = VE_U; ff = VE_F }        // Velocity
            27 -> { uc = VO_U; ff = VO_F }        // Volume
            28 -> { uc = VF_U; ff = VF_F }        // Volume flow
            29 -> { uc = SH_U; ff = SH_F }        // Specific heat
            else -> {
                ff = arrayOf()
                uc = arrayOf()
            }
        }
        // get index of units
        var u = 0
        val z = uc.size-1       // last unit index
        var a: Int? = null; var b: Int? = null    // row -> inputu and column - > output
        for (i in 0..z){        // fill inputu and output depend of current units
            if (inputUnit == uc[i]) a = u
            if (outputUnit == uc[i]) b = u
            u++
        }
        return ff[(a!!*u+b!!)].toDouble() // set factor for conversions. u-> table columns
    }
    // external functions
    fun setInputValue(value: String) {
        // Sets the value from text without writing it into IN, then recomputes; the input colour
        // and the unit labels are not refreshed. The text is parsed with the current
        // separatorMode, so '1.234,5' in mode 2 becomes 1234.5.
        inputvalue = getDoubleFromText(value)
        getOutputValue()                // get result
        setOutputValue()                // update UI
    }
    /**
     * Numeric overload: NaN and both infinities become NaN, so the result shows the placeholder
     * glyph instead of a number.
     */
    fun setInputValue(value: Double) {
        inputvalue = getDoubleFromValue(value)
        getOutputValue()                // get result
        setOutputValue()                // update UI
    }
    /**
     * Places the cursor at the end of the new text. With isLoaded true, this also fires the
     * TextWatcher, which recomputes from the same text.
     */
    private fun setText(s: String) {
        IN!!.setText(s)
        IN!!.setSelection(s.length)
    }
    /**
     * Stores the selection state and recolours OUT and the unit labels. Selected uses lightFont
     * for all three; otherwise OUT uses normalFont and the labels use the theme attribute C. UD
     * always takes the same colour value as UU.
     */
    fun getSelected(selected: Boolean) {
        isSelected = selected
        if (selected) {
            val  value = TypedValue()
            if (context.theme.resolveAttribute(R.attr.lightFont, value, true)) {
                OUT!!.setTextColor(value.data)
            }
            UU!!.setTextColor(value.data)
            UD!!.setTextColor(value.data)
        } else {
            val  value = TypedValue()
            if (context.theme.resolveAttribute(R.attr.normalFont, value, true)) {
                OUT!!.setTextColor(value.data)
            }
            if (context.theme.resolveAttribute(R.attr.C, value, true)) {
                UU!!.setTextColor(value.data)
            }
            UD!!.setTextColor(value.data)
        }
    }
    /**
     * Reconfigures the view in one call (measure, mode, value, units, formatting, gauge flags and
     * menu) and reruns the chain. The text v is applied only in input mode, where it is written
     * into IN and parsed; in result mode inputvalue keeps its previous value. isLineal,
     * isMenuPressureEnabled and the selection colours stay as they were.
     */
    fun setVAU(m: Int, state: Int, v: String, iu: String, ou: String, rm: Int, d: Int, sm: Int,
               igp: Boolean, ogp: Boolean, me: Boolean) {
        measure = m; mode = state; inputunit = iu; outputunit = ou
        resultMode = rm; decimals = d; separatorMode = sm
        isInputGaugePressure = igp; isOutputGaugePressure = ogp; isMenuEnabled = me
        setControlMode(mode)                    // show input or output value
        setDimensionless()                      // no units
        setEnabledMenu()
        // set new input v
        if (mode == 0) {
            setText(v)
            inputvalue = getDoubleFromText(v)
        }
        // Order matters: labels, then factor, then colour, then compute and display, because
        // getOutputValue reads the factor set just before.
        this.updatedUnit();  getFactors(); this.setInputAlert()
        this.getOutputValue();  this.setOutputValue()
    }
    /**
     * Numeric overload: v becomes inputvalue in either mode, and IN's text is left as it is.
     */
    fun setVAU(m: Int, state: Int, v: Double, iu: String, ou: String, rm: Int, d: Int, sm: Int,
               igp: Boolean, ogp: Boolean, me: Boolean) {
        measure = m; mode = state; inputunit = iu; outputunit = ou
        resultMode = rm; decimals = d; separatorMode = sm
        isInputGaugePressure = igp; isOutputGaugePressure = ogp; isMenuEnabled = me
        setControlMode(mode)                    // show input or output value
        setDimensionless()                      // no units
        setEnabledMenu()
        // set new input v
        inputvalue = getDoubleFromValue(v)
        this.updatedUnit();  getFactors(); this.setInputAlert()
        this.getOutputValue();  this.setOutputValue()
    }
    // Generic functions
    private fun formatValue(v: Double, rm: Int, de: Int, se: Int): String? {
        val df = NumberFormat.getNumberInstance(Locale.getDefault()) as DecimalFormat
        when (se) {
            0 -> df.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault())
            1 -> df.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
            2 -> df.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.GERMAN)
        }
        if (rm == 0) {
            if ((v >= -1 && v != 0.0 && v <= 1 && getStringLenght(v) > de)
                || v >= 1000000 || v <= -1000000) {
                // scientific format
                var dfs = "0"
                if (de != 0) {
                    dfs += "."
                    for (i in 1 .. de) {
                        dfs += "0"
                    }
                }
                dfs += "E0"
                val dfE = DecimalFormat(dfs, df.decimalFormatSymbols)
                return dfE.format(BigDecimal(v.toString()))
            } else {
                var dfs = "###,##0"
                if (de != 0) {
                    dfs += "."
                    for (i in 1 .. de) {
                        dfs += "0"
                    }
                }
                val dfn = DecimalFormat(dfs, df.decimalFormatSymbols)
                return dfn.format(v)
            }
        } else if (rm == 1) {
            // rm 1 keeps grouping and prints fraction digits up to the pattern's long optional
            // run, without trailing zeros and without the decimals setting.
            val dfn = DecimalFormat("#,###.####################################", df.decimalFormatSymbols)
            return dfn.format(v)
        }
        return null
    }
    /**
     * Takes the plain decimal text and subtracts two characters for the leading '0.'. Example:
     * 0.000123 becomes '0.000123', length 8, giving 6. A minus sign is counted as well.
     */
    private fun getStringLenght (v:Double) : Int {
        return BigDecimal(v.toString()).toString().length - 2
    }

    private fun deleteThousandSeparators(s:String) : String {
        //format number for text format spanish/english
        val df = NumberFormat.getNumberInstance(Locale.getDefault()) as DecimalFormat
        when (separatorMode) {
            0 -> df.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault())
            1 -> df.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
            2 -> df.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.GERMAN)
        }
        return s.replace(df.decimalFormatSymbols.groupingSeparator.toString(), "").replace(",",".")
    }
    private fun getDoubleFromText (s: String): Double{
        var ss = ""
        if (s != "NaN" && s != ""){
            ss = deleteThousandSeparators(s)
            return try {
                ss.toDouble()
            } catch (e: NumberFormatException) {
                Double.NaN
            }
        } else {
            return Double.NaN
        }
    }
    /**
     * Maps NaN and both infinities to NaN, so the rest of the class deals with a single 'no value'
     * state.
     */
    private fun getDoubleFromValue (v:Double): Double{
        return if (v.isNaN() == true || v.isInfinite() == true){
            Double.NaN
        } else {
            v
        }
    }
}
