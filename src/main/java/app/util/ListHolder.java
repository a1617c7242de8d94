package app.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.pro.R;

import views.XListView;
import widget.TimedRefreshLayout;

/**
 * View binding of {@code R.layout.list_holder}, the bill/order lists: the search bar
 * ({@code searchPartLayout}, bound by SearchBinding), a filter strip, the list in its refresh
 * layout and the footer with the total, written by hand in the form of a generated one.
 */
public final class ListHolder {
    private final ViewGroup rootView;

    public final XListView list;

    public final TimedRefreshLayout refreshLayout;

    public final View filterView;

    public final LinearLayout footer;

    /** The footer itself. */
    public final View footerView;

    /** The total shown in the footer. */
    public final TextView searchText;

    private ListHolder(ViewGroup rootView, XListView list, TimedRefreshLayout refreshLayout, View filterView,
                       LinearLayout footer, TextView searchText) {
        this.rootView = rootView;
        this.list = list;
        this.refreshLayout = refreshLayout;
        this.filterView = filterView;
        this.footer = footer;
        this.footerView = footer;
        this.searchText = searchText;
    }

    public ViewGroup getRoot() {
        return rootView;
    }

    public static ListHolder inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.list_holder, null, false));
    }

    public static ListHolder bind(View rootView) {
        XListView list = rootView.findViewById(R.id.containlist);
        TimedRefreshLayout refreshLayout = rootView.findViewById(R.id.refresh_layout);
        View filterView = rootView.findViewById(R.id.filter_view);
        LinearLayout footer = rootView.findViewById(R.id.footer);
        TextView searchText = rootView.findViewById(R.id.footer_total);
        if (list == null || refreshLayout == null || filterView == null || footer == null || searchText == null) {
            throw new NullPointerException("Missing required view in list_holder");
        }
        return new ListHolder((ViewGroup) rootView, list, refreshLayout, filterView, footer, searchText);
    }
}
