/*
 * A compound view wrapping a single CheckBox inflated from the checkbox layout, which reports user
 * taps and long presses to one registered MyListener.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout

class Checkbox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    var CB: CheckBox? = null
    var property = ""
    private var checkedTextViewListener: MyListener? = null
    private fun MyCustomObjectListener() {
        checkedTextViewListener = null
    }

    interface MyListener {
        fun onCheckedUpdated(checked: Boolean)
        fun onLongClick()
    }

    fun setCustomObjectListener(listener: MyListener?) {
        this.checkedTextViewListener = listener
    }

    /**
     * Sets the label and state in code; changing isChecked here does not fire the click listener,
     * so the registered listener is not told.
     */
    fun setCB(title: String, checked: Boolean){
        property = title
        CB!!.text = title
        CB!!.isChecked = checked
    }

    private fun init(context: Context?) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.checkbox, this, true)
        CB = findViewById<View>(R.id.CB) as CheckBox
        // The CheckBox toggles before its click listener runs, so the reported value is the new
        // state.
        CB!!.setOnClickListener { v ->
            if (checkedTextViewListener != null) checkedTextViewListener?.onCheckedUpdated(CB!!.isChecked)
        }
      // Returning true consumes the long press, so no click or toggle follows it.
      CB!!.setOnLongClickListener { v ->
            if (checkedTextViewListener != null) checkedTextViewListener?.onLongClick()
            true
        }
    }

    init {
        init(context)
    }
}
