package app.report

import android.os.Bundle
import androidx.preference.h_2
import com.fensatra.pro.R

class SettingsFragment : h_2() {

    override fun ˈˈ(savedInstanceState: Bundle?, rootKey: String?) {
        // rootKey is ignored; the whole R.xml.preferences resource is always used.
        ʻʻ(R.xml.preferences)
    }
}
