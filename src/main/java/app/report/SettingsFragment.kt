/*
 * Builds a settings screen by loading the preference hierarchy from the preferences XML resource.
 */
package app.report

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.fensatra.pro.R

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
    }
}
