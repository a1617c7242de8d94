package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;

import java.util.Map;

import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.StringUtils;

import views.BothMovingScrollView;

/**
 * Base adapter for a table with a pinned header row, an optional total row and
 * horizontally scrolling columns that are kept in sync across header, rows and footer.
 *
 * <p>Subclasses only need to fill the row cells in {@link #bindRow(RowHolder, int)}.
 */
public abstract class GoodsTableAdapter extends BaseListAdapter<Map<String, String>>
        implements BothMovingScrollView.OnViewChangeListener {

    // ── Column configuration ──────────────────────────────────────────────────
    /** Highlighted column index. Default 0. */
    protected int highlightColumn = 0;
    /** Number of visible columns; used to compute equal cell widths. Default 5. */
    protected int columnCount = 5;
    /**
     * Read once in the constructor. Every column width is screenWidth / columnCount with integer
     * division, so 1080 px over 5 columns gives 216 px per cell.
     */
    protected int screenWidth;

    // ── Scroll references ─────────────────────────────────────────────────────
    private BothMovingScrollView headerScrollView;
    /**
     * Stays null unless bindListView is called with hasFooter, which is why onScrollChanged checks
     * it before scrolling.
     */
    private BothMovingScrollView footerScrollView;
    /**
     * Null until bindListView runs. onScrollChanged and bindFooter both use it, so bindListView
     * must come before any scrolling or footer binding.
     */
    private ListView listView;

    // ── Header/footer views ───────────────────────────────────────────────────
    /** The shared header view (bound once, scrolled in sync with rows). */
    protected View headerView;
    /** The footer view (non-null only if bindListView was called with hasFooter=true). */
    protected View footerView;
    /** Raw header title strings passed to setHeaderTitles. */
    protected String[] titles;
    /** The totals last drawn in the footer, drawn again once the permissions arrive. */
    private SparseArray<String> footerSums;
    private int footerColumns;

    // ── Row state ─────────────────────────────────────────────────────────────
    /** Index of the currently selected row, or -1. */
    private int selectedRow = -1;
    /** Layout weight applied to the title column in header, rows and footer. */
    private int cellGravity = 2;

    // ── Permission flags ──────────────────────────────────────────────────────
    /** Whether the current user has permission to see monetary amounts. */
    protected boolean showAmount;
    /** Whether the current user has permission to see cost values. */
    protected boolean showCost2;

    // ── Header cells ──────────────────────────────────────────────────────────
    /**
     * Header cell TextViews:
     * [0]=accountno, [1]=accountname, [2]=comp, [3]=textView1, [4]=textView2,
     * [5]=textview, [6]=textView4, [7]=today_sales, [8]=pricerate.
     * Columns beyond these are added to the scroll layout on demand.
     */
    protected TextView[] headerCells;

    // ── Footer cells ──────────────────────────────────────────────────────────
    /**
     * Footer cell TextViews:
     * [0]=comp, [1]=textView1, [2]=textView2, [3]=textview,
     * [4]=textView4, [5]=today_sales, [6]=pricerate.
     */
    protected TextView[] footerCells;

    /**
     * The context must be a BaseActivity, because the config loader casts it. Both permission
     * flags stay false until the callback runs, so amounts are masked until then.
     */
    public GoodsTableAdapter(Context context) {
        super(context);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The header holds the two title cells plus seven scrolling cells. The footer keeps only
        // the seven scrolling cells.
        headerCells = new TextView[9];
        footerCells = new TextView[7];

        new ConfigLoader((BaseActivity) context, "ordergoods").loadWithCallback(this::applyPermissions);
    }

    /** Reads the amount and cost view permissions; a footer drawn before they came is drawn again. */
    private void applyPermissions(ConfigLoader.PermissionMap config) {
        showAmount = AppUtils.toBoolean(config.get("\u67e5\u770b\u91d1\u989d\u6743\u9650"));
        showCost2 = AppUtils.toBoolean(config.get("\u67e5\u770b\u6210\u672c\u6743\u9650"));
        if (footerSums != null) updateFooter(footerSums, footerColumns);
    }

    // ── Row lifecycle ─────────────────────────────────────────────────────────

    @Override
    public int getLayoutResId() {
        return R.layout.basic_item;
    }

    /**
     * A new RowHolder is built and every width, weight and listener is reapplied on each bind. A
     * row view can therefore hold no state from the position it showed before.
     */
    @Override
    public void bindHolder(BaseListAdapter<Map<String, String>>.ViewHolder holder, int position) {
        RowHolder rowHolder = new RowHolder(holder.itemView);
        rowHolder.accountName = holder.findView(R.id.accountname);
        rowHolder.accountNo = holder.findView(R.id.accountno);
        rowHolder.comp = holder.findView(R.id.comp);
        rowHolder.textView1 = holder.findView(R.id.textView1);
        rowHolder.textView2 = holder.findView(R.id.textView2);
        rowHolder.textview = holder.findView(R.id.textview);
        rowHolder.textView4 = holder.findView(R.id.textView4);
        rowHolder.todaySales = holder.findView(R.id.today_sales);
        rowHolder.priceRate = holder.findView(R.id.pricerate);
        rowHolder.scrollView = holder.findView(R.id.horizontalScrollView);
        rowHolder.scrollLayout = holder.findView(R.id.scrolllayout);
        // This tag lets code that only has the scroll layout get back to the row's holder.
        rowHolder.scrollLayout.setTag(rowHolder);
        rowHolder.titleColumn = holder.findView(R.id.titlecolum);

        // Give each scrolling cell an equal share of the screen width.
        rowHolder.comp.setWidth(screenWidth / columnCount);
        rowHolder.textView1.setWidth(screenWidth / columnCount);
        rowHolder.textView2.setWidth(screenWidth / columnCount);
        rowHolder.textview.setWidth(screenWidth / columnCount);
        rowHolder.textView4.setWidth(screenWidth / columnCount);
        rowHolder.todaySales.setWidth(screenWidth / columnCount);
        rowHolder.priceRate.setWidth(screenWidth / columnCount);
        // -1, -1 is MATCH_PARENT for width and height, and cellGravity is the layout weight. The
        // header and footer use the same weight so the title part lines up across all three.
        rowHolder.titleColumn.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, cellGravity));
        // Must run after all the lookups above, because it copies the references as they are at
        // this moment.
        rowHolder.fillCells();
        // Scrolling this row keeps the header, footer and other rows in sync.
        rowHolder.scrollView.setViewChangeCallBack(this);
        // Position is captured at bind time. Rebinding replaces these listeners, so they always
        // match the row currently shown.
        rowHolder.scrollLayout.setOnClickListener(view -> onRowClick(position, view));
        rowHolder.titleColumn.setOnClickListener(view -> onRowTap(position, view));

        // The else branch has to reset both backgrounds. Without it a reused row view would keep a
        // highlight from another position.
        if (selectedRow == position) {
            rowHolder.titleColumn.setBackgroundColor(0xFF62ACFF);
            rowHolder.scrollLayout.setBackgroundColor(0xFF62ACFF);
        } else {
            rowHolder.titleColumn.setBackgroundResource(R.drawable.bg_system_devider);
            rowHolder.scrollLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Runs last so that a subclass can override the selection colours and widths set above.
        bindRow(rowHolder, position);
    }

    /**
     * Binds data to the given row holder. Called on every bind after selection is updated.
     *
     * @param row      holder with all cell references populated
     * @param position adapter position
     */
    public abstract void bindRow(RowHolder row, int position);

    /**
     * In cells, index 0 and 1 are the title cells and 2 to 8 the scrolling cells. This is the same
     * indexing as headerCells.
     */
    public final class RowHolder extends BaseListAdapter<Map<String, String>>.ViewHolder {
        public TextView accountNo;
        public TextView accountName;
        public TextView comp;
        public TextView textView1;
        public TextView textView2;
        public TextView textview;
        public TextView textView4;
        public TextView todaySales;
        public TextView priceRate;
        public BothMovingScrollView scrollView;
        public LinearLayout scrollLayout;
        public LinearLayout titleColumn;
        public TextView[] cells = new TextView[9];

        public RowHolder(View view) {
            super(view);
        }

        /**
         * The order must match headerCells, so that index i names the same column in the header
         * and in every row.
         */
        void fillCells() {
            cells[0] = accountNo;
            cells[1] = accountName;
            cells[2] = comp;
            cells[3] = textView1;
            cells[4] = textView2;
            cells[5] = textview;
            cells[6] = textView4;
            cells[7] = todaySales;
            cells[8] = priceRate;
        }
    }

    // ── Column width control ──────────────────────────────────────────────────

    /** @return the pixel width assigned to each equal-width column. */
    public int getColumnWidth() {
        return screenWidth / columnCount;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /** Sets the highlighted column index. */
    public void setHighlightColumn(int column) {
        this.highlightColumn = column;
    }

    /**
     * Only widths set after this call change. Call it before bindListView so the header and footer
     * match the rows.
     */
    public void setColumnCount(int count) {
        this.columnCount = count;
    }

    /**
     * Sets the layout weight of the title column in header, rows and footer.
     * Default is 2.
     */
    public void setCellGravity(int gravity) {
        // Only views bound after this call use the new weight, so set it before bindListView.
        this.cellGravity = gravity;
    }

    // ── Header ─────────────────────────────────────────────────────────────────
    private void bindHeader(View headerView) {
        this.headerView = headerView;
        headerView.setBackgroundResource(R.drawable.bg_system_devider);
        LinearLayout headerTitleColumn = headerView.findViewById(R.id.titlecolum);
        headerTitleColumn.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, cellGravity));

        headerCells[0] = headerView.findViewById(R.id.accountno);
        headerCells[1] = headerView.findViewById(R.id.accountname);
        headerCells[2] = headerView.findViewById(R.id.comp);
        headerCells[3] = headerView.findViewById(R.id.textView1);
        headerCells[4] = headerView.findViewById(R.id.textView2);
        headerCells[5] = headerView.findViewById(R.id.textview);
        headerCells[6] = headerView.findViewById(R.id.textView4);
        headerCells[7] = headerView.findViewById(R.id.today_sales);
        headerCells[8] = headerView.findViewById(R.id.pricerate);

        // Must match the widths already set on row cells so columns align vertically.
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[3].setWidth(screenWidth / columnCount);
        headerCells[4].setWidth(screenWidth / columnCount);
        headerCells[5].setWidth(screenWidth / columnCount);
        headerCells[6].setWidth(screenWidth / columnCount);
        headerCells[7].setWidth(screenWidth / columnCount);
        headerCells[8].setWidth(screenWidth / columnCount);

        headerScrollView = headerView.findViewById(R.id.horizontalScrollView);
        // Panning the header reports to onScrollChanged as well, which moves every row to the same
        // offset.
        headerScrollView.setViewChangeCallBack(this);
    }

    public String[] getHeaderTitles() {
        return titles;
    }

    /**
     * Applies column header labels to the header view.
     * The first nine labels go to the fixed header cells; further labels reuse or
     * add cells in the scroll layout. Unused cells are hidden.
     *
     * @param titles array of column label strings
     */
    public void setHeaderTitles(String[] titles) {
        // The titles are stored even when null. A null array returns here and leaves the earlier
        // labels as they were.
        this.titles = titles;
        if (titles == null) return;
        LinearLayout scrollLayout = headerView.findViewById(R.id.scrolllayout);
        for (int i = 0; i < titles.length; i++) {
            if (i < 9) {
                headerCells[i].setText(titles[i]);
                headerCells[i].setVisibility(View.VISIBLE);
            } else {
                // Columns from index 2 on sit in the scroll layout, so column i is child i - 2.
                TextView target = (TextView) scrollLayout.getChildAt(i - 2);
                if (target == null) {
                    // A missing child is created once, modelled on headerCells[3], and is reused
                    // by later calls.
                    target = addLimitTextView(scrollLayout, headerCells[3]);
                }
                target.setVisibility(View.VISIBLE);
                target.setText(titles[i]);
                target.setWidth(screenWidth / columnCount);
            }
        }
        // Hides fixed cells past the last title. With 6 titles, cells 6 to 8 are hidden.
        for (int i = titles.length; i < headerCells.length; i++) {
            headerCells[i].setVisibility(View.GONE);
        }
        // Hides scroll children past the last title, including ones added by an earlier, longer
        // title array. With 6 titles, children from index 4 on are hidden. Math.max keeps the
        // start at 0 when there are fewer than 2 titles.
        if (titles.length - 2 < scrollLayout.getChildCount()) {
            for (int i = Math.max(0, titles.length - 2); i < scrollLayout.getChildCount(); i++) {
                scrollLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }

    }

    // ── Footer ─────────────────────────────────────────────────────────────

    /**
     * Binds the total row and adds it as the list's footer.
     *
     * @param footerView raw inflated view containing the footer layout
     */
    protected void bindFooter(View footerView) {
        this.footerView = footerView;
        TextView accountnosView = footerView.findViewById(R.id.accountno);
        accountnosView.setVisibility(View.GONE);//合计前加一个纯计标签，不需要显示
        TextView accountnameview = footerView.findViewById(R.id.accountname);
        accountnameview.setText("\u5408\u8ba1");
        accountnameview.setTextColor(Color.RED);
        LinearLayout footColumn = footerView.findViewById(R.id.titlecolum);
        footColumn.setBackgroundResource(R.drawable.bg_system_devider);
        footColumn.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, cellGravity));
        footerCells[0] = footerView.findViewById(R.id.comp);
        footerCells[1] = footerView.findViewById(R.id.textView1);
        footerCells[2] = footerView.findViewById(R.id.textView2);
        footerCells[3] = footerView.findViewById(R.id.textview);
        footerCells[4] = footerView.findViewById(R.id.textView4);
        footerCells[5] = footerView.findViewById(R.id.today_sales);
        footerCells[6] = footerView.findViewById(R.id.pricerate);
        // The footer has no title-cell entries, so all seven of its cells get a column width.
        footerCells[0].setWidth(screenWidth / columnCount);
        footerCells[1].setWidth(screenWidth / columnCount);
        footerCells[2].setWidth(screenWidth / columnCount);
        footerCells[3].setWidth(screenWidth / columnCount);
        footerCells[4].setWidth(screenWidth / columnCount);
        footerCells[5].setWidth(screenWidth / columnCount);
        footerCells[6].setWidth(screenWidth / columnCount);
        footerScrollView = footerView.findViewById(R.id.horizontalScrollView);
        footerScrollView.setViewChangeCallBack(this);
        // listView must already be assigned, which bindListView does before calling this.
        listView.addFooterView(footerView);
    }

    /**
     * Only the rows currently laid out are scrolled. Any child without a tag, or without a
     * horizontal scroll view, is skipped. Rows that scroll into view later are aligned by the
     * list's scroll listener.
     */
    @Override
    public void onScrollChanged(BothMovingScrollView scrollView, int l, int t, int oldl, int oldt) {
        // Sync all visible row scroll views so horizontal panning stays aligned.
        for (int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {
            View visibleRow = listView.getChildAt(i);
            if (visibleRow == null || visibleRow.getTag() == null) continue;
            BothMovingScrollView rowScroll = (BothMovingScrollView)
                    ((BaseListAdapter.ViewHolder) visibleRow.getTag()).findView(R.id.horizontalScrollView);
            if (rowScroll != null) rowScroll.scrollTo(l, t);
        }
        headerScrollView.scrollTo(l, t);
        if (footerScrollView != null) footerScrollView.scrollTo(l, t);
    }

    /**
     * The list is redrawn only when the selection changes. onRowSelected still fires on every tap,
     * including a repeat tap on the selected row.
     */
    private void onRowClick(int index, View view) {
        if (selectedRow != index) {
            selectedRow = index;
            notifyDataSetChanged();
        }
        onRowSelected(index);
    }

    private void onRowTap(int index, View view) {
        if (selectedRow != index) {
            selectedRow = index;
            notifyDataSetChanged();
        }
        onRowSelected(index);
    }

    /**
     * Called when a row is selected. Override to handle row selection events.
     *
     * @param index newly selected row index
     */
    public void onRowSelected(int index) {
    }

    /**
     * Updates the footer row with the column totals from {@code quantitySums}.
     * When the list is empty the footer shows a "no data" message instead.
     * Amounts are masked unless the user may see them.
     *
     * @param quantitySums   sparse array of column index → total
     * @param totalColumnSum number of columns to update
     */
    public void updateFooter(SparseArray<String> quantitySums, int totalColumnSum) {
        // Without a bound footer there is nothing to update.
        if (footerView == null) return;
        footerSums = quantitySums;
        footerColumns = totalColumnSum;
        TextView labelView = footerView.findViewById(R.id.accountname);
        LinearLayout footerScroll = footerView.findViewById(R.id.scrolllayout);

        // An empty list shows the message in the first footer cell and hides the scroll children
        // after it.
        if (getCount() == 0) {
            labelView.setText("");
            for (int i = 1; i < footerCells.length; i++) {
                footerCells[i].setText("");
            }
            footerCells[0].setText("\u6ca1\u6709\u6570\u636e\u663e\u793a");
            footerCells[0].setTextColor(Color.RED);
            for (int i = 1; i < footerScroll.getChildCount(); i++) {
                footerScroll.getChildAt(i).setVisibility(View.GONE);
            }
        } else {
            labelView.setText("\u5408\u8ba1");
            // Children missing from the footer layout are created on demand, modelled on
            // footerCells[0].
            for (int index = 0; index < totalColumnSum; index++) {
                TextView cell = (TextView) footerScroll.getChildAt(index);
                boolean createCell;
                if (cell == null) {
                    createCell = true;
                } else {
                    createCell = false;
                }
                if (createCell) {//添加合计列
                    cell = addLimitTextView(footerScroll, footerCells[0]);
                }
                // A missing or empty total leaves the cell blank rather than masked.
                if (StringUtils.isEmpty(quantitySums.get(index)) == true) {
                    cell.setText("");
                } else {
                    // Any non-empty total is masked while showAmount is false; the permission
                    // callback draws the footer again.
                    cell.setText(showAmount ? quantitySums.get(index) : "***");
                    cell.setTextColor(Color.RED);
                }

                // Only newly created cells need a width, because the existing ones were sized when
                // they were bound.
                if (createCell) {
                    cell.setWidth(screenWidth / columnCount);
                }

                cell.setVisibility(View.VISIBLE);
            }
        }
        // Runs in both branches. It hides columns left over from an earlier call that had more
        // columns.
        for (int i = totalColumnSum; i < footerScroll.getChildCount(); i++) {
            footerScroll.getChildAt(i).setVisibility(View.GONE);
        }

    }

    // ── Initialisation ────────────────────────────────────────────────────────

    /**
     * Attaches this adapter to a {@link ListView}, wiring up scroll synchronisation
     * between the shared header and all rows.
     *
     * <p>If the list's parent is a ViewGroup, the header is its "headView" child, or is
     * inflated and added just before the list if there is none.
     *
     * @param listView  the target ListView
     * @param hasFooter {@code true} to inflate and attach a footer row
     */
    public void bindListView(ListView listView, boolean hasFooter) {
        // Stored first, because bindFooter adds the footer through this field.
        this.listView = listView;
        ViewParent parent = listView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentLayout = (ViewGroup) parent;
            //bind header view
            View headView = parentLayout.findViewById(R.id.headView);
            if (headView == null) {//如果没有加入头部视图布局，动态添加
                headView = View.inflate(context, R.layout.basic_item, null);
                // Inserting at the list's own index places the header directly before the list in
                // its parent.
                parentLayout.addView(headView, parentLayout.indexOfChild(listView));
            }
            bindHeader(headView);

        }
        if (hasFooter) {
            View footerView = View.inflate(context, R.layout.basic_item, null);
            bindFooter(footerView);
        }

        // Re-sync all row scroll offsets whenever the list scrolls.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When the list scrolls vertically, the rows that come into view take the header's
                // horizontal offset. The 0, 0 old offsets are not read by onScrollChanged.
                onScrollChanged(headerScrollView, headerScrollView.getScrollX(), headerScrollView.getScrollY(), 0, 0);
            }
        });
    }
}
