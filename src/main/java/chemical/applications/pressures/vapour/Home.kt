/*
 * Runs the vapour-pressure calculator screen. A spinner picks a compound from the Perry list, the
 * Antoine list or both. A radio group picks either pressure from temperature or boiling
 * temperature from pressure, and the value typed in VA1 goes through VapourPressures to VA2. A
 * calculation follows setInput, then VA1.setVAU, then the listener's onOutputValueUpdated, then
 * setResult, while setInfo refreshes the compound panel and the range line. The spinner, radio and
 * condition callbacks share isA, isV, compound, text and both units, so state is set before
 * setSelection or check, and those delayed listeners then see no change. onResume reloads options
 * and saved conditions every time, rebuilding the list, spinner and radio in that order before
 * recomputing.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdView

/**
 * Calculator screen: vapour pressure at a temperature (isV) or boiling temperature at a pressure,
 * for a Perry or Antoine compound.
 */
class Home : Fragment() {
    private val GF = GeneralFunctions()
    private val VP = VapourPressures()
    var root: View? = null
    lateinit var adView: AdView

    // controls....................
    private var HB1: Button? = null
    private var B1: Button? = null
    private var SP1: Spinner? = null
    private var RG1: RadioGroup? = null
    private var VA1: ValueAndUnit? = null
    private var VA2: ValueAndUnit? = null
    private var TV1: TextView? = null
    private var TV2: TextView? = null
    private var FA1: Favourite? = null
    private var PB1: ProgressButton? = null
    private var RV1: RecyclerView? = null
    private var MK1: MyKeyboard? = null
    private var adapter: ConditionsRecyclerAdapter? = null

    // state........................
    private var isA = false
    /**
     * True computes vapour pressure from a temperature; false computes the boiling temperature
     * from a pressure.
     */
    private var isV = true
    private var compound = 0
    /**
     * Last raw input string, reused by setInput when the mode, compound or database changes so the
     * typed value survives.
     */
    private var text = ""
    /**
     * Defaults pair with isV = true; setCalculation resets both whenever the mode flips.
     */
    private var inputUnit = "K"
    private var resultUnit = "bar"
    private var perry: Array<String> = arrayOf()
    private var antoine: Array<String> = arrayOf()
    /**
     * Replaced in loadPreferences and handed to the adapter in setRV1; saveCondition appends here,
     * and it is written back after each swipe.
     */
    private var conditions: MutableList<Condition> = mutableListOf()

    // options......................
    private var resultMode = 0
    private var decimals = 4
    private var separator = 0
    /**
     * 0 lists only Perry compounds, 1 only Antoine, any other value both with every Perry row
     * first, as setSP1 and getPosition agree.
     */
    private var dataBase = 2
    private var isGauge = false
    private var isConditions = true
    private var isComponentInfo = true
    private var isInputRange = true
    private var showInstructions = true
    private var showMenuButton = true
    private var isPremium = false

    // Shared preferences....................
    private var spO: SharedPreferences? = null
    private var spS: SharedPreferences? = null
    private var eO: SharedPreferences.Editor? = null
    private var eS: SharedPreferences.Editor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // tryUnitsConversor runs only when rateUs returns false.
        if (!FiveStarsDialog.rateUs(requireContext(), false)) UnitsConversor.tryUnitsConversor(requireContext(), false)
        // Read straight from preferences because loadPreferences, which fills isPremium, only runs
        // later in onResume.
        val pro = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_pro", false)
        GF.set_IAd(requireActivity(), requireContext(), pro)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // root must be assigned before loadControls, which looks every view up inside it.
        root = inflater.inflate(R.layout.home, container, false)
        loadControls()
        // Both arrays are needed before onResume, where setSP1 and getPosition use their sizes.
        perry = resources.getStringArray(R.array.perry_compounds)
        antoine = resources.getStringArray(R.array.antoine_compounds)

        HB1!!.setOnClickListener {
            GF.getCustomDialog(requireContext(), getString(R.string.instructions), getString(R.string.home_instructions_text))
        }
        B1!!.setOnClickListener { openMenu() }

        // The listener also fires after setAdapter/setSelection; it only acts on a real change.
        SP1!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Example with dataBase 2 and a Perry list of 10: row 11 gives a = true and c = 1,
                // the second Antoine compound. With dataBase 1 every row is Antoine and c equals
                // the row; with 0, a is always false.
                val a = dataBase == 1 || (dataBase != 0 && position >= perry.size)
                val c = if (a && dataBase != 1) position - perry.size else position
                // Skipping unchanged selections stops the callback after setSP1 or loadCondition
                // from recomputing or overwriting restored state.
                if (a != isA || c != compound) {
                    isA = a
                    compound = c
                    setInput(text)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // RadioGroup.check also reports the button being unchecked, so only a checked one counts.
        RG1!!.setOnCheckedChangeListener { group, id ->
            if (group.findViewById<RadioButton>(id)?.isChecked == true) setCalculation(id == R.id.RB1)
        }

        // The system keyboard is suppressed; MK1, the in-app keypad, writes into VA1 through the
        // input connection set next.
        VA1!!.IN!!.showSoftInputOnFocus = false
        VA1!!.setCustomObjectListener(VAUListener(true))
        VA2!!.setCustomObjectListener(VAUListener(false))
        MK1!!.setInputConnection(VA1!!.IN!!.onCreateInputConnection(EditorInfo()))

        // When PB1 reports its progress complete, the current state is stored as a condition.
        PB1!!.setOnProgressCompleteListener { saveCondition() }
        RV1!!.layoutManager = LinearLayoutManager(requireContext())
        // No drag directions and only a left swipe, so rows can be swiped away but not reordered.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                adapter!!.onSwiped(viewHolder, direction)
                adapter!!.notifyDataSetChanged()
                // Written right after the adapter handles the swipe so a removal survives
                // recreation.
                GF.saveConditionArray(eS!!, "conditions", conditions)
            }
        }).attachToRecyclerView(RV1)

        return root
    }

    /**
     * Order matters: options first because every later step reads them, setSP1 may reset isA and
     * compound before setRG1 and setInput use them, and setInput runs last to compute with the
     * final state.
     */
    override fun onResume() {
        super.onResume()
        loadPreferences()
        setOptionalControls()
        setRV1()
        setSP1()
        setRG1()
        setInput(text)
        GF.set_Ad(adView, requireContext(), isPremium)
    }

    private fun loadControls() {
        HB1 = root!!.findViewById(R.id.HB1)
        B1 = root!!.findViewById(R.id.B1)
        SP1 = root!!.findViewById(R.id.SP1)
        RG1 = root!!.findViewById(R.id.RG1)
        VA1 = root!!.findViewById(R.id.VA1)
        VA2 = root!!.findViewById(R.id.VA2)
        TV1 = root!!.findViewById(R.id.TV1)
        TV2 = root!!.findViewById(R.id.TV2)
        FA1 = root!!.findViewById(R.id.FA1)
        PB1 = root!!.findViewById(R.id.PB1)
        RV1 = root!!.findViewById(R.id.RV1)
        MK1 = root!!.findViewById(R.id.MK1)
        adView = root!!.findViewById(R.id.adView)
    }

    /**
     * Opens fresh editors on each resume; defaults match the field initialisers. conditions
     * becomes a new list read from storage, so in-memory entries not saved are dropped.
     */
    private fun loadPreferences() {
        spO = requireActivity().getSharedPreferences("options", Context.MODE_PRIVATE)
        spS = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        eO = spO!!.edit()
        eS = spS!!.edit()
        resultMode = spO!!.getInt("result_mode", 0)
        decimals = spO!!.getInt("decimals", 4)
        separator = spO!!.getInt("separator_mode", 0)
        isGauge = spO!!.getBoolean("is_gauge_pressure", false)
        dataBase = spO!!.getInt("database", 2)
        isConditions = spO!!.getBoolean("is_conditions", true)
        isComponentInfo = spO!!.getBoolean("is_component_info", true)
        isInputRange = spO!!.getBoolean("is_input_range", true)
        showInstructions = spO!!.getBoolean("show_instructions", true)
        showMenuButton = spO!!.getBoolean("show_menu_button", true)
        isPremium = spS!!.getBoolean("is_pro", false)
        conditions = GF.loadConditionArray(spS!!, "conditions").toMutableList()
    }

    /**
     * Component info shows or hides FA1 and TV2 together; the conditions option does the same for
     * PB1 and RV1.
     */
    private fun setOptionalControls() {
        HB1!!.visibility = if (showInstructions) View.VISIBLE else View.GONE
        B1!!.visibility = if (showMenuButton) View.VISIBLE else View.GONE
        PB1!!.visibility = if (isConditions) View.VISIBLE else View.GONE
        RV1!!.visibility = if (isConditions) View.VISIBLE else View.GONE
        FA1!!.visibility = if (isComponentInfo) View.VISIBLE else View.GONE
        TV2!!.visibility = if (isComponentInfo) View.VISIBLE else View.GONE
    }

    private fun setRV1() {
        // A new adapter per resume, bound to the just-reloaded list; tapping a row restores it
        // through loadCondition.
        adapter = ConditionsRecyclerAdapter(requireContext(), conditions)
        adapter!!.setConditionClickListener { loadCondition(it) }
        RV1!!.adapter = adapter
    }

    private fun setSP1() {
        // Each row pairs a compound name with its database label; Antoine rows follow Perry rows
        // in the combined list, as getPosition expects.
        val p = perry.map { Properties_Vars(it, getString(R.string.perry)) }
        val a = antoine.map { Properties_Vars(it, getString(R.string.antoine)) }
        val rows = when (dataBase) {
            0 -> p
            1 -> a
            else -> p + a
        }
        SP1!!.adapter = Properties_Class(requireActivity(), R.layout.favourite, rows.toTypedArray())
        var position = getPosition(isA, compound)
        // The stored compound belongs to a hidden database: fall back to the first row.
        if (position < 0) {
            position = 0
            // Keeps row 0 consistent with state: Antoine when only Antoine is listed, Perry
            // otherwise.
            isA = dataBase == 1
            compound = 0
        }
        // The selection callback arrives later but finds matching state, so it does nothing;
        // onResume's own setInput does the calculation.
        SP1!!.setSelection(position)
    }

    private fun setRG1() {
        // check fires the RG1 listener, and setCalculation returns at once when isV already
        // matches.
        RG1!!.check(if (isV) R.id.RB1 else R.id.RB2)
    }

    /**
     * Row of the compound in SP1 for the current database option, or -1 when it is not listed.
     */
    private fun getPosition(a: Boolean, c: Int): Int {
        // Example with a Perry list of 10: dataBase 2 maps Antoine compound 3 to row 13 and Perry
        // 3 to row 3; dataBase 0 maps any Antoine compound to -1.
        return when (dataBase) {
            0 -> if (a) -1 else c
            1 -> if (a) c else -1
            else -> if (a) perry.size + c else c
        }
    }

    private fun setCalculation(v: Boolean) {
        // A repeated report of the same mode keeps the current units and input.
        if (v == isV) return
        isV = v
        // Each mode change resets units: a temperature in K goes in for vapour pressure, a
        // pressure in bar for a boiling point.
        inputUnit = if (isV) "K" else "bar"
        resultUnit = if (isV) "bar" else "K"
        setInput(text)
    }

    /**
     * Reconfigures the input; its output value comes back through onOutputValueUpdated, which
     * sets the result.
     */
    private fun setInput(t: String) {
        text = t
        VA1!!.isLoaded = false
        // The fifth argument is K when a temperature is entered, otherwise kPa with Antoine or Pa
        // with Perry; setResult uses the same pairing for VA2. Gauge pressure is passed to VA1
        // only when its value is a pressure.
        VA1!!.setVAU(if (isV) 22 else 19, 0, t, inputUnit, if (isV) "K" else if (isA) "kPa" else "Pa",
            resultMode, decimals, separator, !isV && isGauge, false, true)
        VA1!!.isLoaded = true
        // Called after VA1 is set up so the range line reflects the current input unit.
        setInfo()
    }

    private fun setResult(v: Double) {
        val c = requireContext()
        // A NaN input stays NaN without calling VP; otherwise isV and isA choose one of four
        // calculations on the compound index.
        val r = if (v.isNaN()) Double.NaN
        else if (isV) {
            if (isA) VP.getAntoineVapourPressure(c, compound, v) else VP.getPerryVapourPressure(c, compound, v)
        } else {
            if (isA) VP.getAntoineBoilingPoint(c, compound, v) else VP.getPerryBoilingPoint(c, compound, v)
        }
        // Mirrors setInput: VA2 gets K or the database's pressure unit, and takes the gauge flag
        // only when the result is a pressure.
        VA2!!.setVAU(if (isV) 19 else 22, 1, r, if (!isV) "K" else if (isA) "kPa" else "Pa", resultUnit,
            resultMode, decimals, separator, false, isV && isGauge, true)
    }

    private fun setInfo() {
        val c = requireContext()
        // Indexes antoine or perry by compound, so compound must fit the list isA selects;
        // setSP1's fallback and loadCondition's position check keep it so.
        if (isA) {
            FA1!!.setData(antoine[compound], getString(R.string.antoine))
            TV2!!.text = VP.getAntoineConstants(c, compound)
        } else {
            FA1!!.setData(perry[compound], getString(R.string.perry))
            TV2!!.text = VP.getPerryConstants(c, compound)
        }
        // Antoine has no valid range.
        if (isInputRange && !isA) {
            TV1!!.visibility = View.VISIBLE
            // The range is formatted in inputUnit, which is why onUnitUpdated calls setInfo again.
            TV1!!.text = if (isV) VP.getPerryTRange(c, compound, inputUnit, resultMode, decimals, separator)
            else VP.getPerryPRange(c, compound, inputUnit, resultMode, decimals, separator)
        } else {
            TV1!!.visibility = View.GONE
        }
    }

    private fun saveCondition() {
        // Appends a snapshot of the full state and saves the list at once, so a recreated screen
        // still lists it.
        conditions.add(Condition(isA, isV, compound, text, inputUnit, resultUnit))
        GF.saveConditionArray(eS!!, "conditions", conditions)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * State is set before setSelection, so the delayed spinner callback sees no change.
     */
    private fun loadCondition(c: Condition) {
        val position = getPosition(c.isA, c.compound)
        // A condition whose database is hidden by the current option is ignored and no state
        // changes.
        if (position < 0) return
        isA = c.isA
        isV = c.isV
        compound = c.compound
        // Units are restored before setInput so VA1 is configured with the saved unit, not the
        // mode default.
        inputUnit = c.U1
        resultUnit = c.U2
        SP1!!.setSelection(position)
        // isV is already set, so the radio callback's setCalculation returns early and leaves the
        // restored units alone.
        setRG1()
        setInput(c.V1)
    }

    private fun openMenu() {
        GF.bounceButtonB(B1!!)
        try {
            // Any exception from finding or opening the drawer is caught, leaving the button
            // without effect.
            requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
        } catch (e: Exception) {
        }
    }

    /**
     * One instance per ValueAndUnit: input is true for VA1 and false for VA2. Only VA1's value,
     * output and unit reports change state here; VA2 reports only its unit, and either one can
     * toggle gauge pressure.
     */
    private inner class VAUListener(val input: Boolean) : ValueAndUnit.MyListener {
        override fun onInputValueUpdated(value: String?) {
            // A null value is stored as an empty string.
            if (input) text = value ?: ""
        }

        override fun onOutputValueUpdated(value: Double) {
            // Only VA1's computed value starts setResult; VA2's reports are ignored, so filling
            // VA2 starts no further calculation.
            if (input) setResult(value)
        }

        override fun onUnitUpdated(unit: String) {
            if (input) {
                inputUnit = unit
                setInfo()
            } else {
                resultUnit = unit
            }
        }

        override fun onGaugePressureUpdated(value: Boolean) {
            isGauge = value
            // Saved with commit at once, so the option is kept for the next loadPreferences.
            eO!!.putBoolean("is_gauge_pressure", value)
            eO!!.commit()
        }

        override fun onFocusOn(i: EditText) {
            // The keypad is rebound to whichever EditText gains focus.
            MK1!!.setInputConnection(i.onCreateInputConnection(EditorInfo()))
        }

        override fun onFocusOff() {}

        override fun onClickValue() {}
    }
}
