/*
 * Drives a goods-inspection screen for one document: it counts scanned or typed quantities against
 * the document's lines and then saves the inspection, and can also post or split the bill.
 * onCreate reads the order bundle into a BillOrder, builds the views and the goods list, starts
 * three config loaders that fill configMap, and queries the document header (query 57), whose
 * result arrives in onSuccess. Barcode scans go through setScannedText and dataLoader into
 * goodsAdapter, and rows the document lacks raise one warning dialog each. The toolbar action
 * picks an inspection mode, which runs validateGoodsItems and/or submitInspection, then
 * onSubmitResponse and onSubmitSuccess. The fields hasImported, pickedIds, extraGoods and
 * searchBackup are shared by list filtering, import, clearing and printing.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.FilterAdapter;
import app.adapter.VerificationAdapter;

import app.report.InspectListFragment;
import app.report.ScanSettingsFragment;
import app.report.SplitInspectFragment;

import app.bill.BillItem;
import app.bill.BillOrder;
import app.bill.Bill;

import app.order.BillSubmitter;
import app.order.LabeledNode;
import app.order.AppExtensionsKt;

import app.decor.DatePopup;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import loader.DataLoader;
import app.util.DialogUtils;
import app.util.ParcelableList;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.CommonData;

import callback.BatchCallback;
import loader.DataCallback;

import app.api.BundleRequestBody;
import app.api.FormRequestBody;
import app.api.LoaderFactory;

import com.google.gson.JsonObject;

import kotlin.Pair;

import scan.ScanResult;

import flow.FlowWarp;

import print.Printer;
import print.PrinterFactory;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.pro.R;

import entry.SqlDataResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 验货单
 */
public class ActivityVerification extends BaseActivity implements
		View.OnClickListener{

	/**
	 * Footer and header labels. stockNameView and trayNameView also open the stock and tray
	 * pickers, and the two number views are rewritten by updateTotals.
	 */
	private TextView
			stockNameView,
			trayNameView,
			inspectNumView,
			totalNumView;
	private VerificationAdapter goodsAdapter;
	private BillOrder orderInfo;
	/**
	 * Posts the bill after a mode-2 inspection has been saved. Its finishWithMessage hook, set up
	 * in onCreate, leads to onSubmitSuccess.
	 */
	private BillSubmitter orderSubmitter;

	/**
	 * partnerId, stockId and trayId are sent with every barcode lookup in setScannedText. Picking
	 * a new stock resets trayId to 0.
	 */
	private int partnerId;
	private int stockId;
	private int trayId;
	/**
	 * Read from "单据ID" in initOrderList. It is used by queries 57, 125 and 137 and is sent as
	 * "orderid" on submit.
	 */
	private int orderId;
	private int staffId;
	/**
	 * Index chosen from the yh_submit list, or 3 when the order was imported. It decides which
	 * quantity checks run, the "inspecation" value sent, and where onSubmitSuccess goes next.
	 */
	private int inspectMode = 0;
	private ScanSettingsFragment scannerFragment;
	private int orderTypeId;
	private TextView staffNameView;
	private EditText noteView;
	/**
	 * Rows from documents picked in the split list (query 122) that mergeProductRows returns. They
	 * are kept here so that showExtraGoods can put them back after hiding them.
	 */
	private final Set<BillItem> extraGoods = new HashSet<>();
	private PopupWindow dropdownPopup;
	private DatePopup helpPopup;
	private EditText billNoView;
	private TextView docDateView;
	private AutoCompleteTextView searchText;
	private InspectionItemLoader dataLoader;
	/**
	 * Filled asynchronously by the three ConfigLoader calls in onCreate, with later loads
	 * overwriting earlier keys. Submission and printing read it.
	 */
	private final ConfigLoader.PermissionMap configMap = new ConfigLoader.PermissionMap();
	/**
	 * moreLimit and lessLimit stay -1 when their preference switch is off, and neither check
	 * applies. When on, they hold the stored value clamped to at least 0. In submitInspection, 0
	 * blocks a quantity above or below the document's, and 1 lets mode 2 rewrite the line
	 * quantity.
	 */
	private int moreLimit = -1;
	private int lessLimit = -1;
	/**
	 * Set once in initOrderList: true exactly when the incoming bundle carried an AutoID above 0.
	 * It gates printing, the help popup, showExtraGoods and the mode chosen on submit.
	 */
	private boolean hasImported = false;
	/**
	 * AutoIDs taken into this inspection: the order's own one, if any, plus ids picked in the
	 * split list (request 123). Query 125 receives them joined after a save.
	 */
	private final List<Integer> pickedIds = new ArrayList<>();
	/**
	 * Full item list captured on the first search. Every later search filters this snapshot, and
	 * several paths restore the adapter from it when the shown list is shorter.
	 */
	private final List<BillItem> searchBackup = new ArrayList<>();
	/**
	 * Whether rows with ListID 0 are currently shown; toggled from the help popup.
	 */
	private boolean showExtraGoods = true;
	/** True when the order has no AutoID yet (a first inspection), set when the top menu is built. */
	private boolean isNewOrder = true;

	/**
	 * Marks an inspection that already has an AutoID as a replacement of the stored one, as
	 * SplitInspectFragment does when it resubmits an existing record (delete flag with the AutoID).
	 */
	private void syncOrderState() {
		orderInfo.setDelete(!isNewOrder);
	}
	/**
	 * The print config type id depends on hasImported: 1003 for an imported order, 1 otherwise.
	 * onPrintSuccessCheck receives the loaded permissions.
	 */
	private void startPrint(){
		ConfigLoader loader = new ConfigLoader(this, "order_type_conf");
		loader.withTypeId(hasImported?1003:1);
		loader.loadWithCallback(this::onPrintSuccessCheck);
	}
	/**
	 * Walks the items one at a time and recurses, so each zero-quantity document line can pause
	 * the walk on a dialog. After the last item it calls submitInspection with the whole list.
	 */
	private void validateGoodsItems(Iterator<BillItem> iterator,List<BillItem>copy){
		BillItem item = iterator.next();
		BigDecimal yh = AppUtils.toBigDecimal(item.getItem("验货数量"));
		int id = AppUtils.toInt(item.getItem("ListID"));
		// A document line (ListID > 0) counted as zero asks whether to drop it. The accept button
		// negates its ListID, and the dialog's one-argument callback resumes the walk through
		// onValidateConfirm.
		if(id>0 && yh.doubleValue()==0){
			DialogUtils.showConfirmDialog(this,StringUtils.concat("商品'",item.getName(),"'验货数量为零或空,是否从列表中删除以进行过账"),
					(d,i)->negateListId(item, d, i),null, d->onValidateConfirm(iterator, copy,d),true);
		}else if(id<0&&yh.doubleValue()>0){
			// A line negated earlier that now has a quantity gets its positive ListID back. For
			// example, ListID "-7" with quantity 2 becomes "7".
			item.put("ListID", String.valueOf(Math.abs(id)));
			if(iterator.hasNext())
				validateGoodsItems(iterator, copy);
			else
				submitInspection(copy);
		}else if(iterator.hasNext()){
			validateGoodsItems(iterator, copy);
		}else{
			submitInspection(copy);
		}
	}

	/**
	 * Flips the sign of ListID, e.g. 7 becomes -7, so that the checks in submitInspection skip
	 * that row.
	 */
	private static void negateListId(BillItem item, DialogInterface d, int i) {
		item.put("ListID", String.valueOf(AppUtils.toInt(item.getItem("ListID")) * -1));
	}

	private void submitInspection( final List<BillItem> copy) {
		// Quantity changes are allowed only when both "草稿单据修改" and "允许修改数量" are true. If the first
		// is false, the second is not read.
		boolean modifyDoc = AppUtils.toBoolean(configMap.get("草稿单据修改")), modifyAble = false;
		if(modifyDoc)
			modifyAble = AppUtils.toBoolean(configMap.get("允许修改数量"));
		// Quantity checks run only for modes 0 and 2. Modes 1 and 3 go straight to building the
		// request.
		if (inspectMode != 1 && inspectMode < 3) {
            for(BillItem b:copy){
                // compare is 1 when the inspected quantity exceeds the document quantity, -1 when
                // it is lower, and 0 when they are equal. Example: 数量 5 and 验货数量 7 give 1.
                int compare = AppUtils.toBigDecimal(b.getItem("验货数量")).compareTo(AppUtils.toBigDecimal(b.getItem("数量")));
				int id = AppUtils.toInt(b.getItem("ListID"));
                // In mode 2, a mismatch whose limit is 1 is treated as an edit of the line rather
                // than an error. For example, 7 against 5 with moreLimit 1 is an edit.
                boolean canEdit = inspectMode == 2 && (compare>0&&moreLimit==1||compare<0&&lessLimit==1);
	            // In mode 2, any row without a document ListID stops the whole submission with an
	            // alert.
	            if(AppUtils.toInt(b.getItem("ListID")) == 0&&inspectMode==2){
		            DialogUtils.showAlert(this,"存在非单据列表商品",null);
		            return;
                } else if (id < 0) {
                    // Rows negated in validateGoodsItems skip every check but stay in the list
                    // passed to setList1.
                    continue;
                }else if (canEdit) {
                    if (modifyAble) {
						// Recalculates the line and copies the chosen serials and the inspected
						// quantity into its own quantity, so the posted bill carries the counted
						// amount.
						b.recalculate(this, 10000, orderInfo, configMap);
						b.setSerialNo(StringUtils.toStr(b.getItem("已选序列号")));
						b.setQuantity(AppUtils.toBigDecimal(b.getItem("验货数量")).doubleValue());
                    } else {
	                    DialogUtils.showAlert(this, "你没有权限修改单据数量", null);
                        return;
                    }
                } else {
                    // With a limit of 0, the mismatch blocks submission. For example, 7 against 5
                    // with moreLimit 0 alerts and returns. A limit of -1 lets it pass.
                    if (compare>0&&moreLimit==0){
	                    DialogUtils.showAlert(this, "当前设置不允许验货数量大于本单数量", null);
                        return;
                    }
                    if(compare<0&&lessLimit==0){
	                    DialogUtils.showAlert(this,"当前设置不允许验货数量小于本单数量",null);
                        return;
                    }
                    if (id == 0 && inspectMode == 2) {
	                    DialogUtils.showAlert(this,"存在非单据列表商品",null);
                        return;
                    }
                }
            }
        }
		// Maps the mode to the sent value: mode 0 sends 1, mode 1 sends 2, and modes 2 and 3 send
		// 1, because mode+1 would exceed 2.
		orderInfo.getBundle().putInt("inspecation",inspectMode+1>2?1:inspectMode+1);
		orderInfo.getBundle().putInt("orderid", orderId);
		orderInfo.setList1(copy);
        System.out.println(orderInfo.getUUID());
		orderInfo.getBundle().putBoolean("yh",true);
		orderInfo.getBundle().putBoolean("component",inspectMode==3);
		// Must run before the request is built, since it writes the delete flag into orderInfo
		// from isNewOrder.
		syncOrderState();
		// Header fields are read from the views at submit time, so edits made in the dropdown are
		// included.
		orderInfo.getBundle().putString("fl_BillSn",billNoView.getText().toString());
		orderInfo.getBundle().putString("fl_notes",noteView.getText().toString());
		orderInfo.getBundle().putInt("fl_staffid",staffId);
		orderInfo.getBundle().putString("fl_order_date",docDateView.getText().toString());
		// The timestamp is set only once, so a forced resubmit from onForceSubmit keeps the
		// original time.
		if(!orderInfo.getBundle().containsKey("orderdatetime")) {
			orderInfo.getBundle().putSerializable("orderdatetime",new Date());
		}
		// The request is posted under "UID/book name". The response goes to onSubmitResponse,
		// which also receives copy so it can resubmit the same list.
		presenter
				.submitData(BaseApplication.getUID()+"/"+BaseApplication.getBookName(),
						new BundleRequestBody(orderInfo.getArguments()))
				.subscribe(getLifecycle(), r->onSubmitResponse(copy, r), this::onSubmitError);
	}

	/**
	 * Asks query 124 for a bill number for the current document date. The first column of the
	 * first row is written only when the callback flag is false.
	 */
	private void fetchBillNo() {
		presenter
				.query(new DataCallback() {
					@Override
					public void onSuccess(List<Map<String, String>> rows, String[] columns, boolean isRemote) {
						if (!isRemote)
							billNoView.setText(rows.get(0).get(columns[0]));
					}

					@Override
					public void onError(String error, Exception exception) {
					}
				}, 124, docDateView.getText().toString());
	}

	private void loadMemberCard( ) {
	    // Runs only when the order carries a member card ID above 0. It then looks up the card by
	    // number with query 300 and stores the first row's card number and the row itself on the
	    // order.
	    if (AppUtils.toInt(orderInfo.getBundle().getString("会员卡ID"))>0) {
            List<Object> args = new ArrayList<>();
            args.add(300);
            args.add(orderInfo.getBundle().getString("会员卡"));
            args.add("");
            args.add("");
            args.add(BaseApplication.getServerDate());
            args.add(BaseApplication.getUserID());
            args.add(orderTypeId);
            presenter.queryList(new DataCallback() {
                @Override
                public void onSuccess(List<Map<String, String>> resultList, String[] headers, boolean isCancelled) {
                    if (!isCancelled){
                        orderInfo.setList1Card(StringUtils.toStr(resultList.get(0).get("卡号")));
                        orderInfo.setVipCard(resultList.get(0));
                    }
                }

                @Override
                public void onError(String errorMessage, Exception cause) {
                }
            }, args, false);
        }
	}

	/**
	 * Must run after bindViews, because it uses goodsAdapter, searchText and trayNameView. It sets
	 * orderId, which the query at the end of onCreate needs.
	 */
	private void initOrderList( ) {
		ArrayAdapter<String> ad = new FilterAdapter<>(this, android.R.layout.simple_list_item_1,
				android.R.id.text1);
		// The "orders" list, when present, becomes the adapter's items, and its names feed the
		// autocomplete suggestions.
		ParcelableList<BillItem>list = (ParcelableList<BillItem>) orderInfo.getBundle().getParcelable("orders");
		if (list!=null&&list.getItems()!=null) {
            List<BillItem> l = list.getItems();
            for (BillItem i: l) {
                ad.addAll(i.getName());
            }
            goodsAdapter.setItems(l);
            updateTotals();
            goodsAdapter.notifyDataChanged();
        }
		searchText.setAdapter(ad);
		searchText.setOnItemClickListener(this::onSearchItemClick);
		orderId = AppUtils.toInt(orderInfo.getBundle().getString("单据ID"));
		trayNameView.setText("货位:");
		dataLoader = new InspectionItemLoader(this, orderTypeId);
		dataLoader.setRatio(1.0);
		// An order with an AutoID counts as already imported. Its id seeds pickedIds and the
		// import button is hidden. Otherwise the help popup is built with its toggle and help
		// entries, so helpPopup exists only in that case.
		int pickID = AppUtils.toInt(orderInfo.getBundle().get("AutoID"));
		if(pickID>0) {
			pickedIds.add(pickID);
			findViewById(R.id.importComp).setVisibility(View.GONE);
		}else {
			View leftMenuView = View.inflate(this, R.layout.goodsmangeractionview, null);
			leftMenuView.findViewById(R.id.modeswitch).setVisibility(View.GONE);
			TextView addNonConList = leftMenuView.findViewById(R.id.newgoods);
			addNonConList.setText("隐藏非本单商品");
			addNonConList.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_new_order, 0, 0, 0);
			TextView informationView = leftMenuView.findViewById(R.id.custom);
			informationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_msg, 0, 0, 0);
			informationView.setVisibility(View.VISIBLE);
			informationView.setText("帮助信息");
			helpPopup = DatePopup.create();
			helpPopup.setClickListener(this);
			helpPopup.setContentView(leftMenuView);
		}
		// This is the only place hasImported is assigned, so it reflects whether AutoID was above
		// 0 at creation.
		hasImported = !pickedIds.isEmpty();

	}

	/**
	 * Builds the dropdown header (date, number, staff, note) from the order bundle. A missing date
	 * falls back to today, and a missing number is fetched with fetchBillNo.
	 */
	private void initDocHeader() {
		View topMenuView = View.inflate(this, R.layout.flyhd_master, null);
		docDateView = topMenuView.findViewById(R.id.docdate);
		String docDate = orderInfo.getBundle().getString("BillDate", "");
		docDateView.setText(docDate);if(docDate.isEmpty())
			docDateView.setText(StringUtils.DATE_FORMAT.format(new Date()));
		docDateView.setOnClickListener(this);
		billNoView = topMenuView.findViewById(R.id.docno);
		String docNo = orderInfo.getBundle().getString("BillSN", "");
		billNoView.setText(docNo);
		if(docNo.isEmpty())
			fetchBillNo();
		staffNameView = topMenuView.findViewById(R.id.staffnaeme);
		String staff = orderInfo.getBundle().getString("Emp_Name", "");
		staffNameView.setText(staff);
		if(staff.isEmpty())staffNameView.setText("请选择");
		staffId = AppUtils.toInt(orderInfo.getBundle().get("Emp_ID"));
		staffNameView.setOnClickListener(this);
		docDateView.setOnClickListener(this);
		noteView = topMenuView.findViewById(R.id.note);
		noteView.setText(orderInfo.getBundle().getString("Remark"));
		// An AutoID of 0 or a missing AutoID marks a new inspection. syncOrderState turns this
		// into the delete flag on submit.
		isNewOrder = AppUtils.toInt(orderInfo.getBundle().get("AutoID")) == 0;
		// The view is measured with unspecified sizes, so the popup can be created at the full
		// screen width and the view's natural height.
		int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		topMenuView.measure(wMeasureSpec, hMeasureSpec);
		dropdownPopup = new PopupWindow(topMenuView, getResources().getDisplayMetrics().widthPixels,
				topMenuView.getMeasuredHeight());
		dropdownPopup.setFocusable(true);
		dropdownPopup.setAnimationStyle(R.style.top_popView_animation);
		dropdownPopup.setOutsideTouchable(false);
		// Dismissing the popup by any route turns the arrow back.
		dropdownPopup.setOnDismissListener(this::rotateArrow);

	}

	/**
	 * Wires the list and the footer. It calls initDocHeader, so orderInfo must already be set.
	 */
	private void bindViews( ) {
		findViewById(R.id.scan).setOnClickListener(this);
		findViewById(R.id.print).setOnClickListener(this);
		totalNumView = findViewById(R.id.totalnum);
		inspectNumView = findViewById(R.id.yanhuonum);
		trayNameView = findViewById(R.id.tray_name);
		stockNameView = findViewById(R.id.stockname);
		searchText = findViewById(R.id.search_text);
		trayNameView.setOnClickListener(this);
		findViewById(R.id.clearNum).setOnClickListener(this);
		stockNameView.setOnClickListener(this);
		((ImageView) findViewById(R.id.filter)).setImageDrawable(getDrawableCompat(R.drawable.ic_baseline_settings_24));
		findViewById(R.id.importComp).setOnClickListener(this);
		RecyclerView recycler = findViewById(R.id.listView);
		goodsAdapter = new VerificationAdapter(this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		goodsAdapter.setLayoutManager(layoutManager);
		recycler.setLayoutManager(layoutManager);
		recycler.setAdapter(goodsAdapter);
		SharedPreferences prefs = PrefsHelper.getUserPreferences(this);
		if(PrefsHelper.getUserValue(this, "check_box_more_ctrl",false)){

			// When the switch is on, the limit becomes the stored value, raised to 0 if negative.
			// When the switch is off, the limit stays -1.
			moreLimit = Math.max(moreLimit = PrefsHelper.readPreference(prefs, "check_box_more_ctrl_value", 0),0
			);
		}
		if(PrefsHelper.getUserValue(this, "check_box_less_ctrl",false)){

			lessLimit = Math.max(lessLimit = PrefsHelper.readPreference(prefs, "check_box_less_ctrl_value", 0),0
			);
		}
		inspectNumView.setFocusable(false);
		findViewById(R.id.arrDown).setOnClickListener(this);
		initDocHeader();
		// This loader only toggles whether the number and date fields can be edited. The configMap
		// copy is loaded separately in onCreate.
		new ConfigLoader(this, "ordergoods").loadWithCallback(this::applyEditPermissions);
		searchText.setOnEditorActionListener(this::onSearchEditorAction);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the search text while a filtered subset is shown runs searchGoods with
				// an empty string. Every name contains "", so the full snapshot comes back.
				if (StringUtils.isEmpty(s) &&! searchBackup.isEmpty()&& searchBackup.size() != goodsAdapter.getItemCount())
					searchGoods();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private void onSubmitSuccess() {
		DialogUtils.showToast(this,"提交成功");
		// Mode 3 goes to the split-inspection list for sales documents. When the screen was opened
		// for an imported order, the intent is returned as the result instead of being started.
		// Both cases close this screen.
		if(inspectMode == 3){
			Intent intent = new Intent(this,BaseFragmentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("startdate", "");
			bundle.putString("enddate", docDateView.getText().toString());
			bundle.putString("ordertypename", "销售单");
			bundle.putInt("ordertypeid", 1);
			bundle.putInt("staffid",staffId);
			bundle.putInt("org_doc_id", orderInfo.getPayCount());
			bundle.putString("org_doc_no", orderInfo.getPrefix());
			bundle.putString("orderno", billNoView.getText().toString());
			intent.putExtra("className", SplitInspectFragment.class.getCanonicalName());
			bundle.putString("title","分量销售单验货列表");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (!hasImported)
				startActivity(intent);
			else {
				setResult(RESULT_OK, intent);
			}
			finish();
		}else{
			Runnable action =this::openOrderList;
			// With picked ids, query 125 first receives the user, the order id and the joined ids.
			// The order list then opens whether the query succeeds or fails.
			if(pickedIds.isEmpty()) {
				action.run();
			}else {
				presenter.query(new DataCallback() {
					@Override
					public void onSuccess(List<Map<String, String>> data, String[] columns, boolean isRemote) {
						action.run();
					}

					@Override
					public void onError(String error, Exception exception) {
						DialogUtils.showToast(ActivityVerification.this, error);
						action.run();
					}
				}, 125, BaseApplication.getID(), orderId, AppExtensionsKt.join(pickedIds, new StringBuilder()));
			}

		}
	}
	private void onPrintSuccess(Pair<Boolean,String> r){
		DialogUtils.showToast(this,r.getSecond());
	}
	private void onPrintError( Throwable throwable){
        DialogUtils.showToast(this,"打印失败" + (throwable!=null?throwable.getMessage():""));
	}
	private void onPrintSuccessCheck(ConfigLoader.PermissionMap permissionMap){
        // Printing needs the "打印未过账单据" permission, and the config must not require posting before
        // printing.
        if (permissionMap.get("打印未过账单据") && !configMap.get("单据打印前必须过账")) {
            Bundle bundle = createPrintBundle();
            SharedPreferences preferences = PrefsHelper.getUserPreferences(this);
            // Without a default printer, the bundle is handed over through StringUtils.tempBundle
            // and the Bluetooth screen opens instead.
            if (TextUtils.isEmpty(preferences.getString("default_print", ""))) {
                Intent intent = new Intent(this, BluetoothMain.class);
                StringUtils.tempBundle = bundle;
                bundle.putInt("defaultTab", 0);
                bundle.putString("modelKey", hasImported ?"":"xsdyh");
                launchForResult(intent, 0);
            } else {
                // Fills "累计应收" from "此前应收/付" only when the print-button path has not already set
                // it.
                if (!bundle.containsKey("累计应收")) {
                bundle.putString("累计应收",
                        AppUtils.formatMoney(
                                bundle.getString("此前应收/付")
                        )
                );
                }
                // A null printer from the factory falls back to the same Bluetooth screen as a
                // missing default printer.
                Printer printer = PrinterFactory.createPrinter(this, 6, "");
                if (printer == null) {
                    Intent intent = new Intent(this, BluetoothMain.class);
                    StringUtils.tempBundle = bundle;
                    bundle.putString("modelKey", hasImported ?"":"xsdyh");
                    bundle.putInt("defaultTab", 0);
                    launchForResult(intent, 0);
                    return;
                }
                printer.print(this, bundle)
                        .subscribe(getLifecycle(),this::onPrintSuccess,this::onPrintError);
            }
        }else{
            DialogUtils.showToast(this,"无权限执行该动作");
        }
	}
	private boolean onScanned(ScanResult result){
		// Trims the scanned text and treats it like a typed barcode. Single-scan mode is restarted
		// so that the next code can be read.
		setScannedText(result.getText().trim());
		if (scannerFragment.isSingleScan())
			scannerFragment.restartScan();
		return false;
	}
	/**
	 * A negative option means nothing was chosen, and the method does nothing. Otherwise the full
	 * list is restored first, so a search filter does not drop rows from the submission.
	 */
	private void onInspectTypeSelected(String title, int selectedOption) {
		if (selectedOption >= 0) {
			if (!searchBackup.isEmpty() && searchBackup.size() != goodsAdapter.getItemCount())
				goodsAdapter.setItems(searchBackup);
			this.inspectMode = selectedOption;
			// The validation and submission work on new BillItem objects built from each adapter
			// row, in a list separate from the adapter's.
			List<BillItem> backup = new ArrayList<>(goodsAdapter.getItemCount());
			for (BillItem billItem : goodsAdapter.getItems())
				backup.add(new BillItem(billItem));
			if (inspectMode == 2) {
				// Mode 2 needs both the "过账" permission and the permission keyed by the
				// sales-order type name.
				if (AppUtils.toBoolean(configMap.get("过账")) && AppUtils.toBoolean(configMap.get(StringUtils.getOrderTypeMap().get("销售单")))) {
					validateGoodsItems(backup.iterator(), backup);
				} else {
					DialogUtils.showToast(this, "你没有权限执行该行为");
				}
			} else {
				submitInspection(backup);

			}
		}
	}

	private void onSubmitResponse(List<BillItem>copy,JsonObject r) {
		// A BillID above 0 means the save succeeded. Mode 2 then keeps going and posts the bill
		// through orderSubmitter, with "Result" stored as "s_checkEdit" and the "yh" flag removed.
		if(r.has("BillID")&&r.get("BillID").getAsInt()>0) {
			if (inspectMode != 2) {
				DialogUtils.showToast(this,"提交成功");
				onSubmitSuccess();
			} else {
				showLoading(false);
				DialogUtils.showToast(this,"提交成功,开始执行单据过账");
				orderInfo.getBundle().putLong("s_checkEdit",AppUtils.toInt(r.get("Result").getAsString()));
				orderInfo.getBundle().putBoolean("submit",true);
				orderInfo.getBundle().remove("yh");
				orderInfo.getBundle().putInt("ordertypeid",1);
				orderInfo.getBundle().putString("ordertypename","销售单");
				orderSubmitter.setSelectedOption(new LabeledNode(BillSubmitter.SubmitType.BILL_SUBMIT, ""));
				orderSubmitter.submitBill(new Bill(orderInfo.getArguments()), BillSubmitter.SubmitType.BILL_SUBMIT);
			}
		}else if(r.has("Result")&&r.get("Result").isJsonObject()
				&&r.getAsJsonObject("Result").get("Result").getAsInt()==-10163){
			DialogUtils.showDialogWithActions(this,r.getAsJsonObject("Result").get("Msg").getAsString(),
					(d,position)->onForceSubmit(copy,d,position),
					(d,i)->onSubmitCancel(d,i),false);
		}else
			throw new IllegalStateException(r.get("Result").toString());
	}

	private void onSubmitError(Throwable throwable){
		DialogUtils.showError(this,throwable);
	}

	private void onExtraGoodsConfirm(DialogInterface d,int position){
		showInspectTypeDialog();
	}

	/**
	 * Scrolls to the first row whose name contains the picked suggestion. If none matches, it
	 * stays at the first visible row.
	 */
	private void onSearchItemClick(AdapterView<?> parent, View view, int position, long id){
		String searchedText = searchText.getAdapter().getItem(position).toString();
		RecyclerView recycler = (RecyclerView) findViewById(R.id.listView);
		LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
		int currentIndex = layoutManager.findFirstVisibleItemPosition();
		int targetIndex = currentIndex;
		for (int i = 0; i < goodsAdapter.getItems().size(); i++) {
			BillItem item = goodsAdapter.getItem(i);
			if (item.getName().contains(searchedText)) {
				targetIndex = i;
				break;
			}
		}

		clearFocusAndHideKeyboard();
		layoutManager.scrollToPosition(targetIndex);
		int finalTargetIndex = targetIndex;
		// The delay gives the RecyclerView a layout pass after scrollToPosition, so the target row
		// is bound before its quantity field is focused.
		view.postDelayed(()->refreshItem(finalTargetIndex), 200);

	}
		private void refreshItem(int targetIndex) {
			goodsAdapter.focusQuantityAt(targetIndex);
		}

		/**
		 * Turns the arrow to the next multiple of 180 degrees. For example, 0 goes to 180, 180
		 * goes to 360, and 90 (mid-animation) goes to 180.
		 */
		private void rotateArrow(){
			View arrowView = findViewById(R.id.arrDown);
			float currentRotation = arrowView.getRotation();
			arrowView.animate()
					.rotation(currentRotation + 180f - (currentRotation % 180f))
					.setDuration(300)
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.start();
		}
	private void applyEditPermissions(ConfigLoader.PermissionMap permissionMap) {
		billNoView.setEnabled(AppUtils.toBoolean(permissionMap.get("允许修改单据编号")));
		docDateView.setEnabled(AppUtils.toBoolean(permissionMap.get("允许修改单据日期")));
	}

	private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event){
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			searchGoods();
		}
		return false;
	}

	/**
	 * Opens the inspection list for this order type, filtered by the document number.
	 */
	private void openOrderList( ) {
		Intent intent = new Intent(this,BaseFragmentActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("startdate", "");
		bundle.putString("enddate", StringUtils.DATE_FORMAT.format(new Date()));
		bundle.putString("ordertypename", orderInfo.getTypeName());
		bundle.putInt("ordertypeid", orderTypeId);
		bundle.putString("BillSN", "");
		bundle.putInt("EmpID", 0);
		bundle.putInt("UnitID", 0);
		bundle.putString("filter", orderInfo.getBundle().getString("单据编号",""));
		bundle.putString("notes", "");
		bundle.putString("additions", "");
		bundle.putString("title",orderInfo.getTypeName()+"验货列表");
		bundle.putBoolean("inspector",true);
		bundle.putInt("inspectorState", 0);
		intent.putExtra("className", InspectListFragment.class.getCanonicalName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void onExitConfirm(DialogInterface d, int position){
		finish();
	}

	/**
	 * Clears every row's inspected quantity and chosen serials and drops all imported extras.
	 * pickedIds is then reset to hold just the order's own AutoID, if it has one.
	 */
	private void onClearConfirm( DialogInterface d, int i) {
		for (BillItem p:goodsAdapter.getItems()){
			p.put("验货数量","");
			p.put("已选序列号","");
		}
		goodsAdapter.notifyDataChanged();
		pickedIds.clear();
		extraGoods.clear();
		showExtraGoods(false);
		int autoid = AppUtils.toInt(orderInfo.getBundle().get("AutoID"));
		if(autoid>0) {
			pickedIds.add(autoid);
		}
		updateTotals();
	}

	/**
	 * Rejects a date earlier than the order's creator date. An accepted date also fetches a new
	 * bill number, because query 124 takes the date. If the date cannot be parsed, the shown date
	 * stays unchanged.
	 */
	private void onDateSelected( Calendar c){
		try {
			if (c.getTime().before(StringUtils.DATE_FORMAT.parse(orderInfo.getCreator()))) {
				DialogUtils.showToast(this, "单据日期不得早于原单据日期");
			} else {
				docDateView.setText(StringUtils.DATE_FORMAT.format(c.getTime()));
				fetchBillNo();
			}
		}catch (ParseException e){
			e.printStackTrace();
		}
	}

	/**
	 * Matches an imported row to a list item when the row's Former_GUIdentity contains the item's
	 * GUIdentity and both product ID and unit ID are equal.
	 */
	private static Boolean existInExtraList( BillItem item, Map<String, String> row){
		return StringUtils.toStr(row.get("Former_GUIdentity")).contains(StringUtils.toStr(item.getItem("GUIdentity"))) &&
				StringUtils.toStr(item.getItem("商品ID")).equals(row.get("Prod_ID"))&&
				StringUtils.toStr(item.getItem("单位ID")).equals(row.get("Prod_ProdDw"));
	}

	/**
	 * Non-imported orders let the user choose a mode. Imported ones are always submitted as mode
	 * 3, using the adapter's own list after the search filter is undone.
	 */
	private void showInspectTypeDialog() {
		if (!hasImported)
			DialogUtils.showSingleChoice(this,"选择类型",
				getResources().getStringArray(R.array.yh_submit),true,
				this::onInspectTypeSelected);
			else {
				inspectMode = 3;
				if (!searchBackup.isEmpty() && searchBackup.size() != goodsAdapter.getItemCount())
					goodsAdapter.setItems(searchBackup);
				submitInspection(goodsAdapter.getItems());
		}
	}

	private void onUnlistedConfirm(Iterator<BillItem> iterator, DialogInterface d) {
		warnUnmatchedGoods(iterator);
	}

	/**
	 * Resubmits the unchanged list with the confirmation flag for the server.
	 */
	private void onForceSubmit(List<BillItem>copy,DialogInterface d,int position){
		orderInfo.getBundle().putInt("confim",1);
		submitInspection(copy);
	}

	private static Boolean mapEntryContains(String search, BillItem item) {
		return item.getName().contains(search);
	}

	private void onSubmitCancel(DialogInterface d,int position){
		DialogUtils.showToast(this, "提交保存取消");
	}

	/**
	 * Runs for each query-122 response as it arrives, adding the rows returned by mergeProductRows
	 * to extraGoods, and passes the response on unchanged.
	 */
	private SqlDataResponse onExtraGoodsLoaded(SqlDataResponse response){
		extraGoods.addAll(AppExtensionsKt.mergeProductRows(goodsAdapter.getItems(), response.toMapList(), ActivityVerification::existInExtraList, true));
		return response;
	}

	/**
	 * The reducer keeps only the latest response. The merged stream is used just to learn when all
	 * picks have loaded.
	 */
	private static SqlDataResponse mergeSqlResponses(SqlDataResponse previous, SqlDataResponse latest){
		return latest;
	}

	private void onGoodsBatchLoaded(int size, SqlDataResponse response){
		updateTotals();
		goodsAdapter.notifyDataChanged();
		// size was captured before the requests were subscribed, so a difference means the picks
		// added new extra rows, which are then shown.
		if (size != extraGoods.size()) {
			showExtraGoods(true);
		}
	}

	private void onPickError(Throwable throwable){
		DialogUtils.showError(this,throwable);
	}

	/**
	 * Continues the walk in validateGoodsItems after a dialog closes, or submits if no items
	 * remain.
	 */
	private void onValidateConfirm(Iterator<BillItem> iterator,List<BillItem> copy,DialogInterface d){
        if (iterator.hasNext())
            validateGoodsItems(iterator, copy);
        else
            submitInspection(copy);
	}

	@Override
	public void onBackPressed() {
		DialogUtils.showQuestion(this,"单据尚未提交，是否确认退出?",this::onExitConfirm);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Enter on the view with id action_back only clears focus and is consumed, so it does not
		// trigger that view.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

			View view = getWindow().getCurrentFocus();

			if (view != null&&view.getId() == R.id.action_back) {
				view.clearFocus();
				return true;
			}

		}
		return super.dispatchKeyEvent(event);
	}

	@SuppressWarnings({"unchecked" })
	@Override
	public void onClick(View v) {
		clearFocusAndHideKeyboard();
        int id = v.getId();
        if (id == R.id.stockname) {
                Intent intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 62);
                intent.putExtra("title", "仓库选择列表");
                launchForResult(intent, 0);
                searchText.setText("");
        } else if (id == R.id.importComp) {
                Intent intent = new Intent(this, BaseFragmentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("startdate",orderInfo.getCreator());
                bundle.putIntegerArrayList("picked", (ArrayList<Integer>) pickedIds);
                bundle.putBoolean("select",true);
                bundle.putString("enddate", "");
                bundle.putString("ordertypename", "销售单");
                bundle.putInt("ordertypeid", 1);
                bundle.putInt("staffid",0);
                bundle.putInt("org_doc_id", orderInfo.getPayCount());
                bundle.putString("org_doc_no", orderInfo.getPrefix());
                if(pickedIds.isEmpty()){
                    for (BillItem p:goodsAdapter.getItems()){
                        p.put("验货数量","");
                        p.put("已选序列号","");
                    }
                    extraGoods.clear();
                    goodsAdapter.notifyDataChanged();
                    showExtraGoods(false);
                }
                bundle.putString("className", SplitInspectFragment.class.getCanonicalName());
                intent.putExtras(bundle);
                launchForResult(intent,0);
        } else if (id == R.id.custom) {
                View view = View.inflate(this,R.layout.helpinfolayout,null);
                TextView infoText = view.findViewById(R.id.textView2);
                infoText.setTextSize(16);
                TextView titleView = (view.findViewById(R.id.textView));
                titleView.setText("帮助说明");
                infoText.setText(R.string.yhd_help);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setView(view);
                builder.show();
                helpPopup.dismiss();
        } else if (id == R.id.newgoods) {
                showExtraGoods(!showExtraGoods);
                helpPopup.dismiss();
        } else if (id == R.id.clearNum) {
                DialogUtils.showQuestion(this,"是否清空已录入验货数据?",this::onClearConfirm);
        } else if (id == R.id.tray_name) {

                Intent intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 113);
                intent.putExtra("title", "货位选择列表");
                intent.putExtra("stockid", stockId);
                intent.putExtra("isStop", 1);
                intent.putExtra("goodsid",0);
                launchForResult(intent, 0);
        } else if (id == R.id.staffnaeme) {
                Intent intent = new Intent(this, EDchoiceActivility.class);
                intent.putExtra("callno", 63);
                intent.putExtra("title", "职员选择列表");
                intent.putExtra("includestop", 0);
                launchForResult(intent, 0);
        } else if (id == R.id.arrDown) {
                // The arrow is turned when the popup opens. Closing it turns the arrow back
                // through the dismiss listener set in initDocHeader.
                if (dropdownPopup.isShowing()) {
                    dropdownPopup.dismiss();
                } else {
                    float currentRotation = v.getRotation();
                    v.animate()
                            .rotation(currentRotation + 180f - (currentRotation % 180f))
                            .setDuration(300)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                    dropdownPopup.showAsDropDown(v);

                }
        } else if (id == R.id.docdate) {
                DialogUtils.showDatePicker(this,docDateView.getText().toString(),this::onDateSelected);
        } else if (id == R.id.scan) {
                goodsAdapter.clearEditFocus();
                if (!scannerFragment.isAdded()) {
                    scannerFragment.show(getSupportFragmentManager(), "scanner");
                }
        } else if (id == R.id.print) {
                // Non-draft, non-imported orders fetch current balances with query 11 first. For
                // example, 应收余额 500 and 应付余额 120 give 累计应收 380. Other orders use "此前应收/付".
                if(!String.valueOf(orderInfo.getBundle().getString("单据状态")).contains("草稿")&&!hasImported) {
                    presenter.query((new DataCallback() {
                        @Override
                        public void onSuccess(List<Map<String, String>> data, String[] columns, boolean isRemote) {
                            if(!isRemote) {
                                Map m = data.get(0);
                                orderInfo.getBundle().putString("累计应收", AppUtils.formatMoney(AppUtils.toBigDecimal(m.get("应收余额")).subtract(AppUtils.toBigDecimal(m.get("应付余额")))));
                                startPrint();
                            }else
                                DialogUtils.showToast(ActivityVerification.this, "获取累计应收付信息失败!");
                        }

                        @Override
                        public void onError(String error, Exception exception) {
                            if (exception instanceof IOException)
                                DialogUtils.showToast(ActivityVerification.this, "获取累计应收付信息失败");
                            else
                                DialogUtils.showToast(ActivityVerification.this, error);
                        }
                    }), 11, AppUtils.toInt(orderInfo.getBundle().getString("往来单位ID")), BaseApplication.getUserID());
                }else {
                    orderInfo.getBundle().putString("累计应收", AppUtils.formatMoney(AppUtils.toBigDecimal(orderInfo.getBundle().get("此前应收/付"))));
                    startPrint();
                }
        }

	}
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		moreIconRes = R.drawable.ic_baseline_check_32_white;
		// A bundle left in StringUtils.tempBundle takes priority over the intent extras.
		Bundle bundle = StringUtils.tempBundle;
		if (bundle == null) {
			bundle = getIntent().getExtras();
		}
		if (bundle != null) {
            titleText=bundle.getString("ordertypename", "")+"验货";
			orderTypeId =bundle.getInt("ordertypeid", 1);
			orderInfo=new BillOrder(bundle);
		}
		// The order must exist before bindViews, and initOrderList must follow it. The query at
		// the end needs orderId, which initOrderList sets.
		bindViews();
		initOrderList();
		scannerFragment = new ScanSettingsFragment();
		scannerFragment.setSerialHidden(!BuildFlags.isLocal());
		scannerFragment.setSourceType(1);
		scannerFragment.setResultHandler(this::onScanned);
		presenter = LoaderFactory.create(this, 3);
		// Three configs are merged into configMap. Responses may arrive in any order, and later
		// ones overwrite matching keys.
		new ConfigLoader(this,"ordergoods").loadWithCallback(configMap::putAll);
        ConfigLoader loader = new ConfigLoader(this,"order_type_conf");
        loader.withTypeId(orderTypeId);
		loader.loadWithCallback(configMap::putAll);
        new ConfigLoader(this,"model").loadWithCallback(configMap::putAll);
        orderSubmitter = new BillSubmitter(this) {
            @Override
            public void removeItem(int position, int inserted) {
                goodsAdapter.focusQuantityAt(inserted);
            }

            @Override
            public void finishWithMessage(boolean success, String message,boolean confirm,Bill order) {
                if (success) {
                    onSubmitSuccess();
                } else {
                    ActivityVerification.this.scheduleHideLoading();
                    DialogUtils.showAlert(ActivityVerification.this, message, null);
                }
            }
        };
		// Loads the document header for this type and order. The rows arrive in onSuccess.
		presenter.query(this, 57, orderTypeId, 0,orderId,BaseApplication.getUserID());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
    }

	/**
	 * Filters the snapshot by name substring and replaces the adapter's list contents in place
	 * through applySearchResult.
	 */
	private void searchGoods( ) {
		if (searchBackup.isEmpty())
			searchBackup.addAll(goodsAdapter.getItems());

		final String search = searchText.getText().toString();
		FlowWarp.fromIterable(searchBackup)
			.filter(i->mapEntryContains(search, i))
			.toList()
			.subscribe(getLifecycle(), this::applySearchResult, this::onSearchError);
	}

	private void applySearchResult(List<BillItem> list) {
		goodsAdapter.getItems().clear();
		goodsAdapter.getItems().addAll(list);
		goodsAdapter.notifyDataChanged();
	}

	private void onSearchError(Throwable throwable) {
		DialogUtils.showError(this,throwable);
	}

	@Override
	protected void onFilterClick() {
		if (helpPopup != null)
			helpPopup.showAt(findViewById(R.id.filter));
	}

	@Override
	protected void onActivityResultReceived( int resultCode, int requestCode, Intent data) {
		super.onActivityResultReceived(resultCode, requestCode, data);
		// Handles the printer screen's return. After success, the print button's action runs
		// again.
		if(resultCode==6) {
			if (requestCode==RESULT_OK) {
				onClick(findViewById(R.id.print));
			} else if (requestCode==RESULT_CANCELED) {
				DialogUtils.showToastRes(this,R.string.bluetoothopenmsg);
			}
		}
		if (data == null || data.getExtras() == null) {
			return;
		}
        Bundle extras = data.getExtras();
		String s;
		switch (requestCode) {
			case 62:// 来自选择仓库列表
				s = extras.getString("名称", "");
				stockNameView.setText(StringUtils.concat("仓库",':', s));
				stockId = AppUtils.toInt(extras.getString("仓库ID"));

				// Pads "请选择" with spaces to the stock label's length. For example, a length of 8
				// gives the format "%-8s".
				String format = StringUtils.concat("%-", stockNameView.length(), "s");
				trayNameView.setText(String.format(Locale.CHINA, format, "请选择"));
				trayId = 0;
				break;
			case 63:// 来自职员列表
				staffNameView.setText(extras.getString("职员信息",""));
				staffId=AppUtils.toInt(extras.getString("职员ID"));
				break;
			case 113:// 来自选择货位列表
				trayId = AppUtils.toInt(extras.getString("货位ID"));
				s = extras.getString("货位名称", "");
				trayNameView.setText(StringUtils.concat("货位",':', s));
				break;
			case 110:
				String serials = data.getExtras().getString("result","");
				int val=StringUtils.parseInt(serials);
				BillItem item =goodsAdapter.getItems().get(resultCode);
				if(item!=null) {
					if(StringUtils.isSerialEnabled(item,1)){
					    item.put("验货数量",String.valueOf(val));
					}else {
						// Without serial tracking, the count grows by the difference between the
						// new and the previous parsed serial values. For example, quantity 3,
						// previous 2 and new 5 give 3 + (5 − 2) = 6.
						item.put("验货数量", String.valueOf(AppUtils.toBigDecimal(item.getItem("验货数量"))
								.add(BigDecimal.valueOf(val-StringUtils.parseInt(StringUtils.toStr(item.getItem("已选序列号"))))))
						);
					}
					if(StringUtils.isEmpty(item.getItem("pickedSerial"))){
						item.put("已选序列号",serials);
					}else{
						item.put("已选序列号",StringUtils.concat(StringUtils.toStr(item.getItem("已选序列号")),",",serials));
					}
					updateTotals();
					goodsAdapter.notifyDataChanged();
				}
			break;
			case 123:
				// Each picked id is stored and loaded with query 122 on its own. The requests then
				// run merged, and onGoodsBatchLoaded is called once at the end.
				int[] array = data.getExtras().getIntArray("pick");
				if(array!=null&&array.length>0) {
                    List<FlowWarp<SqlDataResponse>> requests = new ArrayList<>();
                    for (int pickedId:array){
                        pickedIds.add(pickedId);
                        requests.add(presenter.queryAsync(BaseApplication.getUID()+"/"+BaseApplication.getBookName(),122,new FormRequestBody(pickedId))
                                .map(x->onExtraGoodsLoaded(x)));
                    }
					int size = extraGoods.size();
					FlowWarp.merge(requests)
							.reduce(ActivityVerification::mergeSqlResponses)
							.subscribe(getLifecycle(), x->onGoodsBatchLoaded(size,x),this::onPickError);
				}
				break;
			case 9:
				// CommonData's bundle is used when set. Otherwise the result extras are used.
				Bundle selectionBundle = CommonData.getBundle() != null ? CommonData.getBundle() : extras;
				ParcelableList<BillItem> items = selectionBundle.getParcelable("selectedList");
                if(items!=null&&items.getItems()!=null) {
                    Iterator<BillItem> iterator = items.getItems().iterator();
                    while (iterator.hasNext()) {
                        BillItem scannedItem = iterator.next();
                        // Rows the adapter accepts are removed from the list, so only unmatched
                        // rows reach warnUnmatchedGoods.
                        boolean added = goodsAdapter.addScannedItem(scannedItem);
                        if (added)
                            iterator.remove();
                    }
                    warnUnmatchedGoods(items.getItems().iterator());
                }

				break;
			default:
				break;
		}
	}

	@Override
	protected void setScannedText( final String barcode) {
		goodsAdapter.clearEditFocus();
        List<Object> params = new ArrayList<>();

		// With the serial preference on, the lookup uses query 80 with the serial-mode argument
		// layout. Otherwise it uses query 195 with a shorter layout. Both carry the barcode,
		// partner, stock, tray, order type and select kind.
		if (PrefsHelper.getBookValue(this, 1, "preferences_serial", false)) {
			// 有串号时调用
			params.add(80);
			params.add(barcode);
			params.add(partnerId);
			// 仓库ID
			params.add(stockId);
			params.add(1);
			params.add(1);
			params.add(BaseApplication.getUserID());
			params.add(3);
			params.add(1);
			params.add(trayId);
			params.add(orderTypeId);// 单据类型
			params.add(orderInfo.getSelectKind(0));
		} else {
			// 没有串号时调用
			params.add(195);
            params.add(barcode);
			params.add(partnerId);
			// 仓库ID
			params.add(stockId);
			params.add(trayId);
			params.add(orderTypeId);
			params.add(orderInfo.getSelectKind(0));
            params.add(BaseApplication.getUserID());
        }
		dataLoader.loadItems(params,false, new BatchCallback() {
			@Override
			public FlowWarp<BillItem> selectBatch(BillItem item) {
				// Inspection never offers batch selection. Any request to choose a batch fails
				// with this exception.
				throw new IllegalStateException("验货时不支持选择商品批次");
			}

			@Override
			public void onBatchLoaded(List<BillItem> list) {
				if (!StringUtils.isEmpty(list)) {
					Iterator<BillItem> iterator = list.iterator();
					while (iterator.hasNext()) {
						BillItem i = iterator.next();
						boolean res = goodsAdapter.addScannedItem(i);
						if (res)
							iterator.remove();
					}
					warnUnmatchedGoods(list.iterator());
				}
				// Scanning restarts only while the scanner fragment is at least CREATED.
				if (scannerFragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
					scannerFragment.restartScan();
				}
			}

		});


	}

	private void showExtraGoods( boolean visible) {
		// Imported orders never toggle extras, and helpPopup is built only for non-imported ones.
		if(hasImported)return ;
		TextView infoText = helpPopup.getContentView().findViewById(R.id.newgoods);
		infoText.setText(visible?"隐藏非本单商品":"显示非本单商品");
		showExtraGoods = visible;
		if (visible) {
			// removeAll runs before addAll(0, …) so that showing twice does not duplicate rows.
			// The extras go to the top of the list.
			goodsAdapter.getItems().removeAll(extraGoods);
			goodsAdapter.getItems().addAll(0, extraGoods);
		} else {
			// Hiding removes every row with ListID 0, and extraGoods keeps the extras for the next
			// show.
			Iterator<BillItem> iterator = goodsAdapter.getItems().iterator();
			while (iterator.hasNext()) {
				if (AppUtils.toInt(iterator.next().getItem("ListID")) == 0)
					iterator.remove();

			}
		}
		updateTotals();
		goodsAdapter.notifyDataChanged();
	}

	/**
	 * Shows one dialog per unmatched row. Each dialog's callback moves to the next row, and totals
	 * refresh after the last one.
	 */
	private void warnUnmatchedGoods(Iterator<BillItem> iterator) {
		if (iterator.hasNext()) {
			BillItem item = iterator.next();
			playPromptSound();
			DialogUtils.showConfirmDialog(this,StringUtils.concat("单据未包含商品'", item.getName(), "'单位(", item.getUnitName(), ')'), null,null, d->onUnlistedConfirm(iterator,d),false);
		} else {
			updateTotals();
			goodsAdapter.notifyDataChanged();
		}
	}

	private Bundle createPrintBundle() {
		Bundle bundle = new Bundle(orderInfo.getBundle());
		// The list printed is the adapter's current list. Imported orders also take header values
		// from the views.
		bundle.putParcelable("list1", new ParcelableList<>(goodsAdapter.getItems()));
		bundle.putString("ordertypename",titleText);
		bundle.putBoolean("isYh",!hasImported);
		if (hasImported) {
			bundle.putString("orderdate", docDateView.getText().toString());
			bundle.putString("orderno", billNoView.getText().toString());
			bundle.putString("additional", noteView.getText().toString());
			bundle.putString("staff", staffNameView.getText().toString());
		}
		return bundle;
	}


	@Override
	public void showErrorMessage( String message) {
		DialogUtils.showAlert(this, message, null);
	}

	@Override
	protected void setupLayout() {
		setContentView(R.layout.activity_verification);
	}

	@Override
	protected void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onActionViewClick() {
		super.onActionViewClick();
		clearFocusAndHideKeyboard();
		if (extraGoods.isEmpty())
			showInspectTypeDialog();
		else
			DialogUtils.showQuestion(this,"导入单据存在非本单商品,提交时不会提交这些非本单商品的信息,是否继续?",this::onExtraGoodsConfirm);
	}

	/**
	 * Sums the adapter's rows and shows the "number" and "yanhuonum" totals at
	 * StringUtils.DECIMAL_SCALE.
	 */
	public void updateTotals() {

        Map<String, BigDecimal> res = AppUtils.summarizeSales(goodsAdapter.getItems());
        totalNumView.setText(String.format("商品总数:%s",
                AppUtils.formatWithScale(res.get("number"), StringUtils.DECIMAL_SCALE)));
        inspectNumView.setText(String.format("验货总数:%s",
                AppUtils.formatWithScale(res.get("yanhuonum"), StringUtils.DECIMAL_SCALE)));
    }

	@Override
	public void onSuccess(List<Map<String, String>> data, String[] columns, boolean isRemote) {
		super.onSuccess(data, columns, isRemote);
		// When the flag is false, every column of the first header row is copied into the order
		// bundle. Then the payment accounts (query 137) and the member card are loaded.
		if(!isRemote){
			Bundle bundle =new Bundle();
			for(Map.Entry<String,String> entry:data.get(0).entrySet()){
				bundle.putString(entry.getKey(),entry.getValue());
            }
            BillOrder info = BillOrder.fromBundle(bundle);
            stockNameView.setText(info.getCustomName());
			orderInfo.getBundle().putAll(bundle);
            presenter.query(new DataCallback() {
				@Override
				public void onSuccess(List<Map<String, String>> data, String[] columns, boolean isRemote) {
					for (Map m:data){
						// Each account row gets ListID "1" and copies its Act_ID, Act_Name and
						// PayMoney under the keys the order expects.
						m.put("ListID","1");
						m.put("账户ID",m.get("Act_ID"));
						m.put("账户名称",m.get("Act_Name"));
						m.put("支付金额",m.get("PayMoney"));
					}
					orderInfo.setAccountList(data);
				}

				@Override
				public void onError(String error, Exception exception) {
					DialogUtils.showToast(ActivityVerification.this, error);
				}
			}, 137, orderId, orderTypeId);
            loadMemberCard();
		}
		// These are read from the order bundle whatever the flag. The stock label set here
		// replaces the customer name written above.
		partnerId = AppUtils.toInt(orderInfo.getBundle().getString("往来单位ID"));
		String stockName = orderInfo.getBundle().getString("库房1");
		stockId= AppUtils.toInt(orderInfo.getBundle().getString("库存1ID"));
		stockNameView.setText(StringUtils.concat("仓库",':',stockName));

		}
}
