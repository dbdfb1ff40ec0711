/*
 * Custom header bar: it inflates the header layout into itself and takes its title from the XML
 * attributes. It then shows the logo for the theme colour stored in the "options" preferences and
 * sets that logo spinning endlessly.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class Header @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout( context, attrs, defStyleAttr )
{
    private lateinit var titleText: TextView
    private lateinit var iconView: ImageView
    private var title: String? = null
    val GF = GeneralFunctions()
    lateinit var sa: TypedArray
    var root: View? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.header,this,true)
        if( attrs != null ) {
            // Attributes are read through the TitleSeparator styleable; index 1 supplies the
            // title, and the array is recycled right after.
            sa = context.obtainStyledAttributes( attrs, R.styleable.TitleSeparator, 0, 0)
            title = sa.getString(1)
            sa.recycle()
        }

        titleText = findViewById(R.id.h_TV1)
        iconView = findViewById(R.id.h_IV1)
        val spS: SharedPreferences = context.getSharedPreferences("options", MODE_PRIVATE)
        // Falls back to "green" when no theme colour has been saved.
        val theme = spS.getString("theme_color", "green").toString()
        iconView.setImageDrawable(Theme.getLogo(context, theme))
        titleText.setText(title!!)
        GF.spinView(iconView)
    }
}
