package app.report

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fensatra.pro.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet that holds childFragment, as ChildFragmentDialog does in a dialog; [cancelAction] runs
 * when the sheet is cancelled (back, outside tap or swipe down).
 */
class ChildFragmentSheet(
    private val childFragment: Fragment,
    private val cancelAction: () -> Unit
) : BottomSheetDialogFragment() {
    /** The framework rebuilds a shown sheet through this after a rotation or a process restore. */
    constructor() : this(Fragment(), {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A rebuilt sheet has lost the child and the cancel action it was shown with, so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.emptylayout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        childFragmentManager.beginTransaction()
            .add(R.id.parentLayout, childFragment)
            .commit()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelAction()
    }
}
