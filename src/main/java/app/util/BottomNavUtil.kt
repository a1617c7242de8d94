package app.util

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

/** Common set-up of the main screen's bottom tabs. */
object BottomNavUtil {
    /** Every tab shows its label (no shifting mode). */
    @JvmStatic
    fun setupBottomNav(view: BottomNavigationView) {
        view.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
    }
}
