/*
 * Base for list screens: inflates a layout holding a RecyclerView inside a SmartRefreshLayout,
 * then wires a subclass-supplied layout manager and adapter, a divider and pull-to-refresh.
 * Subclasses must set refreshEnabled before onViewCreated, because it is read only there. A
 * refresh gesture goes through onRefreshData to onRefresh.
 */
package app.report

import app.adapter.RecyclerListAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import databinding.FragmentListBinding
import widget.LoadingHeader

abstract class BaseListFragment<T> : BaseContract() {
    protected var refreshEnabled = false
    private var loadMoreEnabled = false
    /**
     * Set in onCreateView; recyclerView and refreshLayout read it, so touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding : FragmentListBinding
    protected lateinit var layoutManager: LinearLayoutManager
    /**
     * Built by createAdapter on first access, normally the assignment in onViewCreated, and then
     * reused even if the view is recreated.
     */
    protected val adapter: RecyclerListAdapter<T> by lazy { createAdapter() }
    protected val recyclerView: RecyclerView get() = binding.recyclerView
    protected val refreshLayout: SmartRefreshLayout get() = binding.refresh

    abstract fun createLayoutManager(): LinearLayoutManager

    abstract fun createAdapter(): RecyclerListAdapter<T>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = createLayoutManager()
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                (recyclerView.layoutManager as LinearLayoutManager).orientation
            )
        )
        recyclerView.adapter = adapter
        refreshLayout.setEnableRefresh(refreshEnabled)
        refreshLayout.setEnableLoadMore(loadMoreEnabled)
        refreshLayout.setRefreshHeader(LoadingHeader(requireContext()))
        refreshLayout.setOnRefreshListener { onRefreshData() }
    }

    /**
     * Override to run extra work on pull-to-refresh; the default only calls onRefresh.
     */
    protected open fun onRefreshData() {
        onRefresh()
    }
}
