/*
 * Compound view that inflates a title layout into itself, reads a title and a left-bar flag from
 * XML attributes, and shows the text with the bar visible or gone; set_Title later replaces the
 * text through the TextView found in the initializer.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class TitleSeparator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    lateinit var sa: TypedArray
    var title: String? = null
    var leftBar = false
    var TV1: TextView? = null
    var LB1: View? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.title_section, this, true)
        if (attrs != null) {
            sa = context.obtainStyledAttributes(attrs, R.styleable.TitleSeparator, 0, 0)
            // Attributes are read by index, so index 1 must be the title and index 0 the left-bar
            // flag in R.styleable.TitleSeparator's order.
            title = sa.getString(1)
            leftBar = sa.getBoolean(0, false)
            // The TypedArray is recycled right after reading, so sa must not be read again
            // afterwards.
            sa.recycle()
        }
        TV1 = findViewById(R.id.title)
        LB1 = findViewById(R.id.LB1)
        TV1!!.text = title!!
        if (leftBar) {
            LB1!!.visibility = VISIBLE
        } else {
            LB1!!.visibility = GONE
        }
    }

    fun set_Title(t: String) {
        TV1!!.text = t
    }
}
