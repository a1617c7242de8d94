package com.fensatra.t1fxzyb.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.adapter.FragmentListAdapter
import app.bill.BasePresenter
import app.bill.BillItem
import app.bill.BillOrder
import app.bill.BillPresenter5
import app.util.ParcelableList
import app.util.StringUtils
import com.fensatra.pro.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The bill entry/edit screen. Its arguments come from StringUtils.pendingBundle when a list set
 * it before starting the screen (taken once), else from the intent's extras (ordertypeid,
 * ordertypename, defultset … from ConfigLoader.openBill). BillPresenter5.create picks the
 * presenter and its two pages by ordertypeid: page 0 the bill's header form, page 1 its goods
 * list, shown as two tabs.
 */
class BillActivity : BaseActivity() {

    /** A page the bill's views ask the screen to show. */
    sealed class Page {
        /** Row position of the goods list listType (items are that list's rows). */
        class ItemList(val items: List<BillItem>, val listType: Int) : Page()
    }

    /** How a second bill screen starts from this one. */
    sealed class Mode {
        /** On the row index of list. */
        class ListMode(val list: List<BillItem>, val index: Int) : Mode()
    }

    lateinit var presenter5: BillPresenter5<*>
        private set

    private lateinit var arguments: Bundle

    private lateinit var viewPager: ViewPager2

    override fun setupLayout() {
        setContentView(R.layout.activity_bill)
    }

    override fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments = StringUtils.pendingBundle ?: intent.extras ?: Bundle()
        StringUtils.pendingBundle = null
        showMoreButton = false
        titleText = arguments.getString("ordertypename").orEmpty()
        presenter5 = BillPresenter5.create(this, arguments)
        val presenter = presenter5 as BasePresenter<*>
        // a page per list: the header, then each goods list (the exchange has its out and in lists)
        val count = 1 + ((presenter5 as? app.bill.BasePresenterImpl<*, *, *, *>)?.detailList?.size ?: 1)
        val pages: List<Fragment> = (0 until count).map { presenter.getTabView(it) as Fragment }
        viewPager = findViewById(R.id.view_pager)
        viewPager.offscreenPageLimit = pages.size
        viewPager.adapter = FragmentListAdapter(this, pages)
        val titles = if (count > 2) arrayOf(getString(R.string.bill_tab_header), getString(R.string.bill_tab_out), getString(R.string.bill_tab_in))
            else arrayOf(getString(R.string.bill_tab_header), getString(R.string.bill_tab_items))
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabs), viewPager) { tab, position -> tab.text = titles[position] }.attach()
        // The bill takes its own data: a new one its defaults and today's date, an edited one its rows.
        presenter.setBillData(presenter.getSource() as BillOrder)
        presenter5.refresh() // the bill's field listeners (partner, warehouse, card …)
    }

    /**
     * Shows page: for an item list, a read-only screen of the same bill on the row position of
     * the list (mode 1, list1 = the rows).
     */
    fun showPage(page: Page, position: Int) {
        when (page) {
            is Page.ItemList -> startListScreen(page.items, position, true, 0)
        }
    }

    /** Starts a bill screen in mode (flags: the request code its result comes back with; 0 = none). */
    fun launchStartup(mode: Mode, flags: Int) {
        when (mode) {
            is Mode.ListMode -> startListScreen(mode.list, mode.index, false, flags)
        }
    }

    private fun startListScreen(items: List<BillItem>, position: Int, readOnly: Boolean, requestCode: Int) {
        val bundle = Bundle(arguments)
        bundle.putInt("mode", 1)
        bundle.putInt("position", position)
        bundle.putBoolean("readOnly", readOnly)
        bundle.putParcelable("list1", ParcelableList(items))
        StringUtils.pendingBundle = bundle
        val intent = Intent(this, BillActivity::class.java)
        if (requestCode != 0) launchForResult(intent, requestCode) else startActivity(intent)
    }

    /**
     * The presenter's first onDataUpdated loads the permissions and settings and follows the goods
     * lists; each later one (back from a picker) applies the permissions again.
     */
    override fun onResume() {
        super.onResume()
        (presenter5 as BasePresenter<*>).onDataUpdated()
    }

    /** The bill's actions in the toolbar: submit, keep a local draft, take the draft back, share. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SUBMIT, 0, R.string.bill_menu_submit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, MENU_DRAFT, 1, R.string.bill_menu_draft)
        menu.add(Menu.NONE, MENU_RESTORE, 2, R.string.bill_menu_restore)
        menu.add(Menu.NONE, MENU_SHARE, 3, R.string.bill_menu_share)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val presenter = presenter5 as BasePresenter<*>
        when (item.itemId) {
            MENU_SUBMIT -> presenter.onSubmit(true)
            MENU_DRAFT -> presenter.onSubmit(false)
            MENU_RESTORE -> presenter5.load()
            MENU_SHARE -> presenter.onShare()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
        val extras = data?.extras
        if (extras == null || !presenter5.handleResult(requestCode, resultCode, 0, extras))
            super.onActivityResultReceived(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        if (::presenter5.isInitialized) presenter5.onDestroy()
        super.onDestroy()
    }

    companion object {
        const val MENU_SUBMIT = 1
        const val MENU_DRAFT = 2
        const val MENU_RESTORE = 3
        const val MENU_SHARE = 4
    }
}
