/*
 * Shows a bill's rows in a RecyclerView with a collapsible bottom sheet of totals, and leaves the
 * adapter, column setup and presenter wiring to subclasses. The presenter arrives through
 * setPresenter and must be set before the view resumes, because onResume, hideLoading and swipe
 * deletion call it directly. listType picks which of the presenter's lists this page shows:
 * followItems swaps the adapter onto that list whenever it is a different object. showBillData
 * stores permissions and flags that decide prices, costs and stock columns, and a pre-draw
 * listener keeps the sheet's last child above the bottom bar.
 */
package app.bill

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RecyclerListAdapter
import app.databinding.ExtensionBinding
import app.databinding.FragmentDetailBinding
import app.decor.SwipeAndDragCallback
import app.report.BaseScanFragment
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BillAmounts

/**
 * Base class for fragments, RecyclerListAdapter used for binding data to view
 */
abstract class BaseDetailFragment<S, G : S, P> : BaseScanFragment(), BillView3<G, P>, View.OnClickListener {
    /**
     * Built once, on the first read, by the subclass's createAdapter; later reads return the same
     * adapter.
     */
    val adapter: RecyclerListAdapter<S> by lazy {
        createAdapter()
    }

    /**
     * Called at most once, through the lazy adapter, so it must not depend on state that changes
     * later.
     */
    abstract fun createAdapter(): RecyclerListAdapter<S>

    /** True while the list shows no row. */
    fun isEmpty(): Boolean = adapter.isEmpty()

    /** Sets the page up for the bill (shown columns, bars); true when a saved layout applied. */
    abstract fun isEditable(): Boolean

    /** Titles and keys of the shown columns. */
    abstract val keys: List<String>
    /**
     * Column labels; subclasses supply them next to keys.
     */
    abstract val labels: Array<String>

    /**
     * Which presenter list this page shows; passed to updateItem, getItemsAt, isItemSelected and
     * handleResult.
     */
    var listType = 0
    /**
     * Set only through setPresenter; onResume, hideLoading and orderHelper's first read need it
     * already set.
     */
    protected lateinit var basePresenter: BillPresenter5<G>
    /**
     * Authority
     */
    protected var amountPermitted = false
    /**
     * Private setters: only showBillData changes these flags, which subclasses read through the
     * show* getters.
     */
    protected var costPermitted = false
        private set
    /**
     * Read from the "isshowvail" preference in showBillData.
     */
    protected var showVail = false
        private set
    /**
     * Read from the "showstock" preference; true by default when preferences exist, false when
     * there is no context.
     */
    protected var showStock = false
        private set
    protected lateinit var binding: FragmentDetailBinding
    protected lateinit var extension: ExtensionBinding

    /** The page's loading indicator (progressBar of fragment_detail), read as a binding. */
    protected class LoadingBinding(val progressBar: ProgressBar)
    /**
     * Builds a new wrapper and repeats the findViewById lookup on every read.
     */
    protected val loadingBinding: LoadingBinding
        get() = LoadingBinding(binding.root.findViewById(R.id.progressBar))
    /**
     * Layout related
     */
    protected lateinit var layoutManager: GridLayoutManager
    /**
     * One instance, so onResume and onStop can remove exactly the listener they added.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        updateBottomMargin(this@BaseDetailFragment)
    }
    /**
     * Data
     */
    protected val permissions = ConfigLoader.PermissionMap()

    /**
     * Read from the presenter on first access and fixed afterwards, even if setPresenter later
     * supplies another presenter.
     */
    val orderHelper: ActivityBinding by lazy {
        basePresenter.billView
    }
    /**
     * All five of these names return the same orderHelper object.
     */
    protected val billData: ActivityBinding get() = orderHelper
    protected val billOrder: ActivityBinding get() = orderHelper
    protected val bill: ActivityBinding get() = orderHelper
    protected val orderInfo: ActivityBinding get() = orderHelper
    protected val formBundle: ActivityBinding get() = orderHelper
    protected val permission: ConfigLoader.PermissionMap get() = permissions
    protected val permissionMap: ConfigLoader.PermissionMap get() = permissions
    /**
     * The presenter is stored as BillPresenter5 and cast back to P on each read.
     */
    @Suppress("UNCHECKED_CAST")
    protected val presenter: P get() = basePresenter as P
    protected val showPrice: Boolean get() = amountPermitted
    protected val showCost: Boolean get() = costPermitted
    protected val showAvailable: Boolean get() = showVail
    protected val showStockNum: Boolean get() = showStock
    protected val summaryBinding: ExtensionBinding get() = extension

    // Keeps the last child of the bottom sheet clear of the bottom bar
    private fun updateBottomMargin(fragment: BaseDetailFragment<*, *, *>): Boolean {
        // Takes the sheet's last child, whose params must be LinearLayout.LayoutParams or the cast
        // throws.
        val child = fragment.binding.bottomSheet.getChildAt(fragment.binding.bottomSheet.childCount - 1)
        val layoutParams = child.layoutParams as LinearLayout.LayoutParams
        // Set only on a change: setting the params asks for another layout, whose pre-draw comes back here.
        if (layoutParams.bottomMargin != fragment.binding.bottomBar.measuredHeight) {
            layoutParams.bottomMargin = fragment.binding.bottomBar.measuredHeight
            child.layoutParams = layoutParams
        }
        // Returning true lets the pending draw go ahead.
        return true
    }

    /**
     * Every click first clears focus and resyncs the list; only the arrow also acts on the sheet.
     */
    override fun onClick(view: View?) {
        refreshView()
        if (view?.id == R.id.arrow) {
            // Toggles the sheet: any state other than collapsed (or no behavior) collapses it; a
            // collapsed sheet expands.
            val behavior = (binding.bottomSheet.layoutParams as CoordinatorLayout.LayoutParams).behavior as? BottomSheetBehavior<*>
            if (behavior == null || behavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
                behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            } else if (behavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    /**
     * The moreinfo view inside the inflated layout is bound as the summary extension.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDetailBinding.inflate(inflater, container, false)
        extension = ExtensionBinding.bind(binding.root.findViewById(R.id.moreinfo))
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        refreshView()
        // Called for its page setup; the returned flag is ignored here.
        isEditable()
        binding.bottomSheet.setOnClickListener(this)
        // BottomSheet initialization
        val behavior = (binding.bottomSheet.layoutParams as CoordinatorLayout.LayoutParams).behavior as? BottomSheetBehavior<*>
        behavior?.state = BottomSheetBehavior.STATE_COLLAPSED

        // Data retrieval
        if (permissions.isEmpty() || !adapter.isEmpty()) {
            // Loads through the presenter while no permissions have arrived or rows are already
            // shown; with permissions and an empty list, hideLoading fills the adapter instead.
            basePresenter.updateItem(null, listType)
        } else {
            hideLoading()
        }
        // Slide event monitoring
        behavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Offset 0 (collapsed) gives 270°, offset 1 (expanded) gives 450°, which looks the
                // same as 90°.
                binding.arrow.rotation = 270f + slideOffset * 180f
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }
        })
        // Interactive adaptation
        binding.bottomBar.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        // Removing first keeps repeated onResume calls from registering the listener twice.
        binding.bottomBar.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onStop() {
        super.onStop()
        // Paired with onResume so the listener is not left on the bar while stopped.
        binding.bottomBar.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
    }

    protected var spanCount: Int = 3
    protected var spacing: Int = 16
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = createLayoutManager()
        binding.recyclerView.layoutManager = layoutManager
        // Parsed as (spanCount or spacing) != 0: with the defaults 3 or 16 = 19, so the drag and
        // swipe helper is attached; only both zero skips it.
        if (spanCount or spacing != 0) {
            ItemTouchHelper(object : SwipeAndDragCallback(spanCount, spacing) {
                override fun canMoveTo(from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                    // Whether a drag may land on the target depends on adapter.moveItem's result.
                    return adapter.moveItem(from.adapterPosition, to.adapterPosition)
                }

                override fun handleSwipe(viewHolder: RecyclerView.ViewHolder) {
                    // Handle delete operation with a confirmation dialog
                    viewHolder.itemView.animate().cancel()
                    val fragment = this@BaseDetailFragment
                    DialogUtils.showConfirmDialog(
                            requireContext(),
                            "确认删除?",
                            DialogInterface.OnClickListener { _, _ ->
                                val position = viewHolder.adapterPosition
                                val `object` = fragment.adapter.getItemAt(position) ?: return@OnClickListener
                                // Rows are only animated out when the presenter reports the item
                                // as handled; otherwise the list is left unchanged.
                                if (fragment.basePresenter.isItemSelected(`object` as G, fragment.listType)) {
                                    fragment.adapter.notifyItemRemoved(position)
                                    // Rebinds every row from the removed position to the end, e.g.
                                    // position 2 with 8 items rebinds rows 2 to 7.
                                    fragment.adapter.notifyItemRangeChanged(position, fragment.adapter.itemCount - position)
                                }
                            },
                            DialogInterface.OnClickListener { _, _ -> clearView(fragment.binding.recyclerView, viewHolder) }, false
                    )
                }


            }).attachToRecyclerView(binding.recyclerView)
        }
        // The divider follows the layout manager's orientation.
        binding.recyclerView.addItemDecoration(DividerItemDecoration(context, layoutManager.orientation))

        binding.recyclerView.adapter = adapter
        binding.button1.setOnClickListener(this)
        binding.button2.setOnClickListener(this)
        binding.button3.setOnClickListener(this)
        binding.button4.setOnClickListener(this)
        binding.button5.setOnClickListener(this)

        // Initialize BottomSheet
        binding.arrow.setOnClickListener(this)
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val behavior = (binding.bottomSheet.layoutParams as CoordinatorLayout.LayoutParams).behavior as? BottomSheetBehavior<*>
                // Slide up
                if (behavior?.state != BottomSheetBehavior.STATE_COLLAPSED && dy > 0) {
                    behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                }
                // Slide down
                else if (behavior?.state != BottomSheetBehavior.STATE_EXPANDED && dy < 0) {
                    behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        })
    }


    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with no intent or no extras are dropped.
        data?.extras?.let { basePresenter.handleResult(requestCode, resultCode, listType, it) }
    }



    override fun showLoading() {
        followItems()
        // Example: first visible 4 and last 9 rebinds 6 rows; position 0 or -1 falls to a full
        // refresh when rows exist, else nothing.
        val position = layoutManager.findFirstVisibleItemPosition()
        when {
            position > 0 -> adapter.notifyItemRangeChanged(position, layoutManager.findLastVisibleItemPosition() - position + 1)
            !adapter.isEmpty() -> adapter.notifyDataSetChanged()
            else -> return
        }
    }

    open fun createLayoutManager(): GridLayoutManager {
        // One column, vertical orientation, not reversed.
        return GridLayoutManager(activity, 1, 1, false)
    }

    override fun setPresenter(presenter: P) {
        // The cast is unchecked; a presenter of another type fails later, when it is used.
        this.basePresenter = presenter as BillPresenter5<G>
    }

    override fun showAmounts(info: BillAmounts) {
        binding.totalText.text = "数量合计:${AppUtils.formatWithScale(info.number, StringUtils.DEFAULT_SCALE)}"
        // Shows the total quantity at the default scale and the entry count.
        binding.itemCountText.text = "条目数量:" + info.getCount()
    }

    override fun showBillData(permission: ConfigLoader.PermissionMap) {
        this.permissions.putAll(permission)
        amountPermitted = permission["查看金额权限"] == true
        // Cost needs both the amount permission and the cost permission.
        costPermitted = amountPermitted && permission["查看成本权限"] == true
        // On stock orders amounts follow the cost flag, e.g. amount true and cost false gives
        // false.
        if (orderHelper.isStockOrder()) {
            amountPermitted = costPermitted
        }
        // Before resume, loading is left to onResume.
        if (isResumed) {
            hideLoading()
            basePresenter.updateItem(null, listType)
        }
        val preferences = context?.let { PrefsHelper.getUserPreferences(it) }
        showStock = preferences?.getBoolean("showstock", true) ?: false
        showVail = preferences?.getBoolean("isshowvail", false) ?: false
        // Only list type 0 binds the whole-bill discount field, and only once the fragment is
        // resumed.
        if (listType == 0) {
            lifecycle.coroutineScope.launchWhenResumed {
                val input = binding.preferentialInput
                // Editable with either discount permission and the amount permission.
                input.isEnabled = (permission["允许整单优惠out"] as Boolean || permission["允许整单优惠"] as Boolean) && permission["查看金额权限"] == true
                basePresenter.setMessage("preferential")
                // Enabled fields show the formatted money, disabled ones "***"; each bound value
                // also asks the presenter to update.
                orderHelper.bindView("preferential", input, ViewBinder { view: TextView, _, value: Any? -> view.text = if (view.isEnabled) AppUtils.formatMoney(value) else "***";basePresenter.updateItem(null, listType) })
                basePresenter.bindData(orderHelper)
                // Hidden when there is no pending order and either the numbering rule is on or the
                // app is offline.
                if (!orderHelper.hasPendingOrder() && (permission["单据编号生效规则"] as Boolean || BaseApplication.isOffMode()))
                    basePresenter.hide()
            }
        }
    }



    override fun hideLoading() {
        // The list shows again in place of the progress bar (BillDetailFragment2.isEditable hides it).
        binding.listView.visibility = View.VISIBLE
        loadingBinding.progressBar.visibility = View.GONE
        // Replaces the adapter's items with the presenter's list for this listType, then asks the
        // presenter to update.
        adapter.setItems(basePresenter.getItemsAt(listType) as MutableList<S>)
        basePresenter.updateItem(null, listType)
    }

    override fun refreshView(){
        (activity as BaseActivity).clearFocusAndHideKeyboard()
        followItems()
    }

    /**
     * The presenter calls refreshView / showLoading after the bill's list changed or was replaced
     * (list1/list2 listeners, setBillData, rows added): the rows shown follow the bill's current list.
     */
    private fun followItems() {
        // Skips before the view exists or the presenter is set, so early presenter callbacks do
        // nothing.
        if (view != null && ::basePresenter.isInitialized) {
            val items = basePresenter.getItemsAt(listType)
            // Compares by identity: the same list object, even if changed, is not reset here.
            if (adapter.items !== items) {
                adapter.setItems(items as MutableList<S>)
                adapter.notifyDataSetChanged()
            }
        }
    }
}
