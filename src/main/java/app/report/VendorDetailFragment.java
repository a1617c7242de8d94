/*
 * Shows a history list for one order, loaded through a DataLoader chosen by the offline argument.
 * The view is built only when arguments are present. It reuses rows and columns restored in
 * onCreate, or otherwise requests them with the order type, draft id and current user.
 * onSaveInstanceState saves the loaded rows and columns so that a recreated fragment can show them
 * again without a new request.
 */
package app.report;

import app.adapter.BaseListAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import loader.DataCallback;
import loader.DataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.api.LoaderFactory;
import app.util.DialogUtils;
import app.util.ParcelableList;
import app.util.StringUtils;

public class VendorDetailFragment extends BaseScanFragment {
    private TextView emptyHint;
    private DataLoader dataLoader;
    private String[] keywords;
    private BaseListAdapter<Map<String,String>> adapter;
    private List<Map<String,String>> items;
    private int orderTypeId;
    private int draftId;
    /**
     * Must run after orderTypeId and draftId are read from the arguments, because both go into the
     * request.
     */
    private void requestData() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> content, String[] columns, boolean hasError) {
                // Results that arrive after the fragment has left its activity are ignored.
                if (getActivity() != null) {
                    if (!hasError) {
                        // The columns fix the field order that bindHolder reads by index.
                        keywords = columns;
                        items = content;
                        adapter.setColumns(columns);
                        adapter.addAll(items);
                    }
                    else {
                        emptyHint.setVisibility(View.VISIBLE);
                        // On error, the hint text comes from the argument '审核状态' when present and
                        // otherwise from '单据状态', with a fixed fallback when empty. Text containing
                        // '未审核' is shown in red.
                        String key = getArguments().containsKey("审核状态")?"审核状态":"单据状态";
                        String hint=getArguments().getString(key,"");
                        if(StringUtils.isEmpty(hint)) hint="审核历史为空";
                        emptyHint.setText(hint);
                        if(hint.contains("未审核"))
                            emptyHint.setTextColor(Color.RED);
                    }
                }
            }

            @Override
            public void onError(String message,Exception e) {
                DialogUtils.showToast(getActivity(),message);
            }
        };
        // Request parameters, in order: the fixed value 88, the order type, the draft id and the
        // user id.
        List<Object> params = new ArrayList<>();
        params.add(88);
        params.add(orderTypeId);
        params.add(draftId);
        params.add(BaseApplication.getUserID());
        dataLoader.load(callback, params);
    }
    public static VendorDetailFragment newInstance(Bundle bundle) {
        VendorDetailFragment fragment = new VendorDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    private void showRecords() {
        // When there are no restored rows, a load is started. items is set to an empty list first,
        // so onSaveInstanceState has a list to wrap while the request is pending.
        if (StringUtils.isEmpty(items)) {
            emptyHint.setVisibility(View.GONE);
            items=new ArrayList<>();
            requestData();
        } else {
            // Restored rows are shown with their restored columns, and no new request is made.
            adapter.setColumns(keywords);
            adapter.addAll(items);
            if (items.isEmpty()){
                emptyHint.setText("审核历史为空");
                emptyHint.setTextColor(Color.RED);
            }
            else
                emptyHint.setVisibility(View.GONE);
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            keywords = savedInstanceState.getStringArray("keyword");
            // Restores what onSaveInstanceState wrote under 'list' and 'keyword'. items stays null
            // when nothing was saved.
            ParcelableList<Map<String, String>> itemList = (ParcelableList<Map<String, String>>) savedInstanceState.getParcelable("list");
            if (itemList != null) {
                items = itemList.getItems();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vendor_detai, container, false);
        emptyHint = view.findViewById(R.id.textView);
        ListView listView = view.findViewById(R.id.listView);
        if (getArguments() != null) {
            // An existing loader is kept when the view is recreated on the same instance. Offline
            // arguments select factory type 2, and otherwise type 3 is used.
            if (dataLoader == null) {
                if(getArguments().getBoolean("offline",false)){
                    dataLoader=LoaderFactory.create(this,2);
                }else {
                    dataLoader=LoaderFactory.create(this, 3);
                }
            }
            adapter = new BaseListAdapter<Map<String, String>>(getActivity()) {
                @Override
                public int getLayoutResId() {
                    return R.layout.product_detail;
                }

                @Override
                public void bindHolder(ViewHolder holder,int position ) {
                    Map<String, String> map = getItem(position);
                    if (map == null) return;
                    TextView unitPrice = (TextView) holder.findView(R.id.price);
                    TextView productName = (TextView) holder.findView(R.id.product_name);
                    TextView unit = (TextView) holder.findView(R.id.unit);
                    TextView number = (TextView) holder.findView(R.id.number);
                    TextView total = (TextView) holder.findView(R.id.total_money);
                    TextView orderType=(TextView) holder.findView(R.id.ordertype);
                    LinearLayout layout=(LinearLayout)holder.findView(R.id.goodsinfo);
                    // Fields are read by column positions 0, 1, 2 and 5, so the loader must return
                    // at least six columns. Each line shows the column name, a colon and the row
                    // value. The price, total and goods info views are hidden.
                    productName.setText(StringUtils.concat(getColumns()[1], ":", map.get(getColumns()[1])));
                    unit.setText(StringUtils.concat(getColumns()[2], ":", map.get(getColumns()[2])));
                    number.setText(StringUtils.concat(getColumns()[5], ":", map.get(getColumns()[5])));
                    orderType.setVisibility(View.VISIBLE);
                    orderType.setText(StringUtils.concat(getColumns()[0],":",map.get(getColumns()[0])));
                    unitPrice.setVisibility(View.GONE);
                    total.setVisibility(View.GONE);
                    layout.setVisibility(View.GONE);
                }
            };
            // orderTypeId falls back to 1 and DraftID to 0 when absent. Both are set before
            // showRecords because a request reads them.
            orderTypeId=getArguments().getInt("orderTypeId",1);
            draftId=getArguments().getInt("DraftID");
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            showRecords();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("list", new ParcelableList<>(items));
        outState.putStringArray("keyword", keywords);
    }

}
