/*
 * Lets the user pick one unit from a two-column grid and returns its name and ID through a
 * callback. The units come from a server query and are cached in the fragment. The add button
 * opens a form whose completion reloads the list. The confirm button reads the item at
 * selectedIndex, calls the callback and removes the fragment. The view holders read and write that
 * same selectedIndex to draw and move the check mark.
 */
package app.report

import app.adapter.RecyclerListAdapter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.order.getColorCompat
import app.order.getDrawableCompat
import app.util.DialogUtils
import app.util.StringUtils
import app.util.toIntValue
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.api.FormRequestBody

class UnitSelectFragment : BaseListFragment<Map<String, String?>>(), View.OnClickListener {
    /**
     * Kept across view recreation, so a non-empty list is reused without a new query.
     */
    private var units: List<Map<String, String?>> = emptyList()
    /**
     * -1 means no unit is chosen yet.
     */
    private var selectedIndex = -1
    /**
     * Invoked with the null-safe operator, so a pick made before setOnUnitPicked is called is
     * dropped.
     */
    private var onUnitPicked:((String,Int)->Unit)? = null

    override fun createAdapter(): RecyclerListAdapter<Map<String, String?>> {
        return UnitAdapter()
    }

    override fun createLayoutManager(): LinearLayoutManager {
        // GridLayoutManager extends LinearLayoutManager, which lets it satisfy the return type.
        return GridLayoutManager(requireContext(),2)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL))
        val toolBar = View.inflate(requireContext(), R.layout.actionbar_layout, null)
        (view.findViewById(R.id.layoutContainer) as ViewGroup).addView(toolBar, 0)
        view.findViewById<TextView>(R.id.title).text = "商品单位选择"
        view.findViewById<ImageButton>(R.id.action_back).visibility = View.GONE
        val filter = view.findViewById<ImageButton>(R.id.filter)
        filter.visibility = View.VISIBLE
        filter.setImageResource(R.drawable.ic_add_white_36dp)
        filter.setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.action_view).apply {
            setImageResource(R.drawable.ic_baseline_check_32_white)
            setOnClickListener(this@UnitSelectFragment)
        }
        view.findViewById<View>(R.id.title_layout).setBackgroundColor(requireContext().getColorCompat(R.color.colorPrimary))
        if (units.isEmpty()) {
            loadUnits()
        } else {
            adapter.setItems(units)
        }
    }

    private fun loadUnits() {
        dataCapture.querySql(procId = 128, body = FormRequestBody(BaseApplication.getUserID()))
            .subscribe(lifecycle, { response ->
                units = response.toMapList()
                // The whole list is replaced; selectedIndex is not reset, so after a reload it
                // points at whatever unit is now at that position.
                adapter.setItems(units)
            }, { DialogUtils.showError(context, it) })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.filter -> {
                ChildFragmentDialog(UnitFormFragment().apply {
                    setOnDone(Runnable { loadUnits() })
                    arguments =  Bundle()
                }).show(parentFragmentManager, "addUnit")
            }
            R.id.action_view -> {
                val unit = adapter.getItem(selectedIndex)
                if (unit == null) {
                    DialogUtils.showToast(context, "请先选择单位")
                    return
                }
                // A null name becomes empty, and s_ID is converted through toIntValue.
                onUnitPicked?.invoke(StringUtils.nullToEmpty(unit["u_Name"]), unit["s_ID"].toIntValue())
                // Removed only after the callback has run, and only when a unit was found.
                parentFragmentManager.beginTransaction().remove(this).commit()
            }
        }
    }

    fun setOnUnitPicked(p:(String, Int)->Unit){
        onUnitPicked = p
    }

    inner class UnitAdapter : RecyclerListAdapter<Map<String, String?>>() {
        override fun createItemHolder(parent: ViewGroup, viewType: Int): ItemHolder<Map<String, String?>> {
            return UnitViewHolder(
                this@UnitSelectFragment,
                this, View.inflate(parent.context, R.layout.item_text, null)
            )
        }

        /**
         * Holds the fragment to share its selectedIndex and the adapter to trigger rebinds.
         */
        inner class UnitViewHolder(
            private val fragment: UnitSelectFragment,
            private val adapter: UnitAdapter,
            rootView: View
        ) : ItemHolder<Map<String, String?>>(rootView) {

            init {
                // Acts as a type check: a layout root that is not a CheckedTextView throws here.
                rootView as CheckedTextView
                rootView.gravity = Gravity.CENTER
                rootView.checkMarkDrawable = rootView.context.getDrawableCompat(R.drawable.checked_state)
            }

            override fun bind(
                adapter: RecyclerListAdapter<Map<String, String?>>,
                position: Int,
                item: Map<String, String?>
            ) {
                val text = rootView as CheckedTextView
                // Derived from selectedIndex on every bind, so notifyItemChanged is enough to
                // redraw the check mark.
                text.isChecked = fragment.selectedIndex == position
                text.text = item["u_Name"]
                text.setOnClickListener {
                    // Rebinds both the old and the new position, for example 2 and 5 when moving
                    // from 2 to 5. The first pick, from -1, rebinds only the new one. Tapping the
                    // selected item does nothing.
                    val selected = fragment.selectedIndex
                    fragment.selectedIndex = position
                    if (selected != position) {
                        if (selected >= 0) this.adapter.notifyItemChanged(selected)
                        this.adapter.notifyItemChanged(position)
                    }
                }
            }

        }
    }
}
