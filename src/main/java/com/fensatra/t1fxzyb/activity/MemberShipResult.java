/*
 * Lists member cards matching the search values passed as intent extras. In choose mode it also
 * lets the user pick one card and return it to the calling screen. onCreate reads the extras,
 * creates the loader and loads the "ordergoods" permission config. Once that config arrives,
 * authorized is set and loadList runs query 300 (choose mode, unpaged) or 304 (paged, 20 rows).
 * onPageLoaded appends each page. Cards that need a password go through verifyPassword and
 * promptPassword until verification succeeds. The continuation then opens the details, or runs
 * status query 305 and returns the card.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import app.report.MemberCardDetailFragment;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.ConfigLoader.PermissionMap;
import app.util.DialogUtils;
import app.util.ParcelableMap;
import app.util.StringUtils;

import loader.DataCallback;
import loader.DataLoader;
import loader.TagHelper;

import com.fensatra.pro.R;

import entry.BaseResponse;

import app.api.LoaderFactory;
import app.api.NetApis;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberShipResult extends BaseListActivity {
	private String unit;
	private String cardNo;
	private String cardHost;
	private String telphone;
	private boolean isChoose;
	private BaseListAdapter<Map<String, String>> adapter;
	/**
	 * Next page number sent with query 304; starts at 1 and is advanced by onPageLoaded only when
	 * a page brought rows.
	 */
	private int page = 1;
	private DataLoader queryHelper;
	/**
	 * Filled from the permission config in onRightsLoaded, together with showPrice; until then
	 * card numbers render as ***.
	 */
	private boolean showCardNo = false;
	private boolean showPrice;
	/**
	 * Row picked with the radio button in choose mode; bindHolder compares it by reference, so it
	 * must be the same map object the adapter holds.
	 */
	private Map<String, String> selectedCard;
	/**
	 * Set from the config in onBirthdayQueryLoaded; while false, row taps and detail requests only
	 * show a "not authorized" message.
	 */
	private boolean authorized = false;
	/**
	 * Text typed in the password prompt; verifyPassword sends it, and onPasswordVerified copies it
	 * into the card map.
	 */
	private String password = "";
	/**
	 * While true, a failed verification reopens the prompt without an error dialog; it is reset to
	 * true after success or cancel.
	 */
	private boolean firstInputPassword = true;//首次输入密码
	private String orderDate;
	private PermissionMap resultParams = new PermissionMap();

	private void verifyPassword(final Map<String, String> cardInfo, final TagHelper callback) {
		// onPasswordVerified stores a "password" key on the map, so a card verified earlier on
		// this screen skips the server call and the continuation runs at once.
		if(cardInfo.get("password") != null){//判断是否输入过密码
			callback.accept(null, null);
		}else {
			DataLoader apis = queryHelper;
			String ms = StringUtils.toStr(cardInfo.get("密码"));
			// Rows from the two list queries name the card id column differently, so the key is
			// chosen by which one is present.
			String cardId = cardInfo.containsKey("卡ID") ? "卡ID" : "会员卡ID";
			// Sends user/book, the row's 密码 value, the typed password and the card id; success
			// goes to onPasswordVerified and any failure goes to onPasswordError, which shows the
			// prompt again.
			apis.verifyLogin(BaseApplication.getUID() + '/' + BaseApplication.getBookName(), ms, password, StringUtils.toStr(cardInfo.get(cardId)))
					.subscribe(getLifecycle(), data -> onPasswordVerified(cardInfo, callback, data), error -> onPasswordError(cardInfo, callback, error));
		}
	}
	
	private void openDetail(Map<String, String> cardInfo) {
		// Masking happens on a copy, so the adapter's row map keeps the real card number.
		Map<String, String> kv = new HashMap<String, String>(cardInfo);
		if (showCardNo == false) {
			kv.put("卡号", "***");
		}
		ParcelableMap<String, String> map = new ParcelableMap<String, String>(kv);
		Intent in = new Intent(this, MemberShipDetail.class);
		in.putExtra("iteminfo", map);
		in.putExtra("isShownPrice", showPrice);
		startActivity(in);
	}

	private void loadList() {
		List<Object> parameters = new ArrayList<Object>();
		// Choose mode sends order date and order type (default 1) with no paging; search mode
		// sends the current page and a page size of 20.
		if (isChoose) {
			parameters.add(300);
			parameters.add(cardNo);
			parameters.add(cardHost);
			parameters.add(telphone);
			parameters.add(getIntent().getStringExtra("orderdate"));
			parameters.add(BaseApplication.getUserID());
			parameters.add(getIntent().getIntExtra("ordertypeid", 1));
		} else {
			parameters.add(304);
			parameters.add(page);
			parameters.add(20);
			parameters.add(unit);
			parameters.add(cardNo);
			parameters.add(cardHost);
			parameters.add(telphone);
			parameters.add(BaseApplication.getUserID());
		}
		queryHelper.queryList(this, parameters);
	}
	
	//点击会员卡“选择”返回值给订单页
	private void returnSelectedCard(Map<String, String> cardInfo) {
		Intent intent = new Intent();
		// Wraps the adapter's own row map, which after verification also carries the "password"
		// key.
		intent.putExtra("membercard", new ParcelableMap(cardInfo));
		MemberShipResult.this.setResult(RESULT_OK, intent);
		MemberShipResult.this.finish();
	}
	
	private void showCardInfo(Map<String, String> cardInfo) {
		Bundle bnd = new Bundle();
		// Every row entry is copied into the fragment arguments; the card number is then
		// overwritten when numbers are hidden.
		for (Map.Entry<String, String> c : cardInfo.entrySet()) {
			bnd.putString(c.getKey(), c.getValue());
		}
		bnd.putBoolean("isShownPrice", showPrice);

		if (showCardNo == false) {
			bnd.putString("卡号", "***");
		}
		MemberCardDetailFragment fragment = MemberCardDetailFragment.newInstance(bnd);
		fragment.show(getSupportFragmentManager(), "vipcardinfo");
	}

	//输入密码对话框
	private void promptPassword(final Map<String, String> cardInfo, final TagHelper callback) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		final EditText edit = new EditText(this);
		edit.setPadding(14, 14, 14, 14);
		ad.setTitle("请输入此会员卡密码");
		ad.setView(edit);
		edit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		// The typed text is stored before verifyPassword runs, because that call reads the field.
		ad.setPositiveButton("确定", (d, i)-> {
			password = edit.getText().toString();
			verifyPassword(cardInfo, callback);
			
			InputMethodManager imm = (InputMethodManager)MemberShipResult.this.getSystemService(Service.INPUT_METHOD_SERVICE);
        	if(imm != null)imm.hideSoftInputFromWindow(edit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		});
		// Cancel drops the typed text and the pending continuation, and resets firstInputPassword
		// so the next attempt again skips the first error dialog.
		ad.setNegativeButton("取消", (d, i) -> {
			password = "";
			firstInputPassword = true;
		});
		// Only the two buttons can close the dialog, so each prompt ends in a verify or a reset.
		ad.setCancelable(false);
		ad.show();

		// Posted so focus and the keyboard request run after the dialog has laid out the field.
		edit.post(()-> MemberShipResult.this.showKeyboard(edit));
	}

	private void showKeyboard(EditText textbox) {
		textbox.setFocusable(true);
		textbox.setFocusableInTouchMode(true);
		textbox.requestFocus();
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Service.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.restartInput(textbox);
			imm.showSoftInput(textbox,InputMethodManager.SHOW_FORCED);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pullRefreshEnabled = false;
		searchPartVisible = false;
		titleText = "会员卡列表";
		queryHelper = LoaderFactory.create(this, 1);
		if (getIntent() != null) {
			unit = getIntent().getStringExtra("unit");
			cardNo = getIntent().getStringExtra("cardno");
			cardHost = getIntent().getStringExtra("cardhost");
			telphone = getIntent().getStringExtra("telphone");
			isChoose = getIntent().getBooleanExtra("ischoose", false);
			orderDate = getIntent().getStringExtra("orderdate");
			
			// Choose mode shows the check button handled by onActionViewClick and turns off
			// load-more, since query 300 is not paged.
			showMoreButton = isChoose;
			pullLoadEnabled = !isChoose;
			if(isChoose) moreIconRes =  R.drawable.ic_baseline_check_32_white;
		}
		// Choose and search mode get different loader kinds; this replaces the loader created
		// above.
		if (isChoose) {
			queryHelper = LoaderFactory.create(this, 1);
		} else {
			queryHelper = LoaderFactory.create(this, 3);
		}
		// The list is not loaded here; onBirthdayQueryLoaded calls loadList once the permission
		// config arrives.
		new ConfigLoader(this, "ordergoods").loadWithCallback(data -> onBirthdayQueryLoaded(data));
	}


	@Override
	public void onSearchResultsStored(String[] columns) {
		super.onSearchResultsStored(columns);
		// Search-mode rows are read by column index in bindHolder, so the adapter needs the column
		// names from the result.
		adapter.setColumns(columns);
	}

	@Override
	protected void onActionViewClick() {
		super.onActionViewClick();
		Map<String, String> cardInfo = selectedCard;
		// With no card picked, the check button just closes the screen without a result.
		if(cardInfo == null) {
			finish();
			return;
		}
		int status = AppUtils.toInt(cardInfo.get("s_Syb"));
		try {
			// An expiry date earlier than the order date forces status 4 (expired); if either date
			// fails to parse, the stored status is kept.
			if (StringUtils.DATE_FORMAT.parse(cardInfo.get("有效日期")).compareTo(StringUtils.DATE_FORMAT.parse(orderDate)) < 0) {
				status = 4;
			}
		} catch (ParseException e) {
			// 日期无法解析时保持原状态
		}
		// 会员卡状态: -3超出金额消费限制, -2超出次数消费限制, -1已经作废 0初始化, 1有效, 2停用, 3挂失, 4过期, 5失效
		final TagHelper callback = (cmd, result) -> queryCardStatus(cardInfo, cmd, result);
		int ordertypeid = getIntent().getIntExtra("ordertypeid",1);
		//订单类型为4时可以选择-2次数超限和-3金额超限的会员卡
		if(ordertypeid == 4 && (status == -2 || status == -3)){
			if (AppUtils.toBoolean(cardInfo.get("是否使用密码"))) {
				verifyPassword(selectedCard,callback);
			}else{
				callback.accept(null, null);
			}
		}else{
			// Only status 1 continues; known blocking codes show their message, and unknown codes
			// do nothing.
			switch (status) {
				case 1:
					if (AppUtils.toBoolean(cardInfo.get("是否使用密码"))) {
						verifyPassword(selectedCard,callback);
					}else{
						callback.accept(null, null);
					}
					break;
				case -3:
					DialogUtils.showMessageDialog(this, "此会员卡超出金额消费限制");
					break;
				case -2:
					DialogUtils.showMessageDialog(this, "此会员卡超出次数消费限制");
					break;
				case -1:
					DialogUtils.showMessageDialog(this, "此卡已经作废");
					break;
				case 0:
					DialogUtils.showMessageDialog(this, "此为初始化卡片，未能使用");
					break;
				case 2:
					DialogUtils.showMessageDialog(this, "此卡已经停用");
					break;
				case 3:
					DialogUtils.showMessageDialog(this, "此卡已经挂失");
					break;
				case 4:
					DialogUtils.showMessageDialog(this, "此会员卡过期，刷卡无效");
					break;
				case 5:
					DialogUtils.showMessageDialog(this, "此会员卡已失效");
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onContentItemSelected(int position) {
		super.onContentItemSelected(position);
		if (authorized == false) {
			DialogUtils.showMessageDialog(this, "未被授权执行该动作功能");
			return;
		}
		Map<String, String> cardInfo = adapter.getItem(position);
		// In choose mode a row tap does nothing here, because selection is handled by the row
		// listeners in the adapter.
		if (isChoose == false) {
			if (cardInfo != null) {
				if (AppUtils.toBoolean(cardInfo.get("是否使用密码"))) {
					// Clears any earlier input, so a cached password is never sent for a different
					// card.
					password = "";
					// Called only after verification succeeds, with null arguments; it ignores
					// them and opens the detail screen.
					verifyPassword(cardInfo, (cmd, error) -> openDetailOnError(cardInfo, cmd, error));
				}else{
					openDetail(cardInfo);
				}
			}
		}
	}

	@Override
	protected void onRefreshData() {
		super.onRefreshData();
		loadList();
	}

	@Override
	protected void loadData() {
		adapter = new BaseListAdapter<Map<String, String>>(this) {

			@Override
			public void bindHolder(final ViewHolder holder, final int position) {
				Map<String, String> info = getItem(position);
				if (info == null) {
					return;
				}

				TextView cardNoTV = (TextView) holder.findViewById(R.id.product_name);
				TextView typeView = (TextView) holder.findViewById(R.id.unit);
				TextView holderView = (TextView) holder.findViewById(R.id.ordertype);
				TextView nameView = (TextView) holder.findViewById(R.id.spec);
				TextView kindView = (TextView) holder.findViewById(R.id.type);
				TextView discountView = (TextView) holder.findViewById(R.id.number);
				TextView priceView = (TextView) holder.findViewById(R.id.price);
				TextView statusView = (TextView) holder.findViewById(R.id.total_money);
				RadioButton selectButton = (RadioButton) holder.findViewById(R.id.checkBox);
				LinearLayout ll = (LinearLayout)holder.findViewById(R.id.background);

				// Choose-mode rows read named columns; search-mode rows read columns by index,
				// using 10 for the card number, 11 for the name, and 4, 5 and 6 as label and
				// value.
				if (isChoose) {
					cardNoTV.setText(StringUtils.join("卡号", ':', showCardNo ? info.get("卡号") : "***"));
					kindView.setText(StringUtils.join("名称", ':', info.get("会员卡名称")));
					holderView.setVisibility(View.VISIBLE);
					holderView.setText(StringUtils.join("持卡人", ':', info.get("持卡人")));
					selectButton.setVisibility(View.VISIBLE);
					typeView.setText(StringUtils.join("卡类型", ':', info.get("卡类型")));
					nameView.setText("查看详情");
					nameView.setGravity(Gravity.END);
					nameView.setTextColor(Color.BLUE);
					discountView.setText(StringUtils.join("有效折扣", ':', info.get("通用折扣率")));
					priceView.setVisibility(View.GONE);
					String statusString = StringUtils.join("状态", ':', info.get("s_SybName"));
					SpannableString statusSpanString = new SpannableString(statusString);
					if (!"使用".equals(info.get("s_SybName"))) {
						ForegroundColorSpan fS = new ForegroundColorSpan(Color.RED);
						// Only the value after the colon turns red. For "状态:停用", indexOf(":") is
						// 2, so the span covers 3 to 5, which is "停用".
						statusSpanString.setSpan(fS, statusString.indexOf(":") + 1, statusString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					statusView.setText(statusSpanString);
					statusView.setGravity(Gravity.END);
					// Reference equality, so only the exact map stored in selectedCard shows as
					// checked after a rebind.
					selectButton.setChecked(selectedCard == getItem(position));
					selectButton.setOnClickListener(v->onCheckChanged(position,v));
					nameView.setOnClickListener(v->onDetailClick(position,v));
					// Tapping anywhere on the row toggles the radio button, the same as tapping
					// the button itself.
					ll.setOnClickListener(v->onRowClick(selectButton,position,v));
				} else {
					cardNoTV.setText(StringUtils.join("卡号", ':', showCardNo ? info.get(getColumns()[10]) : "***"));
					typeView.setText(StringUtils.join(getColumns()[4], ":", info.get(getColumns()[4])));

					String statusString = StringUtils.join("状态", ':', info.get("状态"));
					SpannableString statusSpanString = new SpannableString(statusString);
					if (!"使用".equals(info.get("状态"))) {
						ForegroundColorSpan fS = new ForegroundColorSpan(Color.RED);
						statusSpanString.setSpan(fS, statusString.indexOf(":") + 1, statusString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					priceView.setText(statusSpanString);

					holderView.setVisibility(View.VISIBLE);
					holderView.setText(StringUtils.join("名称", ':', info.get(getColumns()[11])));
					kindView.setText(StringUtils.join(getColumns()[5], ":", info.get(getColumns()[5])));
					nameView.setText(StringUtils.join(getColumns()[6], ":", info.get(getColumns()[6])));
					discountView.setVisibility(View.GONE);
					statusView.setVisibility(View.GONE);
				}
			}

			@Override
			public int getLayoutResId() {
				return R.layout.product_detail;
			}

			private void onCheckChanged(int position, View v) {
				// A radio button stays checked when clicked again, so a click normally sets
				// selectedCard; the refresh then rebinds and unchecks the other rows.
				if (((RadioButton) v).isChecked()) {
					selectedCard = getItem(position);
				} else {
					selectedCard = null;
				}
				notifyDataSetChanged();
			}
			private void onRowClick(RadioButton selectButton, int position, View v) {
				selectButton.setChecked(!selectButton.isChecked());
				if(selectButton.isChecked()){
					selectedCard = getItem(position);
				}else{
					selectedCard = null;
				}
				notifyDataSetChanged();
			}
			private void onDetailClick(int position, View v) {
				//会员卡列表“查看详情”页面
				showCardDetail(getItem(position));
			}
		};
		// The permission config is read again here to set the card-number and price flags; the
		// list redraws when they arrive.
		new ConfigLoader(this, "ordergoods").loadWithCallback(data -> onRightsLoaded(data));
		contentList.setAdapter(adapter);
	}

	//查看会员卡详情，需要密码时先验证密码
	public void showCardDetail(final Map<String, String> cardInfo) {
		if (authorized == false) {
			DialogUtils.showMessageDialog(this, "未被授权执行该动作功能");
			return;
		}
		if (AppUtils.toBoolean(cardInfo.get("是否使用密码"))) {
			verifyPassword(cardInfo, (cmd, error) -> showCardInfoOnError(cardInfo, cmd, error));
		} else {
			showCardInfo(cardInfo);
		}
	}

	@Override
	public void onPageLoaded(List<Map<String, String>> result, String[] columns, boolean noData) {
		super.onPageLoaded(result, columns, noData);
		if (noData == false) {
			// The page advances only when rows arrived, so a later load asks for the same page
			// again after an empty result.
			this.page++;
			this.adapter.addAll(result);
		}
	}

	//查询会员卡状态，可用时返回所选会员卡
	private void queryCardStatus(final Map<String, String> cardInfo, String cmd, Exception result) {
		queryHelper.query(new DataCallback() {

			@Override
			public void onPageLoaded(List<Map<String, String>> data, String[] columns, boolean noData) {
				if (noData == false) {
					// A result code of 1 returns the picked card to the caller; -1 shows the
					// server's message; any other code, or no rows, does nothing.
					if (AppUtils.toInt(data.get(0).get("结果编码")) == 1) {
						returnSelectedCard(selectedCard);
					}else if (AppUtils.toInt(data.get(0).get("结果编码")) == -1) {
						DialogUtils.showMessageDialog(MemberShipResult.this, data.get(0).get("结果信息"));
					}
				}
			}

			@Override
			public void onError(String errInfo, Exception err) {
				DialogUtils.showMessageDialog(MemberShipResult.this, errInfo);
			}
		}, 305, StringUtils.toStr(cardInfo.get("卡号")), getIntent().getIntExtra("departid", 0), BaseApplication.getUserID());
	}

	private void onPasswordVerified(Map<String, String> cardInfo, TagHelper callback, BaseResponse result) {
		result.requireSuccess();
		// Storing the password and clearing 是否使用密码 on the shared row map makes later taps on this
		// card skip verification.
		cardInfo.put("password", password);
		cardInfo.put("是否使用密码", "0");
		firstInputPassword = true;
		callback.accept(null, null);
	}
	
	private void onPasswordError(Map<String, String> cardInfo, TagHelper callback, Throwable error) {
		// The first failure only reopens the prompt; later failures also show the error. The
		// prompt is not shown once the activity is finishing.
		if(firstInputPassword){
			firstInputPassword = false;
		}else{
			DialogUtils.showErrorDialog(this, error);
		}
		if(isFinishing() == false)promptPassword(cardInfo, callback);
	}
	
	private void openDetailOnError(Map<String, String> cardInfo, String cmd, Exception result) {
		openDetail(cardInfo);
	}
	
	private void onBirthdayQueryLoaded(PermissionMap result) {
		// Sets authorization from the config and then loads the first page, so the list never
		// loads before this flag is known.
		authorized = result.get("过生日会员查询");
		loadList();
	}
	
	private void showCardInfoOnError(Map<String, String> cardInfo, String cmd, Exception result) {
		showCardInfo(cardInfo);
	}
	
	private void onRightsLoaded(PermissionMap result) {
		resultParams.putAll(result);
		showCardNo = result.get("会员卡--单据显示编号");
        showPrice = result.get("查看金额权限");
		// Row selection in the adapter is tied to the price-viewing permission.
		adapter.setSelectionEnabled(showPrice);
        adapter.notifyDataSetChanged();//更新列表视图
	}
}
