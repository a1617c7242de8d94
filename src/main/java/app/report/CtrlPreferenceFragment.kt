/*
 * Builds a settings screen from the XML preference resource and wires two checkbox preferences,
 * each paired with an optional list preference keyed by the checkbox key plus "_value". Each
 * checkbox starts from a stored Boolean, enables or disables its list, and writes every change
 * back through PrefsHelper.
 */
package app.report

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.fensatra.pro.R
import app.util.PrefsHelper
import app.util.StringUtils

class CtrlPreferenceFragment : PreferenceFragmentCompat() {
    private var ctrlPreferences: Array<CheckBoxPreference>? = null
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.qcpreferences)
        // findCheckBoxes fails with requireNotNull if either key is absent from the XML, so the
        // non-null assertion on the next line cannot fail once this returns.
        ctrlPreferences = findCheckBoxes("check_box_less_ctrl", "check_box_more_ctrl")
        ctrlPreferences!!.forEach { pref: CheckBoxPreference ->
            pref.setChecked(PrefsHelper.getPrivateSpValue<Boolean>(requireContext(), pref.key, false))
            // The safe cast yields null when the companion entry is missing or is not a
            // ListPreference, so every later use of it is null-guarded.
            val listPreference = findPreference<Preference>("${pref.key}_value") as? ListPreference
            listPreference?.setEnabled(pref.isChecked())
            pref.setOnPreferenceChangeListener { preference: Preference, newValue: Any? ->
                val isChecked = newValue as Boolean
                PrefsHelper.putUserValue(requireContext(), preference.key, isChecked)
                listPreference?.setEnabled(isChecked)
                // Returning true accepts the change so the checkbox shows the new state.
                true
            }
            listPreference?.setOnPreferenceChangeListener { preference: Preference, value: Any? ->
                PrefsHelper.putUserValue(requireContext(), preference.key, StringUtils.toInt(value))
                true
            }
        }
    }

    private fun findCheckBoxes(vararg keys: String): Array<CheckBoxPreference> {
        return Array(keys.size) { i: Int ->
            requireNotNull(findPreference<CheckBoxPreference>(keys[i]))
        }
    }
}
