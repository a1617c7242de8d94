/*
 * Lets the user pick one of a goods item's prices and hands it back to the calling screen. On
 * create it reads sId, dwid and an optional dwids array from the intent, loads permission flags
 * for "ordergoods" through a callback, and requests one price row. From index 2 onward, each
 * column becomes a "name:value" list entry, or "name:***" with a stored "0" when the permission
 * map denies it. When dwids is present, the title opens a popup that swaps dwid and reloads, and
 * item taps are ignored. Otherwise a tap returns the chosen price and its column name with result
 * code 66.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.api.LoaderFactory;
import loader.DataCallback;
import loader.DataLoader;
import kotlin.Unit;
import app.decor.DatePopup;
import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.StringUtils;

import com.fensatra.pro.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodsPriceChoose extends MenuSearchActivity {

    /**
     * Read from the "s_ID" extra and sent as the second request field; it is not changed
     * afterwards.
     */
    private int sId;

    /**
     * Unit id sent with each price request; it starts from the "DWID" extra and is overwritten by
     * a popup choice.
     */
    private int dwid;
    /**
     * Unit ids matched by position to the popup's child views; when non-empty it enables the popup
     * and stops taps from returning a price.
     */
    private int[] dwids;

    /**
     * Maps column name to the raw price string of the last load, with "0" stored for any price the
     * permissions hide, so a hidden value is never returned.
     */
    private Bundle priceBundle;

    /**
     * Column names of the last load; list row p shows column p + 2.
     */
    private String[] priceNames;

    /**
     * Set by the ConfigLoader callback; while it is null or empty, loaded prices are dropped.
     */
    private Map<String, Boolean> permissionMap;

    private ArrayAdapter<String> adapter;

    private DataLoader dataLoader;

    private DatePopup datePopup = DatePopup.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchPartVisible = false;
        showMoreButton = false;
        showFilterButton = false;
        pullRefreshEnabled = pullLoadEnabled = false;

        titleText = "商品单价选择";

        final Bundle extras = getIntent().getExtras();
        // Without extras, sId and dwid stay 0 and dwids stays null.
        if (extras != null) {
            this.sId = extras.getInt("s_ID");
            this.dwid = extras.getInt("DWID");
            dwids = extras.getIntArray("dwids");
        }

        dataLoader = LoaderFactory.create(this, 1);

        // Not awaited before requestPrices below, so if the price result arrives before the
        // permissions, onDataLoaded drops it and the list stays empty.
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::setPermissionMap);

        if (!StringUtils.isEmpty(dwids)) {
            titleClickable = true;
            // Reuses the popdate layout and relabels its three entries as the base unit and two
            // auxiliary units; their child order is the order used to index dwids.
            View content = this.getLayoutInflater().inflate(R.layout.popdate, null);
            ((TextView) content.findViewById(R.id.today)).setText("基本单位");
            ((TextView) content.findViewById(R.id.week)).setText("辅助单位1");
            ((TextView) content.findViewById(R.id.month)).setText("辅助单位2");

            datePopup.setContentView(content);
            // Each tap is routed to onPopupItemClick, where tag is compared with the child view
            // ids.
            datePopup.setClickListener(datePopup.createClickListener((id, name, tag) -> onPopupItemClick(content, id, name, tag)));
        }
        requestPrices();
    }

    private void setPermissionMap(ConfigLoader.PermissionMap permissionMap) {
        this.permissionMap = permissionMap;
    }

    private Unit onPopupItemClick(View content, String id, String name, Integer tag) {
        ViewGroup contentView = (ViewGroup) content;
        // The matching child's index picks the unit, so tapping the third child sets dwid to
        // dwids[2]; the list is cleared first so the old unit's prices do not mix with the new
        // ones.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            int childId = child.getId();
            if (tag == childId) {
                dwid = dwids[i];

                adapter.clear();
                requestPrices();
                break;
            }
        }
        // Dismissed whether or not a child matched.
        datePopup.dismiss();
        return null;
    }

    @Override
    protected void loadData() {
        // Both the requestPrices callback and onPopupItemClick use this adapter.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        // 0x88CCCCCC is ARGB: light gray at about half opacity, drawn 3 pixels high.
        contentList.setDivider(new ColorDrawable(0x88CCCCCC));
        contentList.setDividerHeight(3);

        contentList.setAdapter(adapter);
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();

        datePopup.showAt(titleView);
    }

    @Override
    protected void onContentItemSelected(int position) {
        super.onContentItemSelected(position);
        // With unit switching on, rows containing 客户最低售价 are left out of the list, so returning
        // here keeps position + 2 from being used when rows and columns may not line up.
        if(!StringUtils.isEmpty(dwids)) {
            return;
        }
        final Intent data = new Intent();
        // Position 0 maps to column 2, the first column listed.
        data.putExtra("price", priceBundle.getString(priceNames[position + 2]));
        data.putExtra("priceName", priceNames[position + 2]);
        // Callers must check for result code 66, not RESULT_OK.
        this.setResult(66 /*RESULT*/, data);
        this.finish();
    }

    /*--------------------------- 业务 ----------------------*/

    private void requestPrices() {
        final DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List<Map<String, String>> list, String[] columns, boolean hasMoreData) {
                // Only a result with hasMoreData false and permissions already loaded is handled,
                // and only the first row is read.
                if (!hasMoreData && permissionMap != null && permissionMap.size() > 0) {
                    priceNames = columns;
                    final Map<String, String> priceRow = list.get(0);
                    priceBundle = new Bundle();

                    // Columns 0 and 1 are not listed.
                    for (int i = 2; i < priceNames.length; i++) {
                        String priceInfo = null;

                        // Columns 2, 3 and 15 need their own flag plus the general cost-view flag;
                        // 14, 16, 17 and 18 need only their own flag.
                        switch (i) {
                            case 2:
                                if (AppUtils.toBoolean(permissionMap.get("商品最近折后进价")) && AppUtils.toBoolean(permissionMap.get("查看成本权限"))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                } else {
                                    priceInfo = StringUtils.join(priceNames[i], ":***");
                                    priceBundle.putString(priceNames[i], "0");
                                }
                                break;
                            case 3:
                                if (AppUtils.toBoolean(permissionMap.get("商品最近含税进价")) && AppUtils.toBoolean(permissionMap.get("查看成本权限"))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                } else {
                                    priceInfo = StringUtils.join(priceNames[i], ":***");
                                    priceBundle.putString(priceNames[i], "0");
                                }
                                break;
                            case 14: // 零售价
                                if (AppUtils.toBoolean(permissionMap.get("商品零售价"))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                } else {
                                    priceInfo = StringUtils.join(priceNames[i], ":***");
                                    priceBundle.putString(priceNames[i], "0");
                                }
                                break;

                            case 15: //  最近进价
                                if (AppUtils.toBoolean(permissionMap.get("商品最近进价")) && AppUtils.toBoolean(permissionMap.get("查看成本权限"))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                } else {
                                    priceInfo = StringUtils.join(priceNames[i], ":***");
                                    priceBundle.putString(priceNames[i], "0");
                                }
                                break;

                            case 16: // 最近售价
                                if (AppUtils.toBoolean(permissionMap.get("商品最近售价"))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                } else {
                                    priceInfo = StringUtils.join(priceNames[i], ":***");
                                    priceBundle.putString(priceNames[i], "0");
                                }
                                break;

                            case 17: // 最低售价
                                if (AppUtils.toBoolean(permissionMap.get("商品最低售价"))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                } else {
                                    priceInfo = StringUtils.join(priceNames[i], ":***");
                                    priceBundle.putString(priceNames[i], "0");
                                }
                                break;
                            case 18:
                                if (AppUtils.toBoolean(permissionMap.get("商品会员价"))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                } else {
                                    priceInfo = StringUtils.join(priceNames[i], ":***");
                                    priceBundle.putString(priceNames[i], "0");
                                }
                                break;

                            case 19: // 客户最低售价
                                // Needs the column to carry exactly this name as well as the flag;
                                // there is no else branch, so a denied case falls to the masking
                                // check below.
                                if ("客户最低售价".equals(priceNames[i]) && AppUtils.toBoolean(permissionMap.get("客户最低售价"))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                }
                                break;
                            default:
                                // Other columns use a key made by joining 商品预设售价 with i - 3, so
                                // column 4 uses 1 and column 13 uses 10.
                                if (AppUtils.toBoolean(permissionMap.get(StringUtils.join(new Serializable[]{"商品预设售价", i - 3})))) {
                                    priceInfo = StringUtils.join(priceNames[i], ":", AppUtils.formatWithScale(priceRow.get(priceNames[i]), StringUtils.DECIMAL_SCALE));
                                    priceBundle.putString(priceNames[i], priceRow.get(priceNames[i]));
                                } else {
                                    priceInfo = StringUtils.join(priceNames[i], ":***");
                                    priceBundle.putString(priceNames[i], "0");
                                }
                        }

                        // Covers the case 19 path that leaves priceInfo null: the entry is masked
                        // and "0" is stored.
                        if (StringUtils.isEmpty(priceInfo)) {
                            priceInfo = StringUtils.join(priceNames[i], ":***");
                            priceBundle.putString(priceNames[i], "0");
                        }
                        if (StringUtils.isEmpty(dwids)) {
                            adapter.add(priceInfo);
                        }else if (!priceInfo.contains("客户最低售价")){
                            adapter.add(priceInfo);
                        }

                    }
                }
            }

            @Override
            public void onError(String msg, Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
                // msg is shown whether or not an exception came with it.
                DialogUtils.showMessage(GoodsPriceChoose.this, msg);
            }
        };

        // Request fields are positional: 66, sId, dwid, the user id, then the "partnerid" extra,
        // which defaults to 0.
        final List<Object> request = new ArrayList<>();
        request.add(66);
        request.add(sId);
        request.add(dwid);
        request.add(BaseApplication.getUserID());

        request.add(getIntent().getIntExtra("partnerid", 0));

        dataLoader.load(callback, request);
    }
}
