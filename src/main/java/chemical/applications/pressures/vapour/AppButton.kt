/*
 * A card view that shows another app's logo and title and offers download, rate and share actions
 * for it. Construction inflates the app_button layout into this view, reads the title, package
 * suffix and initials from XML attributes, and then wires each child view. Download and rate both
 * open the store page for the package, while share opens a text chooser with a store link. Each
 * tap first plays GF's bounce on the tapped view.
 */
package chemical.applications.pressures.vapour

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

class AppButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private var IV1: ImageView? = null
    private var LL1: LinearLayout? = null
    private var TV1: TextView? = null
    private var B1: Button? = null
    private var B2: Button? = null
    private var B3: Button? = null
    /**
     * Holds the styled attributes only while init reads them. It is recycled right after, so it
     * must not be used later, and it stays uninitialized when no attributes are given.
     */
    lateinit var sa: TypedArray
    private val GF: GeneralFunctions = GeneralFunctions()
    private var style: String? = ""
    private var title: String? = ""
    private var appPackage: String? = ""
    private var initials: String? = ""

    private fun init(context: Context?, attrs: AttributeSet?) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.app_button, this, true)
        if(attrs != null) {
            sa = context!!.obtainStyledAttributes(attrs, R.styleable.AppButton,0,0)
            style = sa.getString(R.styleable.AppButton_style).toString()
            title = sa.getString(R.styleable.AppButton_title).toString()
            appPackage = sa.getString(R.styleable.AppButton_appPackage).toString()
            initials = sa.getString(R.styleable.AppButton_initials).toString()
            sa.recycle()
        }
        IV1 = findViewById<View>(R.id.shape) as ImageView
        LL1 = findViewById<View>(R.id.test) as LinearLayout
        TV1 = findViewById<View>(R.id.app_title) as TextView
        B1 = findViewById<View>(R.id.app_download) as Button
        B2 = findViewById<View>(R.id.app_rate) as Button
        B3 = findViewById<View>(R.id.app_share) as Button
        IV1!!.setImageDrawable(Theme.getAppLogo(context!!,initials!!))
        TV1!!.text = title
        // Tapping the logo bounces its parent, and the cast requires that parent to be a
        // RelativeLayout in the layout.
        IV1!!.setOnClickListener { GF.bounceButtonC(IV1!!.parent as RelativeLayout) }
        B1!!.setOnClickListener {
            GF.bounceButtonC(B1!!)
            goApp(appPackage!!)
        }
        B2!!.setOnClickListener {
            GF.bounceButtonC(B2!!)
            goApp(appPackage!!)
        }

        B3!!.setOnClickListener {
            GF.bounceButtonC(B3!!)
            shareApp(title!!,appPackage!!)
        }
    }

    private fun goApp(b: String) {
        // Without a store app nothing opens the market link, and the tap does nothing.
        try {
       context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=chemical.applications.$b")
            )
        )
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * The subject is a (the title), and b is the package suffix appended to the store web link;
     * trimIndent strips leading indentation from b. Any failure, such as no app handling the
     * chooser, is swallowed silently.
     */
    private fun shareApp(a: String, b: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, a)
            val link = "\n" + context.getString(R.string.recommend_app) + "\n\n"
            intent.putExtra(Intent.EXTRA_TEXT, link + "https://play.google" +
                    ".com/store/apps/details?id=chemical.applications." + b.trimIndent())
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_one)))
        } catch (e: Exception) {
        }
    }
    /**
     * This runs after the property initializers above it, so the values init assigns are not
     * overwritten; declaring those properties below this block would reset them.
     */
    init {
        init(context, attrs)
    }


}
