/*
 * A compound view that shows a component name and its database name in two text views inflated
 * from the favourite layout.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class Favourite @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    var FC: TextView? = null
    var DB: TextView? = null
    var component = ""
    var database = ""

    private fun init(context: Context?) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.favourite, this, true)
        FC = findViewById<View>(R.id.favourite_component) as TextView
        DB = findViewById<View>(R.id.favourite_database) as TextView
    }
    /**
     * Stores both strings in the public fields and displays them; the text views already exist
     * because the init block inflates them during construction.
     */
    fun setData(c: String, d: String ){
        component = c
        database = d
        FC!!.text = component

        DB!!.text = database
    }

    init {
        init(context)
    }
}
