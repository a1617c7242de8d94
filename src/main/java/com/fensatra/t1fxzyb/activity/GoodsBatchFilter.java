/*
 * Shows a paged list of goods batches for the goods and stock IDs passed in the launching intent,
 * filtered by a date range chosen from a popup on the toolbar title. Each row is a string map from
 * the presenter, with an added "clk" flag for its check state. Tapping a row's warehouse icon or
 * serial field opens a chooser, with the row position as request code. The result handler uses
 * that code to find the row again and write the choice back into its map. The toolbar action
 * collects the checked rows and returns them as "batchlist" with result code 100.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.decor.DatePopup;

import com.fensatra.pro.R;

import kotlin.Unit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.ParcelableList;
import app.util.StringUtils;

import views.XListView;

//商品批次选择//

public class GoodsBatchFilter extends  BaseActivity
{
    private XListView listView;
    private BaseListAdapter<Map<String,String>> adapter;
    private String startDate;
    private String endDate;
    private DatePopup datePopup;
    private int pageIndex=1;
    private int goodsId;
    private int stockId;
    /**
     * When true, quantities come only from the serial-number chooser and cannot be typed.
     */
    private boolean isStrict;
    /**
     * Builds the adapter and attaches it to listView, so initViews must have run first to look the
     * list up.
     */
    private void readIntentExtras()
    {

         goodsId  =  getIntent().getIntExtra("goodsid",0);
         stockId  =  getIntent().getIntExtra("stockid",0);
         isStrict  =  getIntent().getBooleanExtra("isStrict",false);

         adapter =new BaseListAdapter<Map<String,String>>(GoodsBatchFilter.this) {
            @Override
            public int getLayoutResId() {
                return R.layout.adapter_goodbatch;
            }

            @Override
            public void bindHolder(final ViewHolder holder, final int position) {
                final Map<String, String> map = getItem(position);

                if (map == null) {
                    return;
                }

                TextView titleText= (TextView) holder.getView(R.id.goodname);
                TextView batchText=(TextView) holder.getView(R.id.batch);
                TextView saleText=(TextView) holder.getView(R.id.salenum);
                TextView stockText=(TextView) holder.getView(R.id.stocktext);
                TextView unitText=(TextView) holder.getView(R.id.unit);
                TextView numberText=(TextView) holder.getView(R.id.backnum);

                ImageView stockChoice=(ImageView) holder.getView(R.id.stockch);

                ImageView clickCb=(ImageView) holder.getView(R.id.checkBox);

                RelativeLayout container=(RelativeLayout) holder.getView(R.id.container);

                titleText.setText(String.format("商品名称:%s", map.get("商品名称")));
                batchText.setText(String.format("批号:%s",map.get("批号")));
                saleText.setText(String.format("销量:%s",AppUtils.formatWithScale(map.get("销量"), StringUtils.SCALE)));
                stockText.setText(String.format("仓库:%s",map.get("仓库名称")));
                unitText.setText(map.get("单位名称"));

                BigDecimal bigDecimalNumber= AppUtils.toBigDecimal(map.get("数量"));

                // A zero quantity shows as an empty field rather than "0", so the user types into
                // a blank box.
                numberText.setText(bigDecimalNumber.doubleValue() ==0?"": AppUtils.formatMoney(bigDecimalNumber));

                // Strict mode makes the quantity a tap target that opens the serial chooser.
                // Otherwise the field takes focus for typing, and leaving it saves the value.
                if(isStrictMode(GoodsBatchFilter.this)){
                   numberText.setFocusable(false);
                   numberText.setOnClickListener(v-> onSerialClick(map,position,v));
                }
                else{
                    numberText.setFocusable(true);
                    numberText.setClickable(false);
                    numberText.setOnFocusChangeListener((v,hasFocus)-> onQuantityFocusChange(position,map,v,hasFocus));
                }

                stockChoice.setOnClickListener(v-> onWarehouseClick(position,v));

                clickCb.setImageResource(AppUtils.toBoolean(map.get("clk")) ? R.drawable.goods_cb_checked : R.drawable.goods_cb_default);

                container.setOnClickListener(v-> onCheckClick(map,v));

            }

            // The request code is the row position, which onActivityResultReceived uses to find
            // the map to update.
            private void onSerialClick(Map<String, String> map, int position, View v) {
                Intent intent = new Intent(context, SerialNumChoose.class);

                intent.putExtra("serialNum", map.get("序列号"));
                intent.putExtra("stockID", stockId);
                intent.putExtra("canAdd", true);
                intent.putExtra("isPick", false);
                intent.putExtra("Ser_ID", AppUtils.toInt(map.get("Ser_ID")));
                intent.putExtra("prod_ID", goodsId);
                intent.putExtra("ss_ID", 0);
                intent.putExtra("force", true);
                intent.putExtra("Prod_Order", 0);
                intent.putExtra("ordertypeid",4);

                GoodsBatchFilter.this.launchForResult(intent, position);
            }

            // The chooser is opened with the row position as request code, so the returned
            // warehouse lands on the row that was tapped.
            private void onWarehouseClick(int position, View v) {

                Intent intent=new Intent (GoodsBatchFilter.this, EDchoiceActivility.class);
                intent.putExtra("callno", 62);
                intent.putExtra("title", "仓库选择列表");
                intent.putExtra("includestop", 0);

                GoodsBatchFilter.this.launchForResult(intent,position);
            }

            // Toggles "clk" between the strings "true" and "false" and redraws, so the checkbox
            // image follows the map.
            private void onCheckClick(Map<String, String> map,View v) {
                map.put("clk",String.valueOf(!AppUtils.toBoolean(map.get("clk"))));

                adapter.notifyDataSetChanged();
            }

            // Saves the typed quantity only on focus loss. The count check skips rows that no
            // longer exist, for example after a date change cleared the adapter. For example,
            // typed text "3" is rounded to StringUtils.SCALE, stored under "数量", and written back
            // to the field so the display matches the stored value.
            private void onQuantityFocusChange(int position, Map<String, String> map, View v, boolean hasFocus) {


                if(!hasFocus && position<adapter.getCount()) {
                    EditText numberEdit = (EditText) v;

                    if (numberEdit.getText().length() > 0) {

                        map.put("数量",AppUtils.formatWithScale(numberEdit.getText().toString(),StringUtils.SCALE));

                        numberEdit.setText(map.get("数量"));
                    }
                }


            }
        };




        listView.setAdapter(adapter);
        // Pull-to-refresh is off; only loading further pages at the bottom is enabled, and each
        // load asks for the current pageIndex.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);

        listView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
              loadMoreData(GoodsBatchFilter.this);
            }
        });
    }

    /**
     * Static accessors let the anonymous adapter and the list listener reach this instance's
     * state.
     */
    static int getGoodsId(GoodsBatchFilter goodsBatchFilter) {
        return goodsBatchFilter.goodsId;
    }

    static boolean isStrictMode(GoodsBatchFilter goodsBatchFilter) {
        return goodsBatchFilter.isStrict;
    }

    static int getStockId(GoodsBatchFilter goodsBatchFilter) {
        return goodsBatchFilter.stockId;
    }
    static void loadMoreData(GoodsBatchFilter goodsBatchFilter) {
       goodsBatchFilter.loadData();
    }

    private void initViews()
    {
        listView=(XListView)findViewById(R.id.listView);

        // Start and end both default to today, so the first query covers a single day.
        startDate=StringUtils.DATE_FORMAT.format(new Date());
        endDate=StringUtils.DATE_FORMAT.format(new Date());

        datePopup = DatePopup.create();

        View selectMonthView = getLayoutInflater().inflate(R.layout.popdate, null);
        selectMonthView.findViewById(R.id.custom).setVisibility(View.VISIBLE);
        // Picking a range in the popup calls onDateSelected with its start and end strings.
        datePopup.setClickListener(datePopup.createClickListener((start,end,rangeType)->onDateSelected(start,end,rangeType)));
        datePopup.setContentView(selectMonthView);

    }

    /**
     * Clears the rows and resets to page 1 before querying, so results for the new range are not
     * appended to the old ones. It returns null because the Kotlin callback expects Unit.
     */
    private Unit onDateSelected(String start, String end, Integer rangeType)
    {
        startDate=start;
        endDate=end;
        adapter.clear();
        pageIndex =1;
        loadData();
        return null;
    }

    private void loadData()
    {
        // Sends the current page number with the goods, stock, date range and user ID. Results
        // arrive in onPageLoaded or in the message callbacks.
        presenter.queryList(this,100,20,pageIndex,goodsId,stockId,startDate,endDate,BaseApplication.getUserID());
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable=true;
        this.titleText="商品批次选择";
        this.moreIconRes=R.drawable.ic_baseline_check_32_white;
        // initViews must run before readIntentExtras because the latter sets the adapter on
        // listView. The IDs must be read before loadData uses them in the query.
        initViews();

        readIntentExtras();
        loadData();
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        // requestCode is the row position given when the chooser was launched, so it indexes
        // straight into the adapter.
        final Map<String, String> map = adapter.getItem(requestCode);
        if(data==null || data.getExtras()==null || map==null){
            return;
        }
        Bundle bundle=data.getExtras();
        // Result code 62 carries a warehouse name and ID. Result code 110 carries a serial string,
        // whose parsed count becomes the row quantity.
        if( resultCode == 62) {
            map.put("仓库名称", bundle.getString("名称"));
            map.put("仓库ID", bundle.getString("仓库ID"));

        }else if(resultCode==110){
            String result= bundle.getString("result");

            map.put("序列号",result);
            map.put("数量",String.valueOf(StringUtils.parseQuantity(result)));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(String result) {
        // When rows are already listed, a message means there are no more pages. When the list is
        // empty, the message is shown and the footer says nothing was found. Both paths stop the
        // list's loading indicators.
        if(adapter.getCount()!=0)
            listView.setFootText("下面已经没有了");
        else
        {
            super.showMessage(result);
            listView.setFootText("没有找到可用的数据");
        }
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void showErrorMessage(String result) {
        super.showErrorMessage(result);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_goodsbatchfilter);
    }

    @Override
    protected void setupToolbar() {
        toolbar=(Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        datePopup.showAt(titleView);
    }

    @Override
    public void onSearchResultsStored(String[] results) {
        super.onSearchResultsStored(results);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();

        //处理键盘操作
        for(int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i ++){

            View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
            if(view != null) {
                View v= view.findFocus();
                if(v!=null)
                    v.clearFocus();
            }


        }
        List<Map<String,String>> resultList=new ArrayList<>();

        for(Map<String,String> item :adapter.getItems())
        {
            if(AppUtils.toBoolean(item.get("clk")))
                resultList.add(item);
        }

        // If nothing is checked, no result is set and the activity just closes.
        if(!resultList.isEmpty()) {
            Intent intent = new Intent();
            ParcelableList<Map<String, String>> mList = new ParcelableList<>(resultList);
            intent.putExtra("batchlist", mList);
            this.setResult(100,intent);
        }

        onBackPressed();
    }

    @Override
    public void onPageLoaded(List<Map<String, String>> tag, String[] results, boolean success)
    {
        super.onPageLoaded(tag, results, success);
        // Rows are appended and the page counter advanced only when success is false. Each new row
        // starts unchecked.
        if(!success)
        {
            pageIndex++;
            for(Map<String,String> item : tag)
            {
                item.put("clk","false");

                adapter.add(item);
            }

        }
    }
}
