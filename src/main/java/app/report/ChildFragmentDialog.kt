package app.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import com.fensatra.pro.R

/**
 * Dialog that holds childFragment inside an inflated empty layout.
 */
class ChildFragmentDialog(private val childFragment: Fragment) : AppCompatDialogFragment() {
    /** The framework rebuilds a shown dialog through this after a rotation or a process restore. */
    constructor() : this(Fragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A rebuilt dialog has lost the child and the callbacks it was shown with, so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.emptylayout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only applied when the view already has layout params. A 1080 px wide screen gives 864
        // px.
        view.layoutParams = view.layoutParams?.apply {
            width = (resources.displayMetrics.widthPixels * 0.8).toInt()
        }
        childFragmentManager.beginTransaction()
            .add(R.id.parentLayout, childFragment)
            .addToBackStack(childFragment.javaClass.name)
            .commit()
    }

    /** Rebuilds the child's view, so it shows its (shared) arguments as they are now. */
    fun reload() {
        childFragmentManager.beginTransaction().detach(childFragment).commitNow()
        childFragmentManager.beginTransaction().attach(childFragment).commitNow()
    }
}
