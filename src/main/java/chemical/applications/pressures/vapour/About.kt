package chemical.applications.pressures.vapour

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdView

class About : Fragment() {
    var root :View? = null
    var A1: Button? = null
    val GF: GeneralFunctions  = GeneralFunctions()
    lateinit var adView: AdView
    var prefs: SharedPreferences? = null
    var prefEditor: SharedPreferences.Editor? = null
    var isPremium: Boolean? = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.about, container, false)

        // Controls must be bound before set_Ad runs, because adView is lateinit and reading it
        // earlier throws UninitializedPropertyAccessException.
        loadControls()
        // Preferences are read before the ad call so isPremium holds the stored "is_pro" flag
        // rather than its false default.
        loadPreferences()
        GF.set_Ad(adView,requireContext(),isPremium!!)

        // A1 is non-null here only because loadControls ran first; a layout without R.id.A01 fails
        // at this line.
        A1!!.setOnClickListener {
            contact()
        }

        return root
    }



    fun loadPreferences() {
        prefs = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefEditor = prefs!!.edit()


        // A missing "is_pro" key reads as false, so a fresh install counts as not premium.
        isPremium = prefs!!.getBoolean("is_pro",false)


    }

    fun loadControls() {
        A1 = root!!.findViewById(R.id.A01)
        adView = root!!.findViewById(R.id.adView)
    }

    private fun sendEmail(recipient: String, subject: String, message: String) {
        /*ACTION_SEND action to launch an email client installed on your Android device.*/
        val mIntent = Intent(Intent.ACTION_SEND)
        /*To send an email you need to specify mailto: as URI using setData() method
        and data type will be to text/plain using setType() method*/
        mIntent.data = Uri.parse("mailto:")
        // Setting type after data clears the mailto: data, because Intent.setType resets the data
        // URI.
        mIntent.type = "text/plain"
        // put recipient email in intent
        /* recipient is put as array because the extra expects a list of addresses*/
        mIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        //put the Subject in the intent
        mIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        //put the message in the intent
        mIntent.putExtra(Intent.EXTRA_TEXT, message)
        // Wrapping the chooser in a try keeps a failed launch from crashing the fragment and shows
        // the message as a toast instead.
        try {
            //start email intent
            startActivity(Intent.createChooser(mIntent, "Choose Email Client..."))
        } catch (e: Exception) {
            //if any thing goes wrong for example no email client application or any exception
            //get and show exception message
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    fun contact(){
        val subject = getString(R.string.contact_subject)
        val message = getString(R.string.contact_message)
        sendEmail("contact@mail.example",subject,message)
    }







}
