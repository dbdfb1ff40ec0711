/*
 * A fragment that shows the apps layout with an ad banner whose display depends on the stored
 * premium flag.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdView

class Apps : Fragment() {
    private var root : View? = null
    val GF = GeneralFunctions()
    lateinit var adView: AdView
    private var prefs: SharedPreferences? = null
    private var prefEditor: SharedPreferences.Editor? = null
    private var isPremium = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.apps, container, false)

        // Both calls must come before set_Ad: loadControls assigns the lateinit adView, and
        // loadPreferences sets isPremium.
        loadControls()
        loadPreferences()

        GF.set_Ad(adView,requireContext(),isPremium)

        return root
    }

    private fun loadControls() {
        adView = root!!.findViewById(R.id.adView)
    }

    private fun loadPreferences() {
        prefs = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefEditor = prefs!!.edit()


        // Reads the is_pro key from the private settings file, defaulting to false when it was
        // never saved.
        isPremium = prefs!!.getBoolean("is_pro",false)



    }
}
