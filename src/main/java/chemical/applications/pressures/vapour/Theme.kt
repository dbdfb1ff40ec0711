/*
 * Turns the user's saved appearance choices into Android style resources, launcher component
 * states and logo drawables. Four methods read the private preferences file "options": the string
 * "theme_color" and the ints "theme_style" and "theme_icon". The other methods take a colour
 * string or a style number from the caller. Most lookups are a when over the same twenty lowercase
 * colour names, and most fall back to green. onActivityCreateSetTheme has to run before an
 * activity inflates its views, and changeToTheme switches the enabled launcher component and then
 * restarts the activity so that the theme is applied again. The IconColour entries name the
 * components that setIcon enables or disables.
 */
package chemical.applications.pressures.vapour

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

object Theme {

    /**
     * Stored "theme_style" value for the light branch. Each theme lookup treats 0 as light and any
     * other integer as dark, so a stored 2 or -1 also gives a dark theme.
     */
    private val DEFAULT_STYLE           = 0
    /**
     * Stored "theme_icon" value used when the key is absent. In setIconStyle, 1 selects the PT
     * entries and 0 selects the C entries.
     */
    private val DEFAULT_ICON_STYLE      = 1
    /**
     * Used only when "theme_color" has never been written. It is one of the twenty colour keys, so
     * a fresh install matches a real branch instead of an else branch.
     */
    private val DEFAULT_COLOR           = "green"
    /**
     * Chosen by setIconStyle's C branch when the colour string matches none of the twenty keys.
     */
    private val DEFAULT_ICON_C_COLOR    = IconColour.CGreen
    /**
     * Chosen by setIconStyle's PT branch when the colour string matches none of the twenty keys.
     */
    private val DEFAULT_ICON_PT_COLOR   = IconColour.PTGreen
    /**
     * Only getActiveTheme returns this constant. onActivityCreateSetTheme and getTheme write the
     * same green styles as literals, so editing this value alone changes only getActiveTheme's
     * fallback.
     */
    private val DEFAULT_DARK_THEME      = R.style.AppTheme_Dark_Green
    /**
     * Light counterpart of DEFAULT_DARK_THEME, with the same scope: only getActiveTheme's
     * unknown-colour branch uses it.
     */
    private val DEFAULT_LIGHT_THEME     = R.style.AppTheme_Light_Green
    /**
     * Fallback drawable for getLogo, and also for the C branch of getAppLogo. The C branch
     * therefore returns this small logo rather than a full one when the colour is unknown.
     */
    private val DEFAULT_C_LOGO          = R.drawable.ic_c_green
    private val DEFAULT_PT_LOGO         = R.drawable.ic_pt_green


    /**
     * Applies the stored colour and icon style to the launcher components, then replaces the
     * running activity with a fresh instance of the same class. The new instance goes through
     * creation again and can pick up a changed theme there. Callers should save "theme_color" and
     * "theme_icon" before calling, because both are read here rather than passed in.
     */
    fun changeToTheme(activity: Activity) {
        // MODE_PRIVATE is the plain Context constant reached through AppCompatActivity. The file
        // name "options" has to match the one used by every other reader and by whatever code
        // writes these keys.
        val settings = activity.getSharedPreferences("options", AppCompatActivity.MODE_PRIVATE)
        // The string template turns the nullable result into a non-null String. A stored null
        // becomes the text "null", which matches no colour and takes the else branches downstream.
        val tc = "${settings.getString("theme_color", DEFAULT_COLOR)}"
        val ti = settings.getInt("theme_icon", DEFAULT_ICON_STYLE)

        // Runs before finish so that the component states are changed while this activity still
        // exists. A "theme_icon" value other than 0 or 1 leaves all components as they were.
        setIconStyle(activity, ti, tc)

        // finish followed by startActivity recreates the screen. The new Intent carries no extras,
        // so anything the original launch intent held is not passed to the new instance.
        activity.finish()
        activity.startActivity(Intent(activity, activity.javaClass))
    }

    /**
     * Calls setTheme with the style chosen by the stored style and colour. Android applies a theme
     * set this way only to views inflated afterwards, so callers must run this before
     * setContentView. The choice here matches what getActiveTheme returns with forceLight false,
     * except that the fallbacks are written as literals.
     */
    fun onActivityCreateSetTheme(activity : Activity)
    {
        val settings = activity.getSharedPreferences("options", AppCompatActivity.MODE_PRIVATE)
        val tc = "${settings.getString("theme_color", DEFAULT_COLOR)}"
        val ts = settings.getInt("theme_style", DEFAULT_STYLE)

        // Example: with "theme_style" = 0 and "theme_color" = "mint" the result is
        // AppTheme_Light_Mint. With "theme_style" = 1 and the same colour it is
        // AppTheme_Dark_Mint.
        when(ts) {
            0 -> { //LIGHT THEME
                // Colour keys are compared exactly, including case and the single space in names
                // like "gray blue". "Gray Blue" or "grayblue" falls through to the green light
                // theme.
                when (tc) {
                    "cerulean" -> activity.setTheme(R.style.AppTheme_Light_Cerulean)
                    "coral" -> activity.setTheme(R.style.AppTheme_Light_Coral)
                    "pink" -> activity.setTheme(R.style.AppTheme_Light_Pink)
                    "blue" -> activity.setTheme(R.style.AppTheme_Light_Blue)
                    "cian" -> activity.setTheme(R.style.AppTheme_Light_Cian)
                    "green" -> activity.setTheme(R.style.AppTheme_Light_Green)
                    "mint" -> activity.setTheme(R.style.AppTheme_Light_Mint)
                    "aqua green" -> activity.setTheme(R.style.AppTheme_Light_AquaGreen)
                    "sky magenta" -> activity.setTheme(R.style.AppTheme_Light_SkyMagenta)
                    "red" -> activity.setTheme(R.style.AppTheme_Light_Red)
                    "orange" -> activity.setTheme(R.style.AppTheme_Light_Orange)
                    "yellow" -> activity.setTheme(R.style.AppTheme_Light_Yellow)
                    "purple" -> activity.setTheme(R.style.AppTheme_Light_Purple)
                    "olivine" -> activity.setTheme(R.style.AppTheme_Light_Olivine)
                    "brown" -> activity.setTheme(R.style.AppTheme_Light_Brown)
                    "gray" -> activity.setTheme(R.style.AppTheme_Light_Gray)
                    "gray blue" -> activity.setTheme(R.style.AppTheme_Light_GrayBlue)
                    "deep blue" -> activity.setTheme(R.style.AppTheme_Light_DeepBlue)
                    "cherry" -> activity.setTheme(R.style.AppTheme_Light_Cherry)
                    "glaucous" -> activity.setTheme(R.style.AppTheme_Light_Glaucous)
                    else -> activity.setTheme(R.style.AppTheme_Light_Green)
                }
            }
            else ->{ //DARK THEME
                // Same twenty keys as the light branch. Unknown colours, including the text
                // "null", give AppTheme_Dark_Green.
                when (tc) {
                    "cerulean" -> activity.setTheme(R.style.AppTheme_Dark_Cerulean)
                    "coral" -> activity.setTheme(R.style.AppTheme_Dark_Coral)
                    "pink" -> activity.setTheme(R.style.AppTheme_Dark_Pink)
                    "blue" -> activity.setTheme(R.style.AppTheme_Dark_Blue)
                    "cian" -> activity.setTheme(R.style.AppTheme_Dark_Cian)
                    "green" -> activity.setTheme(R.style.AppTheme_Dark_Green)
                    "mint" -> activity.setTheme(R.style.AppTheme_Dark_Mint)
                    "aqua green" -> activity.setTheme(R.style.AppTheme_Dark_AquaGreen)
                    "sky magenta" -> activity.setTheme(R.style.AppTheme_Dark_SkyMagenta)
                    "red" -> activity.setTheme(R.style.AppTheme_Dark_Red)
                    "orange" -> activity.setTheme(R.style.AppTheme_Dark_Orange)
                    "yellow" -> activity.setTheme(R.style.AppTheme_Dark_Yellow)
                    "purple" -> activity.setTheme(R.style.AppTheme_Dark_Purple)
                    "olivine" -> activity.setTheme(R.style.AppTheme_Dark_Olivine)
                    "brown" -> activity.setTheme(R.style.AppTheme_Dark_Brown)
                    "gray" -> activity.setTheme(R.style.AppTheme_Dark_Gray)
                    "gray blue" -> activity.setTheme(R.style.AppTheme_Dark_GrayBlue)
                    "deep blue" -> activity.setTheme(R.style.AppTheme_Dark_DeepBlue)
                    "cherry" -> activity.setTheme(R.style.AppTheme_Dark_Cherry)
                    "glaucous" -> activity.setTheme(R.style.AppTheme_Dark_Glaucous)
                    else -> activity.setTheme(R.style.AppTheme_Dark_Green)
                }
            }
        }
    }

    /**
     * Returns the style resource id for the stored colour and style without applying it, so the
     * caller can pass it to a dialog, a ContextThemeWrapper or setTheme. forceLight is for callers
     * that need the light variant of the current colour whatever style is stored.
     */
    @StyleRes
    fun getActiveTheme(context: Context, forceLight: Boolean = false): Int {

        val settings = context.getSharedPreferences("options", AppCompatActivity.MODE_PRIVATE)
        val tc = "${settings.getString("theme_color", DEFAULT_COLOR)}"
        var ts = settings.getInt("theme_style", DEFAULT_STYLE)

        // Example: stored "theme_style" = 1 and "theme_color" = "coral" give AppTheme_Dark_Coral.
        // With forceLight true, ts becomes 0 and the result is AppTheme_Light_Coral. The stored
        // preference itself is not changed.
        if(forceLight)
        {
            ts = 0
        }

        // Both branches return, so the when is exhaustive through its else. Any non-zero style
        // that was not overridden ends in the dark table.
        when(ts)
        {
            0 -> //LIGHT THEME
            {
                // Unknown colours return DEFAULT_LIGHT_THEME, which is AppTheme_Light_Green.
                return when(tc) {
                    "cerulean" -> R.style.AppTheme_Light_Cerulean
                    "coral" -> R.style.AppTheme_Light_Coral
                    "pink" -> R.style.AppTheme_Light_Pink
                    "blue" -> R.style.AppTheme_Light_Blue
                    "cian" -> R.style.AppTheme_Light_Cian
                    "green" -> R.style.AppTheme_Light_Green
                    "mint" -> R.style.AppTheme_Light_Mint
                    "aqua green" -> R.style.AppTheme_Light_AquaGreen
                    "sky magenta" -> R.style.AppTheme_Light_SkyMagenta
                    "red" -> R.style.AppTheme_Light_Red
                    "orange" -> R.style.AppTheme_Light_Orange
                    "yellow" -> R.style.AppTheme_Light_Yellow
                    "purple" -> R.style.AppTheme_Light_Purple
                    "olivine" -> R.style.AppTheme_Light_Olivine
                    "brown" -> R.style.AppTheme_Light_Brown
                    "gray" -> R.style.AppTheme_Light_Gray
                    "gray blue" -> R.style.AppTheme_Light_GrayBlue
                    "deep blue" -> R.style.AppTheme_Light_DeepBlue
                    "cherry" -> R.style.AppTheme_Light_Cherry
                    "glaucous" -> R.style.AppTheme_Light_Glaucous
                    else -> DEFAULT_LIGHT_THEME
                }
            }
            else -> //DARK THEME
            {
                // Unknown colours return DEFAULT_DARK_THEME, which is AppTheme_Dark_Green.
                return when(tc) {
                    "cerulean" -> R.style.AppTheme_Dark_Cerulean
                    "coral" -> R.style.AppTheme_Dark_Coral
                    "pink" -> R.style.AppTheme_Dark_Pink
                    "blue" -> R.style.AppTheme_Dark_Blue
                    "cian" -> R.style.AppTheme_Dark_Cian
                    "green" -> R.style.AppTheme_Dark_Green
                    "mint" -> R.style.AppTheme_Dark_Mint
                    "aqua green" -> R.style.AppTheme_Dark_AquaGreen
                    "sky magenta" -> R.style.AppTheme_Dark_SkyMagenta
                    "red" -> R.style.AppTheme_Dark_Red
                    "orange" -> R.style.AppTheme_Dark_Orange
                    "yellow" -> R.style.AppTheme_Dark_Yellow
                    "purple" -> R.style.AppTheme_Dark_Purple
                    "olivine" -> R.style.AppTheme_Dark_Olivine
                    "brown" -> R.style.AppTheme_Dark_Brown
                    "gray" -> R.style.AppTheme_Dark_Gray
                    "gray blue" -> R.style.AppTheme_Dark_GrayBlue
                    "deep blue" -> R.style.AppTheme_Dark_DeepBlue
                    "cherry" -> R.style.AppTheme_Dark_Cherry
                    "glaucous" -> R.style.AppTheme_Dark_Glaucous
                    else -> DEFAULT_DARK_THEME
                }
            }
        }
    }

    /**
     * Picks one IconColour from an icon style and a colour string, then hands it to setIcon. The
     * pair (1, "red") selects PTRed and (0, "red") selects CRed. The theme parameter is the colour
     * key, not a style resource.
     */
    fun setIconStyle(activity : Activity, style : Int, theme : String)
    {
        // There is no else branch, so any style other than 0 or 1 makes no call to setIcon and
        // leaves every component in its current state.
        when(style)
        {
            0 -> //C
            {
                // Each colour maps to the C-prefixed entry with the matching name. An unmatched
                // string uses DEFAULT_ICON_C_COLOR, which is CGreen.
                when(theme) {
                    "cerulean" -> setIcon(activity, IconColour.CCerulean)
                    "coral" -> setIcon(activity, IconColour.CCoral)
                    "pink" -> setIcon(activity, IconColour.CPink)
                    "blue" -> setIcon(activity, IconColour.CBlue)
                    "cian" -> setIcon(activity, IconColour.CCian)
                    "green" -> setIcon(activity, IconColour.CGreen)
                    "mint" -> setIcon(activity, IconColour.CMint)
                    "aqua green" -> setIcon(activity, IconColour.CAquaGreen)
                    "sky magenta" -> setIcon(activity, IconColour.CSkyMagenta)
                    "red" -> setIcon(activity, IconColour.CRed)
                    "orange" -> setIcon(activity, IconColour.COrange)
                    "yellow" -> setIcon(activity, IconColour.CYellow)
                    "purple" -> setIcon(activity, IconColour.CPurple)
                    "olivine" -> setIcon(activity, IconColour.COlivine)
                    "brown" -> setIcon(activity, IconColour.CBrown)
                    "gray" -> setIcon(activity, IconColour.CGray)
                    "gray blue" -> setIcon(activity, IconColour.CGrayBlue)
                    "deep blue" -> setIcon(activity, IconColour.CDeepBlue)
                    "cherry" -> setIcon(activity, IconColour.CCherry)
                    "glaucous" -> setIcon(activity, IconColour.CGlaucous)
                    else -> setIcon(activity, DEFAULT_ICON_C_COLOR)
                }
            }//C
            // PT branch. It is the default when "theme_icon" was never saved, because
            // DEFAULT_ICON_STYLE is 1.
            1 -> //PT
            {
                // Mirrors the C table with PT-prefixed entries. An unmatched string uses
                // DEFAULT_ICON_PT_COLOR, which is PTGreen.
                when(theme) {
                    "cerulean" -> setIcon(activity, IconColour.PTCerulean)
                    "coral" -> setIcon(activity, IconColour.PTCoral)
                    "pink" -> setIcon(activity, IconColour.PTPink)
                    "blue" -> setIcon(activity, IconColour.PTBlue)
                    "cian" -> setIcon(activity, IconColour.PTCian)
                    "green" -> setIcon(activity, IconColour.PTGreen)
                    "mint" -> setIcon(activity, IconColour.PTMint)
                    "aqua green" -> setIcon(activity, IconColour.PTAquaGreen)
                    "sky magenta" -> setIcon(activity, IconColour.PTSkyMagenta)
                    "red" -> setIcon(activity, IconColour.PTRed)
                    "orange" -> setIcon(activity, IconColour.PTOrange)
                    "yellow" -> setIcon(activity, IconColour.PTYellow)
                    "purple" -> setIcon(activity, IconColour.PTPurple)
                    "olivine" -> setIcon(activity, IconColour.PTOlivine)
                    "brown" -> setIcon(activity, IconColour.PTBrown)
                    "gray" -> setIcon(activity, IconColour.PTGray)
                    "gray blue" -> setIcon(activity, IconColour.PTGrayBlue)
                    "deep blue" -> setIcon(activity, IconColour.PTDeepBlue)
                    "cherry" -> setIcon(activity, IconColour.PTCherry)
                    "glaucous" -> setIcon(activity, IconColour.PTGlaucous)
                    else -> setIcon(activity, DEFAULT_ICON_PT_COLOR)
                }
            }
        }
    }

    /**
     * Asks the package manager to enable the component for targetColour and disable the component
     * for each of the other 39 entries. The result is meant to be one active launcher entry.
     */
    private fun setIcon(activity : Activity, targetColour : IconColour)
    {
        // Walks every entry, not just the old and new ones. The current state does not have to be
        // known, and any components left enabled by an earlier run are also switched off.
        IconColour.entries.forEach {
            // The comparison is by enum identity, so exactly one entry gets ENABLED and all others
            // get DISABLED.
            val state = if(it == targetColour) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // Each call has its own try, so a failure for one component name is swallowed and the
            // loop goes on to the rest. Such a failure is not reported to the caller.
            try {
                // The component class name is the package plus "." plus the enum name; for
                // example, CGreen becomes "chemical.applications.pressures.vapour.CGreen".
                // DONT_KILL_APP asks the system to keep the app's process running while the
                // component state changes.
                activity.packageManager.setComponentEnabledSetting(ComponentName("chemical.applications.pressures.vapour", "chemical.applications.pressures.vapour." + it.name), state, PackageManager.DONT_KILL_APP)
            }
            catch (_ : Exception) {}
        }
    }

    /**
     * Forty launcher component identifiers: twenty C-prefixed and twenty PT-prefixed, one per
     * colour key. Only the names matter, because setIcon builds component names from them.
     * Declaration order has no effect.
     */
    enum class IconColour
    {
        // Renaming or adding an entry changes which component setIcon targets. A new colour needs
        // a C and a PT entry here and a matching branch in every when in this object.
        CAquaGreen,
        CBlue,
        CBrown,
        CCerulean,
        CCian,
        CCoral,
        CDeepBlue,
        CCherry,
        CGlaucous,
        CGray,
        CGrayBlue,
        CGreen,
        CMint,
        COlivine,
        COrange,
        CPink,
        CPurple,
        CRed,
        CSkyMagenta,
        CYellow,
        PTAquaGreen,
        PTBlue,
        PTBrown,
        PTCerulean,
        PTCian,
        PTCoral,
        PTDeepBlue,
        PTCherry,
        PTGlaucous,
        PTGray,
        PTGrayBlue,
        PTGreen,
        PTMint,
        PTOlivine,
        PTOrange,
        PTPink,
        PTPurple,
        PTRed,
        PTSkyMagenta,
        PTYellow,
    }

    /**
     * Maps a colour key straight to the small C-style logo drawable. It reads no preferences, so
     * the caller supplies the colour, often the stored "theme_color". The result is nullable
     * because ContextCompat.getDrawable is.
     */
    fun getLogo(context: Context, tc : String) : Drawable?
    {
        // An unknown key, including "null" or a misspelled colour, returns the green C logo
        // through DEFAULT_C_LOGO.
        return when(tc) {
            "cerulean" -> ContextCompat.getDrawable(context, R.drawable.ic_c_cerulean)
            "coral" -> ContextCompat.getDrawable(context, R.drawable.ic_c_coral)
            "pink" -> ContextCompat.getDrawable(context, R.drawable.ic_c_pink)
            "blue" -> ContextCompat.getDrawable(context, R.drawable.ic_c_blue)
            "cian" -> ContextCompat.getDrawable(context, R.drawable.ic_c_cian)
            "green" -> ContextCompat.getDrawable(context, R.drawable.ic_c_green)
            "mint" -> ContextCompat.getDrawable(context, R.drawable.ic_c_mint)
            "aqua green" -> ContextCompat.getDrawable(context, R.drawable.ic_c_aqua_green)
            "sky magenta" -> ContextCompat.getDrawable(context, R.drawable.ic_c_sky_magenta)
            "red" -> ContextCompat.getDrawable(context, R.drawable.ic_c_red)
            "orange" -> ContextCompat.getDrawable(context, R.drawable.ic_c_orange)
            "yellow" -> ContextCompat.getDrawable(context, R.drawable.ic_c_yellow)
            "purple" -> ContextCompat.getDrawable(context, R.drawable.ic_c_purple)
            "olivine" -> ContextCompat.getDrawable(context, R.drawable.ic_c_olivine)
            "brown" -> ContextCompat.getDrawable(context, R.drawable.ic_c_brown)
            "gray" -> ContextCompat.getDrawable(context, R.drawable.ic_c_gray)
            "gray blue" -> ContextCompat.getDrawable(context, R.drawable.ic_c_gray_blue)
            "deep blue" -> ContextCompat.getDrawable(context, R.drawable.ic_c_deep_blue)
            "cherry" -> ContextCompat.getDrawable(context, R.drawable.ic_c_cherry)
            "glaucous" -> ContextCompat.getDrawable(context, R.drawable.ic_c_glaucous)
            else -> ContextCompat.getDrawable(context, DEFAULT_C_LOGO)
        }
    }

    /**
     * Returns the full-size logo for an icon style and colour key: style 0 gives the ic_full_c
     * drawables and style 1 gives the ic_full_pt drawables. Like getLogo, it reads nothing from
     * preferences.
     */
    fun getAppLogo(context: Context, style : Int, tc : String) : Drawable?
    {
        when(style)
        {
            // An unknown colour in this branch returns DEFAULT_C_LOGO, the small ic_c_green
            // drawable, not a full-size one.
            0 -> {
                return when (tc) {
                    "cerulean" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_cerulean)
                    "coral" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_coral)
                    "pink" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_pink)
                    "blue" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_blue)
                    "cian" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_cian)
                    "green" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_green)
                    "mint" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_mint)
                    "aqua green" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_aqua_green)
                    "sky magenta" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_sky_magenta)
                    "red" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_red)
                    "orange" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_orange)
                    "yellow" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_yellow)
                    "purple" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_purple)
                    "olivine" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_olivine)
                    "brown" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_brown)
                    "gray" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_gray)
                    "gray blue" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_gray_blue)
                    "deep blue" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_deep_blue)
                    "cherry" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_cherry)
                    "glaucous" -> ContextCompat.getDrawable(context, R.drawable.ic_full_c_glaucous)
                    else -> ContextCompat.getDrawable(context, DEFAULT_C_LOGO)
                }
            }
            // An unknown colour in this branch returns ic_full_pt_blue, not a green drawable like
            // the other fallbacks.
            1 -> {
                return when (tc) {
                    "cerulean" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_cerulean)
                    "coral" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_coral)
                    "pink" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_pink)
                    "blue" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_blue)
                    "cian" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_cian)
                    "green" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_green)
                    "mint" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_mint)
                    "aqua green" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_aqua_green)
                    "sky magenta" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_sky_magenta)
                    "red" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_red)
                    "orange" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_orange)
                    "yellow" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_yellow)
                    "purple" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_purple)
                    "olivine" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_olivine)
                    "brown" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_brown)
                    "gray" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_gray)
                    "gray blue" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_gray_blue)
                    "deep blue" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_deep_blue)
                    "cherry" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_cherry)
                    "glaucous" -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_glaucous)
                    else -> ContextCompat.getDrawable(context, R.drawable.ic_full_pt_blue)
                }
            }
        }

        // Reached only when style is neither 0 nor 1, because both branches return. Example: style
        // 2 with any colour gives ic_pt_green.
        return ContextCompat.getDrawable(context, R.drawable.ic_pt_green)
    }

    /**
     * Overload keyed by a two-letter code instead of a colour. Codes are matched exactly in
     * lowercase, and anything else, including an empty string, returns ic_app_ca.
     */
    fun getAppLogo(context: Context, initials : String) : Drawable?
    {
        return when(initials)
        {
            "ap" -> ContextCompat.getDrawable(context, R.drawable.ic_app_ap)
            "dn" -> ContextCompat.getDrawable(context, R.drawable.ic_app_dn)
            "gl" -> ContextCompat.getDrawable(context, R.drawable.ic_app_gl)
            "im" -> ContextCompat.getDrawable(context, R.drawable.ic_app_im)
            "le" -> ContextCompat.getDrawable(context, R.drawable.ic_app_le)
            "mo" -> ContextCompat.getDrawable(context, R.drawable.ic_app_mo)
            "pl" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pl)
            "ps" -> ContextCompat.getDrawable(context, R.drawable.ic_app_ps)
            "ra" -> ContextCompat.getDrawable(context, R.drawable.ic_app_ra)
            "rt" -> ContextCompat.getDrawable(context, R.drawable.ic_app_rt)
            "sd" -> ContextCompat.getDrawable(context, R.drawable.ic_app_sd)
            "sh" -> ContextCompat.getDrawable(context, R.drawable.ic_app_sh)
            "st" -> ContextCompat.getDrawable(context, R.drawable.ic_app_st)
            "uc" -> ContextCompat.getDrawable(context, R.drawable.ic_app_uc)
            "vp" -> ContextCompat.getDrawable(context, R.drawable.ic_app_vp)
            else -> ContextCompat.getDrawable(context, R.drawable.ic_app_ca)
        }
    }

    /**
     * Returns a style resource id for a colour supplied by the caller, combined with the stored
     * light or dark setting. It differs from getActiveTheme in that the colour is a parameter and
     * there is no forceLight override.
     */
    @StyleRes
    fun getTheme(context: Context, tc : String) : Int
    {
        val settings = context.getSharedPreferences("options", AppCompatActivity.MODE_PRIVATE)
        // Only "theme_style" is read here; "theme_color" is ignored in favour of tc.
        val ts = settings.getInt("theme_style", DEFAULT_STYLE)

        // Example: stored style 0 with tc "cherry" gives AppTheme_Light_Cherry. Stored style 3
        // with tc "purple" gives AppTheme_Dark_Purple.
        when(ts)
        {
            0 -> //LIGHT THEME
            {
                // Unknown tc values return the light green style, written as a literal rather than
                // DEFAULT_LIGHT_THEME.
                return when(tc) {
                    "cerulean" -> R.style.AppTheme_Light_Cerulean
                    "coral" -> R.style.AppTheme_Light_Coral
                    "pink" -> R.style.AppTheme_Light_Pink
                    "blue" -> R.style.AppTheme_Light_Blue
                    "cian" -> R.style.AppTheme_Light_Cian
                    "green" -> R.style.AppTheme_Light_Green
                    "mint" -> R.style.AppTheme_Light_Mint
                    "aqua green" -> R.style.AppTheme_Light_AquaGreen
                    "sky magenta" -> R.style.AppTheme_Light_SkyMagenta
                    "red" -> R.style.AppTheme_Light_Red
                    "orange" -> R.style.AppTheme_Light_Orange
                    "yellow" -> R.style.AppTheme_Light_Yellow
                    "purple" -> R.style.AppTheme_Light_Purple
                    "olivine" -> R.style.AppTheme_Light_Olivine
                    "brown" -> R.style.AppTheme_Light_Brown
                    "gray" -> R.style.AppTheme_Light_Gray
                    "gray blue" -> R.style.AppTheme_Light_GrayBlue
                    "deep blue" -> R.style.AppTheme_Light_DeepBlue
                    "cherry" -> R.style.AppTheme_Light_Cherry
                    "glaucous" -> R.style.AppTheme_Light_Glaucous
                    else -> R.style.AppTheme_Light_Green
                }
            }
            else -> //DARK THEME
            {
                // Unknown tc values return the dark green style, written as a literal rather than
                // DEFAULT_DARK_THEME.
                return when(tc) {
                    "cerulean" -> R.style.AppTheme_Dark_Cerulean
                    "coral" -> R.style.AppTheme_Dark_Coral
                    "pink" -> R.style.AppTheme_Dark_Pink
                    "blue" -> R.style.AppTheme_Dark_Blue
                    "cian" -> R.style.AppTheme_Dark_Cian
                    "green" -> R.style.AppTheme_Dark_Green
                    "mint" -> R.style.AppTheme_Dark_Mint
                    "aqua green" -> R.style.AppTheme_Dark_AquaGreen
                    "sky magenta" -> R.style.AppTheme_Dark_SkyMagenta
                    "red" -> R.style.AppTheme_Dark_Red
                    "orange" -> R.style.AppTheme_Dark_Orange
                    "yellow" -> R.style.AppTheme_Dark_Yellow
                    "purple" -> R.style.AppTheme_Dark_Purple
                    "olivine" -> R.style.AppTheme_Dark_Olivine
                    "brown" -> R.style.AppTheme_Dark_Brown
                    "gray" -> R.style.AppTheme_Dark_Gray
                    "gray blue" -> R.style.AppTheme_Dark_GrayBlue
                    "deep blue" -> R.style.AppTheme_Dark_DeepBlue
                    "cherry" -> R.style.AppTheme_Dark_Cherry
                    "glaucous" -> R.style.AppTheme_Dark_Glaucous
                    else -> R.style.AppTheme_Dark_Green
                }
            }
        }
    }
}
