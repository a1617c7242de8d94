/*
 * Shows a paged, searchable list of orders of one order type, fetched through reportService and
 * drawn by an adapter whose row layout depends on orderTypeId. A typed or scanned search clears
 * the list and asks for page one. A pull-down refresh asks for page one and merges it into the top
 * of the list. Each non-final response that is appended advances pageIndex. Tapping a row loads
 * permissions for the order type and opens AuditDetail with that row's values, keyed by the column
 * names the report returned; a RESULT_OK from there reruns the search and is passed back to the
 * caller on back press.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import app.decor.DatePopup;

import app.report.ScanDialogFragment;

import app.util.AppUtils;

import app.util.ConfigLoader;

import app.util.DialogUtils;

import util.NumberUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import app.api.LoaderFactory;

import scan.ScanResult;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommonAuditList extends BaseListActivity {

	/**
	 * Read from the "ordertypeid" extra; it picks the search hint, popup title, cost-permission
	 * rule and row layout, and is sent as the second request parameter.
	 */
	private int orderTypeId = 0;
	private String searchKeyword = "";
	private DatePopup popupHelper;
	private BaseListAdapter<Map<String, String>> adapter;
	/**
	 * Column names from the last stored result, also used as the keys copied from a row into the
	 * detail Bundle, so a row can only be opened after onSearchResultsStored has run.
	 */
	private String[] keywords;
	/**
	 * One-based page sent with each request; reset to 1 by a new search and incremented only when
	 * a non-final page is appended.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Once any launched screen returns RESULT_OK this stays true, and back press then reports
	 * RESULT_OK to this activity's caller.
	 */
	private boolean hasResult = false;
	/**
	 * True only after a non-empty scan; while set, a response that leaves exactly one row opens
	 * that row directly.
	 */
	private boolean searching = false;

	@Override
	public void onBackPressed() {
		if (hasResult) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
		super.onActivityResultReceived(requestCode, resultCode, data);
		// Reloads from page one with the current search text after the detail screen reports a
		// change.
		if (resultCode == RESULT_OK) {
			hasResult = true;
			validateSearchText();
		}
	}

	/**
	 * Opens the detail only when "查看" is granted and the position has a row; the Bundle carries
	 * the keywords array, each keyword's value from the row, the order type and iswaring false,
	 * launched with request code 0.
	 */
	private void openAuditDetail(int position, ConfigLoader.PermissionMap perms) {
		Map<String, String> row = adapter.getItem(position);
		if (perms.get("查看") && row != null) {
			Intent intent = new Intent(this, AuditDetail.class);
			Bundle bd = new Bundle();
			bd.putStringArray("keyword", keywords);
			for (String key : keywords) {
				bd.putString(key, row.get(key));
			}
			bd.putInt("ordertypeid", orderTypeId);
			bd.putBoolean("iswaring", false);
			intent.putExtras(bd);
			launchForResult(intent, 0);
		} else {
			DialogUtils.showMessage(this, "您尚未被授权执行该功能！");
		}
	}

	private static int compareByName(Collator coll, String col, Map<String, String> lhs, Map<String, String> rhs) {
		// Reduces the collator result to its sign, e.g. a collator result of 5 becomes 1 and -3
		// becomes -1.
		return Integer.compare(coll.compare(lhs.get(col), rhs.get(col)), 0);
	}

	private static int compareByDate(Collator coll, String col, Map<String, String> lhs, Map<String, String> rhs) {
		// Same body as compareByName; only the column passed in differs.
		return Integer.compare(coll.compare(lhs.get(col), rhs.get(col)), 0);
	}

	private void applyAmountVisibility(ConfigLoader.PermissionMap perms) {
		boolean canViewAmount = perms.get("查看金额权限");
		// these order types additionally require the cost permission
		boolean needsCost = orderTypeId == 0 || orderTypeId == 3 || orderTypeId == 5 || orderTypeId == 61
				|| orderTypeId == 17;
		// Example: type 3 with amount permission true and cost permission false gives false; type
		// 7 with amount permission true gives true without checking cost.
		boolean visible = needsCost && canViewAmount ? perms.get("查看成本权限").booleanValue() : canViewAmount;
		// The flag is stored as the adapter's selection state, which bindHolder reads through
		// isSelectionEnabled to show amounts or "***".
		adapter.setSelectionEnabled(visible);
	}

	private boolean handleScanResult(ScanDialogFragment dlg, ScanResult sr) {
		// Trimmed scan text goes through setScannedText, so it runs as a search and can trigger
		// the single-row auto-open.
		setScannedText(sr.getText().trim());
		dlg.dismiss();
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.name: {
			// Columns are only known after a response, so sorting is skipped before the first
			// load.
			if (adapter.getColumns() != null) {
				Collator coll = Collator.getInstance(Locale.CHINA);
				// Sorts the loaded items by column 7 using a Chinese-locale collator, then closes
				// the popup.
				String col = adapter.getColumns()[7];
				Comparator<Map<String, String>> sorter = (lhs, rhs) -> compareByName(coll, col, lhs, rhs);
				adapter.sortItems(sorter);
				popupHelper.dismiss();
			}
			break;
		}
		case R.id.date: {
			if (adapter.getColumns() != null) {
				Collator coll = Collator.getInstance(Locale.CHINA);
				// Sorts the loaded items by column 5 using the same collator.
				String col = adapter.getColumns()[5];
				Comparator<Map<String, String>> sorter = (lhs, rhs) -> compareByDate(coll, col, lhs, rhs);
				adapter.sortItems(sorter);
				popupHelper.dismiss();
			}
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orderTypeId = getIntent().getIntExtra("ordertypeid", 0);
		titleText = getIntent().getStringExtra("title");
		titleClickable = true;
		pullRefreshEnabled = true;
		pullLoadEnabled = true;
		showMoreButton = false;
		popupHelper = DatePopup.create();
		// The title is checked before the order type, so a title containing either word overrides
		// the type-based hint; types 7, 102, 105 and 8 search only by maker and get no popup
		// title.
		if (titleText.contains("进货")) {
			setSearchHint("输入供应商/制单人查询");
			popupHelper.setTitle("按供应商");
		} else if (titleText.contains("销售")) {
			setSearchHint("输入客户/制单人查询");
			popupHelper.setTitle("按客户");
		} else {
			switch (orderTypeId) {
			case 7:
			case 102:
			case 105:
			case 8:
				setSearchHint("输入制单人查询");
				popupHelper.setTitle(null);
				break;
			default:
				popupHelper.setTitle("按往来单位");
				setSearchHint("输入往来单位/制单人查询");
			}
		}
		// First request uses page 1 and an empty keyword.
		requestAuditList();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Popup content and listener are attached on every resume; its clicks arrive in onClick.
		popupHelper.setContentLayout(this, R.layout.purchase_pop);
		popupHelper.setClickListener(this);
	}

	@Override
	protected void setScannedText(String text) {
		searchText.setText(text);
		validateSearchText();
		// validateSearchText clears searching, so it must be set after that call.
		searching = !text.isEmpty();
	}

	@Override
	public void onTitleClick() {
		super.onTitleClick();
		popupHelper.showWithTitle(titleView);
	}

	@Override
	public void onSearchResultsStored(String[] ss) {
		adapter.setColumns(ss);
		// The same array drives the adapter's index-based column lookups and the detail Bundle
		// keys.
		keywords = ss;
	}

	@Override
	protected void onActionViewClick() {
		super.onActionViewClick();
		ScanDialogFragment dlg = new ScanDialogFragment();
		// The handler captures dlg so it can dismiss the dialog it came from.
		dlg.setResultHandler(sr -> handleScanResult(dlg, sr));
		dlg.show(getSupportFragmentManager(), "scanner");
	}

	@Override
	public void onContentItemSelected(int position) {
		super.onContentItemSelected(position);
		// Permissions are loaded anew on each tap with loader type 3 for this order type, and the
		// detail opens from the callback.
		ConfigLoader cl = new ConfigLoader(this, "order_type_conf");
		cl.setRepository(LoaderFactory.createLoader(this, 3));
		cl.withTypeId(orderTypeId);
		cl.loadWithCallback(perms -> openAuditDetail(position, perms));
	}

	@Override
	protected void onRefreshData() {
		super.onRefreshData();
		requestAuditList();
	}

	@Override
	protected void updateRefreshTime() {
		super.updateRefreshTime();
		// Example: on page 3, page 1 is requested for insertion at the top, then pageIndex is
		// restored to 3 so the next load-more continues from there.
		int myPage = pageIndex;
		pageIndex = 1;
		adapter.setInsertAtTop(true);
		requestAuditList();
		pageIndex = myPage;
	}

	@Override
	public void validateSearchText() {
		super.validateSearchText();
		// The list is emptied before the request, so results from the previous search do not stay
		// mixed in.
		adapter.clear();
		searchKeyword = searchText.getText().toString();
		pageIndex = 1;
		// Every new search clears the scan flag; setScannedText sets it again for non-empty scanned text.
		searching = false;
		requestAuditList();
	}

	@Override
	public void loadData() {
		adapter = new BaseListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutResId() {
				return R.layout.business_item;
			}

			@Override
			public void bindHolder(ViewHolder holder, int position) {
				Map<String, String> row = getItem(position);
				if (row == null) {
					return;
				}
				TextView tv_date = (TextView) holder.getView(R.id.date);
				TextView tv_name = (TextView) holder.getView(R.id.purch_name);
				TextView tv_money = (TextView) holder.getView(R.id.money);
				TextView tv_out_money = (TextView) holder.getView(R.id.out_money);
				TextView tv_order_no = (TextView) holder.getView(R.id.no);
				TextView tv_audit_status = (TextView) holder.getView(R.id.auditStatus);
				tv_audit_status.setText(row.get("单据状态"));
				// Each case maps fixed column indices to views; amount fields show formatted money
				// only when selection is enabled, otherwise "***".
				switch (orderTypeId) {
				case 13: {
					tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					tv_name.setText(AppUtils.join("单据日期", ':', row.get(getColumns()[5])));
					tv_order_no.setText(row.get(getColumns()[6]));
					tv_money.setText(AppUtils.join("入库仓库", ':', row.get(getColumns()[10])));
					tv_date.setText(AppUtils.join("出库仓库", ':', row.get(getColumns()[11])));
					if (isSelectionEnabled()) {
						tv_out_money.setText(AppUtils.join("差额", ':', NumberUtils.formatMoney(row.get(getColumns()[12]))));
					} else {
						tv_out_money.setText(AppUtils.join("差额", ':', "***"));
					}
					break;
				}
				case 14:
				case 61: {
					// Types 14 and 61 also use columns 15 and 16 as both label and value, so their
					// responses need at least 17 columns.
					tv_name.setText(row.get(getColumns()[7]));
					tv_date.setText(row.get(getColumns()[5]));
					tv_order_no.setText(row.get(getColumns()[6]));
					if (isSelectionEnabled()) {
						tv_out_money.setText(AppUtils.join(new String[] { getColumns()[15], ":",
								NumberUtils.formatMoney(row.get(getColumns()[15])) }));
						tv_money.setText(AppUtils.join(new String[] { getColumns()[16], ":",
								NumberUtils.formatMoney(row.get(getColumns()[16])) }));
					} else {
						tv_out_money.setText(AppUtils.join(new String[] { getColumns()[15], ":***" }));
						tv_money.setText(AppUtils.join(new String[] { getColumns()[16], ":***" }));
					}
					break;
				}
				case 105: {
					if (isSelectionEnabled()) {
						tv_name.setText(AppUtils.join("转款金额", ':', NumberUtils.formatMoney(row.get(getColumns()[12]))));
					} else {
						tv_name.setText(AppUtils.join("转款金额", ':', "***"));
					}
					tv_money.setText(AppUtils.join("单据日期", ':', row.get(getColumns()[5])));
					tv_out_money.setText(row.get(getColumns()[6]));
					// Type 105 shows the amount, date and order number only, hiding the date and
					// number views.
					tv_date.setVisibility(View.GONE);
					tv_order_no.setVisibility(View.GONE);
					break;
				}
				case 119: {
					// Type 119 hides the name and shows warehouse and handler instead of an
					// amount, so it needs no permission check.
					tv_name.setVisibility(View.GONE);
					tv_date.setText(row.get(getColumns()[5]));
					tv_money.setText(row.get(getColumns()[6]));
					tv_out_money.setText(AppUtils.join("仓库", ':', row.get(getColumns()[10])));
					tv_order_no.setText(AppUtils.join("经手人", ':', row.get(getColumns()[8])));
					break;
				}
				case 102: {
					if (isSelectionEnabled()) {
						tv_out_money.setText(AppUtils.join("费用金额", ':', NumberUtils.formatMoney(row.get(getColumns()[12]))));
					} else {
						tv_out_money.setText(AppUtils.join("费用金额", ':', "***"));
					}
					tv_name.setText(AppUtils.join("单据日期", ':', row.get(getColumns()[5])));
					tv_money.setText(row.get(getColumns()[6]));
					tv_date.setVisibility(View.GONE);
					tv_order_no.setVisibility(View.GONE);
					tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					break;
				}
				case 103: {
					tv_name.setText(row.get(getColumns()[7]));
					if (isSelectionEnabled()) {
						tv_out_money.setText(AppUtils.join("费用金额", ':', NumberUtils.formatMoney(row.get(getColumns()[12]))));
					} else {
						tv_out_money.setText(AppUtils.join("费用金额", ':', "***"));
					}
					tv_money.setText(AppUtils.join("单据日期", ':', row.get(getColumns()[5])));
					tv_order_no.setText(row.get(getColumns()[6]));
					tv_date.setVisibility(View.GONE);
					break;
				}
				case 7:
				case 8: {
					tv_name.setText(row.get(getColumns()[6]));
					tv_money.setText(AppUtils.join("入库仓库", ':', row.get(getColumns()[10])));
					tv_date.setText(AppUtils.join("出库仓库", ':', row.get(getColumns()[11])));
					tv_order_no.setText(row.get(getColumns()[5]));
					if (isSelectionEnabled()) {
						tv_out_money.setText(AppUtils.join("调拨金额", ':', NumberUtils.formatMoney(row.get(getColumns()[12]))));
					} else {
						tv_out_money.setText(AppUtils.join("调拨金额", ':', "***"));
					}
					tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					break;
				}
				case 9:
				case 10:
				case 113:
				case 114:
					// These types hide the name view and then share the default layout.
					tv_name.setVisibility(View.GONE);
					tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					// fall through to the common layout
				default:
					tv_name.setText(row.get(getColumns()[7]));
					tv_date.setText(AppUtils.join("单据日期", ':', row.get(getColumns()[5])));
					tv_order_no.setText(row.get(getColumns()[6]));
					if (isSelectionEnabled()) {
						tv_out_money.setText(AppUtils.join("金额", ':', NumberUtils.formatMoney(row.get(getColumns()[12]))));
					} else {
						tv_out_money.setText(AppUtils.join("金额", ':', "***"));
					}
					// The common layout hides tv_money and shows the amount in tv_out_money.
					tv_money.setVisibility(View.GONE);
					break;
				}
			}
		};
		// Rows are identified by the "单据ID" value.
		adapter.setIdKey("单据ID");
		ConfigLoader cl = new ConfigLoader(this, "ordergoods");
		// Amount visibility is set from the "ordergoods" permissions callback, after the adapter
		// is built.
		cl.loadWithCallback(perms -> applyAmountVisibility(perms));
		contentList.setAdapter(adapter);
	}

	public void requestAuditList() {
		// Positional parameters; e.g. type 7, keyword "abc", first page gives [74, 7, 4, "abc",
		// user id, 0, 1, 20].
		List<Object> params = new ArrayList<>();
		params.add(74);
		params.add(orderTypeId);
		params.add(4);
		// 搜索内容
		params.add(searchKeyword);
		// 当前用户
		params.add(BaseApplication.getUserID());
		params.add(0);
		// 当前页
		params.add(pageIndex);
		// 每页条数
		params.add(pageSize);
		reportService.query(this, params);
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean isLast) {
		super.onDataLoaded(data, columns, isLast);
		// Rows are added only when isLast is false; a final response adds none and does not
		// advance the page.
		if (!isLast) {
			if (!adapter.isInsertAtTop()) {
				pageIndex++;
				adapter.addAll(data);
			} else {
				// A refresh merges into the top without advancing pageIndex.
				adapter.mergeToFront(data);
			}
			// Auto-opening goes through onContentItemSelected, so the permission check still
			// applies.
			if (searching && adapter.getCount() == 1) {
				onContentItemSelected(0);
			}
		}
		// Cleared after every response so the next load appends at the end.
		adapter.setInsertAtTop(false);
	}

}
