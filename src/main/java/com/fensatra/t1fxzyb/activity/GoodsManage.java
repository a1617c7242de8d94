/*
 * Activity that shows a paged, searchable goods list, narrowed by a category tree in the drawer
 * and by a goods-type radio group. loadPage packs the paging, category, search and type state into
 * a parameter list and sends it through presenter.request, with this activity as the callback.
 * onSuccess appends the returned rows, advances pageNo and rebuilds the search box's autocomplete.
 * A new search, a scan result, a type change or a category pick each reset to page 1, clear the
 * list and reload. Category children are fetched lazily through onMenuSelected. After a network
 * IOException in off mode, the user can switch the presenter to an offline loader.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;
import app.adapter.GoodsListAdapter;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.api.LoaderFactory;
import app.decor.DatePopup;
import app.order.TreeNode;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.StringUtils;

import com.fensatra.pro.R;

import loader.DataCallback;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import databinding.ActionViewBinding;

public class GoodsManage extends BaseListActivity {

	/**
	 * 分页访问服务器时，每一页展示的条目
	 */
	protected int pageSize = 20;
	/**
	 * 分页访问服务器时的页码
	 */
	protected int pageNo = 1;
	/**
	 * 是否使用离线数据
	 */
	private int offFlag;
	/**
	 * May be null straight from the intent, but onCreate replaces null with "" before any load.
	 */
	protected String filterText = "";
	/**
	 * 0 until a category name is tapped.
	 */
	protected int categoryId = 0;

	protected GoodsListAdapter mAdapter;
	protected DatePopup actionPopup;

	// 获取选择的商品，返回给上级界面
	private boolean choiceMode = false;
	private ActionViewBinding actionBinding;
	/**
	 * Column used both to build autocomplete entries and to match a picked suggestion back to a
	 * row.
	 */
	protected String nameKey = "商品名称";

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// The newgoods entry in the title popup closes the popup, then asks the adapter to load
		// goods.
		if (id == R.id.newgoods) {
			actionPopup.dismiss();
			mAdapter.loadGoods();
		} else if (id == R.id.modeswitch) {
			mAdapter.togglePicMode();
			actionPopup.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 这是一个菜单页面
		drawerEnabled = true;
		titleClickable = true;
		titleText = "商品列表";
		// Loader kind 3 is used here; onUseOfflineData swaps in kind 2.
		presenter = LoaderFactory.create(this, 3);
		mAdapter = new GoodsListAdapter(this);
		filterText = getIntent().getStringExtra("filter");
		searchText.setText(filterText);
		choiceMode = getIntent().getBooleanExtra("choiceMode", false);

		pullLoadEnabled = true;
		if (filterText == null)
			filterText = "";

		moreIconRes = R.drawable.ic_add_white_36dp;
		showMoreButton = true;
		// Dedupe off means loaded pages are appended and pageNo advances in onSuccess.
		mAdapter.setDedupeEnabled(false);
		actionPopup = DatePopup.create();
		actionPopup.setClickListener(this);
		// The popup gets its own inflated copy of the layout, while actionBinding's root is
		// inserted into the list holder at index 1; loadPage reads its radio buttons from
		// actionBinding.
		View vGoodsAction = View.inflate(this, R.layout.goodsmangeractionview, null);
		actionBinding = ActionViewBinding.inflate(getLayoutInflater());
		actionBinding.normalRadio.setText("正常商品");
		binding.listHolder.getView().addView(actionBinding.getRoot(), 1);
		actionPopup.setContentView(vGoodsAction);
		GoodsManage manage = this;
		findViewById(R.id.scanAction).setVisibility(View.VISIBLE);
		setSearchHint("输入商品名称/条码/编码/规格/型号查询");
		// Restores the type saved in onDestroy, defaulting to "all". The listener is attached only
		// afterwards, so the restore does not trigger a reload.
		actionBinding.typeGroup.check(PrefsHelper.getUserValue(this, "GoodsTypeFilter", actionBinding.allRadio.getId()));
		actionBinding.typeGroup.setOnCheckedChangeListener((r, id) -> manage.onGoodsTypeChanged(r, id));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PrefsHelper.putUserValue(this, "GoodsTypeFilter", actionBinding.typeGroup.getCheckedRadioButtonId());
	}

	@Override
	protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
		super.onActivityResultReceived(requestCode, resultCode, data);
		// A scan result is put into the search box, which restarts the search from page 1.
		if (resultCode == RESULT_OK) {
			String content = null;
			Bundle extraData = data.getExtras();
			if (extraData != null) {
				content = extraData.getString("result");
			}
			setScannedText(content);
		}else if (resultCode==13) {
			onClick(actionPopup.getContentView().findViewById(R.id.newgoods));
			setScannedText(searchText.getText().toString());
		}
	}

	@Override
	protected void setScannedText(String content) {
		searchText.setText(content);
		validateSearchText();
	}

	private void  onGoodsTypeChanged(RadioGroup group, int checkedId) {
		validateSearchText();
	}

	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		actionPopup.showAt(titleView);
	}

	@Override
	public void onSearchResultsStored(String[] columns) {
		super.onSearchResultsStored(columns);
		mAdapter.setKeywords(columns);
	}

	@Override
	protected void onActionViewClick() {
		super.onActionViewClick();
		presenter.load(new DataCallback() {
			@Override
			public void onSuccess(List<Map<String, String>> data, String[] columns, boolean cacheMode) {
				// Only a fresh (non-cached) response whose first row grants permission opens the
				// add screen with request code 1. A cached response always shows the forbidden
				// message.
				if (!cacheMode && AppUtils.toBoolean(data.get(0).get("权限"))) {
					Intent intent = new Intent(GoodsManage.this, GoodsAddActivity.class);
					launchForResult(intent, 1);
				} else {
					DialogUtils.showMessage(GoodsManage.this, R.string.author_forbidden);
				}
			}

			@Override
			public void onFailure(String message, Exception ex) {
				DialogUtils.showMessage(GoodsManage.this, message);
			}
		}, 83, BaseApplication.getUserID(), "商品信息", 2);
	}

	protected BaseListAdapter<TreeNode<Map<String, String>>> treeAdapter;

	@Override
	protected void onMenuSelected(TreeNode<Map<String, String>> node) {
		DataCallback callback = new DataCallback() {
			@Override
			public void onSuccess(List<Map<String, String>> data, String[] columns, boolean cacheMode) {
				// Each returned row becomes one child node of the tapped category node.
				menuAdapter.setColumns(columns);
				List<TreeNode<Map<String, String>>> children = new ArrayList<TreeNode<Map<String, String>>>();
				for (Map<String, String> d : data) {
					children.add(new TreeNode<Map<String, String>>(d));
				}
				node.setChildren(children);

			}

			@Override
			public void onFailure(String message, Exception ex) {
				if (ex != null)
					ex.printStackTrace();
				DialogUtils.showMessage(GoodsManage.this, message);
			}
		};
		// Query 76 loads the children of the node identified by its s_ID.
		presenter.load(callback, 76, 1000, 0, BaseApplication.getUserID(), AppUtils.toInt(node.getUserObject().get("s_ID")));
	}

	@Override
	public void onContentItemSelected(int position) {
		super.onContentItemSelected(position);
		final Map<String, String> item = mAdapter.getItem(position);
		if (item == null)
			return;
		// In choice mode, the name and s_ID go back to the caller with result code 12, and the
		// screen closes.
		if (choiceMode) {
			Intent data = new Intent();
			data.putExtra("goodsname", item.get("商品名称"));
			data.putExtra("goodsno", item.get("s_ID"));
			setResult(12, data);
			finish();
		} else {
			Intent intent = new Intent(GoodsManage.this, GoodsDescription.class);
			// The detail screen receives every column of the row as an extra, plus the offline
			// flag and the row id.
			for (Map.Entry<String, String> entry : item.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
			intent.putExtra("isOff", offFlag);
			intent.putExtra("goodsid", (int) mAdapter.getItemId(position));
			launchForResult(intent, 0);
		}
	}

	@Override
	protected void onRefreshData() {
		super.onRefreshData();
		// A pull-to-refresh load appends the next page.
		mAdapter.setDedupeEnabled(false);
		loadPage();
	}

	/**
	 * 确保默认的菜单列表数据存在
	 */
	@Override
	protected void ensureDefaultMenu() {
		// The tree adapter is built only once; later calls just check that the root has children.
		if (treeAdapter == null) {
			treeAdapter = new BaseListAdapter<TreeNode<Map<String, String>>>(this) {

				@Override
				public int getLayoutResId() {
					return R.layout.tree_view_item;
				}

				int indentWidth;

				/**
				 * 动画的方式，折叠或展开菜单节点
				 */
				private void animateArrow(TreeNode node, View v) {
					// Rotates the arrow to 0 if the node is expanded and to 90 if it is collapsed.
					// Expansion is toggled only when the animation ends or is cancelled, and the
					// node's children are fetched the first time it opens.
					v.animate().rotation(node.isExpanded() ? 0 : 90).setInterpolator(new AccelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							node.setExpanded(!node.isExpanded());
							if (node.getChildren() == null) {
								onMenuSelected(node);
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							node.setExpanded(!node.isExpanded());
							if (node.getChildren() == null) {
								onMenuSelected(node);
							}
						}
					}).start();
				}

                private void onCheckClick(TreeNode node, View v) {
					node.setSelected(!node.isSelected());
					// With the "single" extra, a check tap goes straight to the add-goods
					// permission check.
					if (getIntent().getBooleanExtra("single", false)) {
						onActionViewClick();
					}
				}

				private void onNameClick(TreeNode node, int position, View v) {
					// resetSearch then sets categoryId again from menuAdapter's item at the same
					// position.
					categoryId = AppUtils.toInt(((Map)node.getUserObject()).get("s_ID"));
					resetSearch(position);
				}

				@Override
				public void bindHolder(final BaseListAdapter<TreeNode<Map<String, String>>>.ViewHolder holder, final int position) {
					TreeNode node = getItem(position);
					if (node == null)
						return;
					final TextView name = holder.findView(R.id.itemName);
					final CheckBox chked = holder.findView(R.id.checked);
					// The checkbox is kept hidden, so the selection toggle can't be reached from
					// the row.
					chked.setVisibility(View.GONE);
					final ImageView image = holder.findView(R.id.icon);
					chked.setChecked(node.isSelected());
					chked.setOnClickListener(v -> onCheckClick(node, v));
					LinearLayout.LayoutParams pl = (LinearLayout.LayoutParams) image.getLayoutParams();
					image.setImageDrawable(getDrawableCompat(R.drawable.ic_baseline_chevron_right_36));
					// Rows are recycled, so the arrow is snapped to the node's state in 1 ms.
					// Clearing the listener stops an earlier animateArrow listener from toggling
					// expansion again.
					float rotate = node.isExpanded() ? 90 : 0;
					if (image.getRotation() != rotate) {
						image.animate().rotation(rotate).setDuration(1).setListener(null).start();
					}
					// The indent is computed once as twice the icon's left padding. For example, a
					// padding of 8 gives an indent of 16, so a depth-3 node gets a left margin of
					// 32 and a depth-1 node gets 0.
					if (indentWidth <= 0) indentWidth = 2 * image.getPaddingLeft();
					pl.leftMargin = indentWidth * Math.max(node.getDepth() - 1, 0);
					image.setLayoutParams(pl);
					image.setOnClickListener(v -> animateArrow(node, v));
					name.setText(((Map<String,String>)node.getUserObject()).get("商品名称"));
					name.setOnClickListener(v -> onNameClick(node, position, v));
				}
			};
			// A single root, "全部", holds the fetched categories and starts expanded.
			TreeNode top = new TreeNode<>(MapsKt.mapOf(new Pair<>("商品名称", "全部")));
			treeData.setChildren(Collections.singletonList(top));
			treeAdapter.setItems(treeData.getNodes());
			treeData.setModel(treeAdapter::notifyDataSetChanged);
			((ListView) findViewById(R.id.menulist)).setAdapter(treeAdapter);
			top.setExpanded(true);
		}
		// This check runs on every call, so a root whose child fetch failed or came back empty is
		// fetched again.
		if (StringUtils.isNullOrEmpty(treeData.getChildren().get(0).getChildren())) {
			onMenuSelected(treeData.getChildren().get(0));
		}
	}

	@Override
	protected void resetSearch(int position) {
		super.resetSearch(position);
		TreeNode<Map<String, String>> item = menuAdapter.getItem(position);
		if (item == null)
			return;
		// A category pick clears the list and the search text and restarts at page 1.
		mAdapter.clearItems();
		pageNo = 1;
		categoryId = AppUtils.toInt(item.getUserObject().get("s_ID"));
		filterText = "";
		mAdapter.setDedupeEnabled(false);
		loadPage();
	}

	@Override
	protected void updateRefreshTime() {
		super.updateRefreshTime();
		// 从第一页重新加载，之后恢复原页码
		int pageNo = this.pageNo;
		mAdapter.setDedupeEnabled(true);
		this.pageNo = 1;
		loadPage();
		this.pageNo = pageNo;
	}

	@Override
	protected void validateSearchText() {
		super.validateSearchText();
		pageNo = 1;
		mAdapter.clearItems();
		mAdapter.setDedupeEnabled(false);
		filterText = searchText.getText().toString();
		loadPage();
	}

	@Override
	public void loadData() {
		contentList.setPadding(0, 0, 0, 0);
		contentList.setDivider(new ColorDrawable(0x88CCCCCC));
		contentList.setDividerHeight(1);
		contentList.setAdapter(mAdapter);
		mAdapter.setListView(contentList);
		if (filterText != null)
			searchText.setText(filterText);
		searchText.setOnItemClickListener((parent, view, position, id) -> onSearchItemClick(parent, view, position, id));

		loadPage();
	}

	protected void loadPage() {
		List<Object> params = new ArrayList<>();
		params.add(12);
		params.add(pageSize);
		params.add(pageNo);
		params.add(categoryId);
		params.add(filterText);
		params.add(BaseApplication.getUserID());
		params.add("");
		params.add("");
		params.add("");
		// The normal-goods choice sends "0,2,3"; any other choice sends "0,1,2,3".
		params.add(actionBinding.normalRadio.isChecked() ? "0,2,3" : "0,1,2,3");
		presenter.request(this, params);
	}

	@Override
	public void onSuccess(List<Map<String, String>> data, String[] columns, boolean cacheMode) {
		super.onSuccess(data, columns, cacheMode);
		// 更新刷新的时间戳
		if (!cacheMode) {
			if (mAdapter.getDedupeEnabled()){
				contentList.setRefreshTime(new Date());
			}else{
				pageNo ++;
			}
			for (Map<String, String> m : data) {
				mAdapter.addItem(m);
			}
		}
		// 关键字码表更新
		mAdapter.setDedupeEnabled(false);
		// Autocomplete is rebuilt from every loaded row, not only from the newest page.
		List<String> linkStr = new ArrayList<>();
		for (Map<String, String> n : mAdapter.getItems()) {
			linkStr.add(n.get(nameKey));
		}
		ArrayAdapter<String> apt = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, linkStr);
		searchText.setAdapter(apt);
	}

	@Override
	public void onFailure(String message, Exception ex) {
		super.onFailure(message, ex);
		if (BaseApplication.isOffMode() && ex instanceof IOException) {
			GoodsManage manage = this;
			DialogUtils.showConfirm(this, "网络连接出现故障,是否使用离线数据", (d, w) -> manage.onUseOfflineData(d, w));
		}
	}

	/**
	 * Replaces the presenter, marks offline mode and reloads the current page with the same
	 * parameters.
	 */
	private void onUseOfflineData(DialogInterface dia, int which) {
		presenter = LoaderFactory.create(this, 2);
		offFlag = 1;
		loadPage();
	}

	private void onSearchItemClick(AdapterView parent, View view, int position, long id) {
		InputMethodManager imm = (InputMethodManager)
				searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm!=null)
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		// The first row whose name equals the picked suggestion becomes the only row shown. Rows
		// with a null name are skipped, and if nothing matches the list is left unchanged.
		for (int i = 0; i < mAdapter.getItems().size(); i++) {
			if (mAdapter.getItems().get(i).get(nameKey) == null) continue;
			if (StringUtils.nullToEmpty(mAdapter.getItems().get(i).get(nameKey)).equals(parent.getAdapter().getItem(position))) {
				Map<String, String> item = mAdapter.getItems().get(i);
				mAdapter.getItems().clear();
				mAdapter.getItems().add(item);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
