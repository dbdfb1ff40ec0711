/*
 * A numeric keypad view that types into whatever InputConnection it is given. On construction it
 * inflates its layout, sets itself as the click listener of every key and fills keyValues with the
 * text each key types. Each click then goes through onClick, which handles delete and clear-all
 * itself and looks up the text for all other keys. No key sends anything until setInputConnection
 * has been called with a non-null connection.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

/**
 * JvmOverloads creates the (Context, AttributeSet) constructor that XML layout inflation needs.
 */
class MyKeyboard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {
    private val GF: GeneralFunctions = GeneralFunctions()

    private var inputConnection: InputConnection? = null
    /**
     * Maps a key's view id to the text it commits. Delete and clear-all have no entry because
     * onClick handles them first.
     */
    private val keyValues = SparseArray<String>()

    private var button1: Button? = null
    private var button2: Button? = null
    private var button3: Button? = null
    private var button4: Button? = null
    private var button5: Button? = null
    private var button6: Button? = null
    private var button7: Button? = null
    private var button8: Button? = null
    private var button9: Button? = null
    private var button0: Button?  = null
    private var buttonE: Button? = null
    private var buttonC: Button? = null
    private var buttonD: Button? = null
    private var buttonM: Button? = null
    private var buttonDelete: ImageButton? = null
    private var buttonAC: Button? = null

    override fun onClick(view: View) {

        // This runs for every click, even when no connection is set.
        GF.pressButtonA(view)

        if (inputConnection == null) {
            return
        } else if (view.id == R.id.button_delete) {
            // With no selection, one character before the cursor is deleted. With a selection,
            // committing an empty string replaces it.
            if (TextUtils.isEmpty(inputConnection!!.getSelectedText(0))) {
                inputConnection!!.deleteSurroundingText(1, 0)
            } else {
                inputConnection!!.commitText("", 1)
            }
        } else if (view.id == R.id.button_clear_all) {
            // The full text length is an upper bound for both the before and after reads. For
            // example, with "12.5" and the cursor after "12", the reads return "12" and ".5", so
            // deleteSurroundingText(2, 2) removes all four characters.
            val allText = inputConnection!!.getExtractedText(ExtractedTextRequest(),0).text
            val textBefore = inputConnection!!.getTextBeforeCursor(allText.length, 0)
            val textAfter = inputConnection!!.getTextAfterCursor(allText.length, 0)
            inputConnection!!.deleteSurroundingText(textBefore!!.length, textAfter!!.length)
        } else {
            // The key's view id selects the text to commit.
            val string = keyValues[view.id]
            inputConnection!!.commitText(string, 1)
        }
    }

    /**
     * A null value turns the keypad back into a no-op.
     */
    fun setInputConnection(ic: InputConnection?) {
        inputConnection = ic
    }

    private fun init(context: Context, attributeSet: AttributeSet?) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.keyboard, this, true) // true => attach inflated view to this layout
        // Each id must exist in R.layout.keyboard, or the !! call throws during construction.
        button1 = findViewById<Button>(R.id.button_1)
        button1!!.setOnClickListener(this)

        button2 = findViewById<Button>(R.id.button_2)
        button2!!.setOnClickListener(this)

        button3 = findViewById<Button>(R.id.button_3)
        button3!!.setOnClickListener(this)

        button4 = findViewById<Button>(R.id.button_4)
        button4!!.setOnClickListener(this)

        button5 = findViewById<Button>(R.id.button_5)
        button5!!.setOnClickListener(this)

        button6 = findViewById<Button>(R.id.button_6)
        button6!!.setOnClickListener(this)

        button7 = findViewById<Button>(R.id.button_7)
        button7!!.setOnClickListener(this)

        button8 = findViewById<Button>(R.id.button_8)
        button8!!.setOnClickListener(this)

        button9 = findViewById<Button>(R.id.button_9)
        button9!!.setOnClickListener(this)

        button0 = findViewById<Button>(R.id.button_0)
        button0!!.setOnClickListener(this)

        buttonE = findViewById<Button>(R.id.button_e)
        buttonE!!.setOnClickListener(this)

        buttonC = findViewById<Button>(R.id.button_comma)
        buttonC!!.setOnClickListener(this)

        buttonD = findViewById<Button>(R.id.button_dot)
        buttonD!!.setOnClickListener(this)

        buttonM = findViewById<Button>(R.id.button_minus)
        buttonM!!.setOnClickListener(this)

        buttonDelete = findViewById<ImageButton>(R.id.button_delete)
        buttonDelete!!.setOnClickListener(this)

        buttonAC = findViewById<Button>(R.id.button_clear_all)
        buttonAC!!.setOnClickListener(this)

        // These id-to-text pairs must match the keys wired above, so that onClick finds a value
        // for every key except delete and clear-all.
        keyValues.put(R.id.button_1, "1")
        keyValues.put(R.id.button_2, "2")
        keyValues.put(R.id.button_3, "3")
        keyValues.put(R.id.button_4, "4")
        keyValues.put(R.id.button_5, "5")
        keyValues.put(R.id.button_6, "6")
        keyValues.put(R.id.button_7, "7")
        keyValues.put(R.id.button_8, "8")
        keyValues.put(R.id.button_9, "9")
        keyValues.put(R.id.button_0, "0")
        keyValues.put(R.id.button_e, "E")
        keyValues.put(R.id.button_comma, ",")
        keyValues.put(R.id.button_dot, ".")
        keyValues.put(R.id.button_minus, "-")
    }

    /**
     * This block runs after the property initializers declared above it, so keyValues exists
     * before init fills it.
     */
    init {
        init(context, attrs)
    }
}
