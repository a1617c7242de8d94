/*
 * Lets the user pick one category from a lazily loaded tree and hands it back to the calling
 * screen. On create it builds a single labelled root node under a TreeRoot, shows the root's nodes
 * in a single-choice list, and requests the root's children through the presenter. Rotating a
 * row's arrow or tapping a row that has no children asks loadChildren to fetch that node's
 * children, which are then cached on the node. Radio buttons mark nodes as selected, and the
 * toolbar check action returns the first selected node's fields as intent extras, with callNo as
 * the result code.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;
import app.api.LoaderFactory;
import app.order.TreeNode;
import app.util.AppUtils;
import app.util.DialogUtils;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustTypeChoose extends BaseActivity
{
    /**
     * Request selector taken from the launching intent in onCreate. Only the value 76 switches
     * labels and request parameters to the goods variant.
     */
    private int callNo = 0;
 private BaseListAdapter<TreeNode<Map<String, String>>> adapter;
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(AdapterView adapterView, View view, int i, long l) {
        TreeNode<Map<String, String>> mapTreeNode = adapter.getItem(i);
        // Rows that already have children are ignored here. Expanding those rows goes through the
        // arrow animation instead.
        if (mapTreeNode != null && !mapTreeNode.hasChildren()) {
            loadChildren(adapter.getItem(i));
        }
    }
    private void loadChildren(final TreeNode<Map<String,String>> node) {
        // A null child list means the node was never loaded or its last request failed. An empty
        // list means it was loaded and has nothing below it.
        if (node.getChildren() == null) {
            loader.DataCallback myCallBack = new loader.DataCallback() {
                @Override
                public void onSuccess(List<Map<String, String>> list, String[] pks,boolean isEmpty) {
                    if (!isEmpty) {
                        List<TreeNode<Map<String, String>>> children = new ArrayList<>(list.size());
                        // The adapter's columns are replaced with the key set of each successful
                        // response before the rows are wrapped.
                        adapter.setColumns(pks);
                        for (int i = 0; i < list.size(); i++) {
                            children.add(new TreeNode<Map<String, String>>(list.get(i)));
                        }
                        node.setChildren(children);
                    }else{
                        // Caching an empty list marks the node as a known leaf, so later calls
                        // show the message instead of sending a new request.
                        node.setChildren(Collections.emptyList());
                        DialogUtils.showMessage(CustTypeChoose.this, "没有更深的目录了");
                    }
                }

                @Override
                public void onError(String error, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    // On error the children stay null, so the next loadChildren call on this node
                    // sends the request again.
                    DialogUtils.showMessage(CustTypeChoose.this, error);
                }

            };
            // Request parameters differ between goods categories (76) and other categories
            List<Object> objectList = new ArrayList<>();
            if(callNo==76 ){
                objectList= Arrays.asList(76,20,0,BaseApplication.getUserID(),AppUtils.toInt(node.getUserObject().get("s_ID")));
            }else {
                objectList.add(61);
                objectList.add("");
                objectList.add(0);
                objectList.add(2);
                objectList.add(AppUtils.toInt(node.getUserObject().get("往来单位ID")));
                objectList.add(0);
                objectList.add(BaseApplication.getUserID());
                objectList.add(20);
                objectList.add(0);
                objectList.add(1);
            }
            // presenter must already exist here, which is why onCreate creates it before its first
            // loadChildren call.
            presenter.load(myCallBack, objectList);
        }else{
            if(!node.hasChildren()){
                DialogUtils.showMessage(this, "没有更深的目录了");
            }else{
                // This replaces the whole adapter content with the cached children rather than
                // inserting them under the node.
                adapter.setItems(node.getChildren());
            }
        }
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = true;

        titleClickable = false;

        moreIconRes = R.drawable.ic_baseline_check_32_white;
        titleText = getIntent().getStringExtra("title")+"分类列表";
        // When the extra is absent this defaults to 77, which takes the non-goods branch.
        callNo=getIntent().getIntExtra("callno",77);
        boolean isGoods=callNo==76;
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        Map<String, String> rootName = new LinkedHashMap<>();
        // The root's label is stored under the same key that bindHolder later reads for each row's
        // text, so the root and the loaded rows display the same way.
        rootName.put(isGoods?"商品名称":"名称", isGoods?"商品信息":"往来信息");
        TreeNode<Map<String, String>> treeNodeRoot = new TreeNode<>(rootName);
        TreeNode.TreeRoot<Map<String, String>> treeRoot
                = new TreeNode.TreeRoot<>(Collections.<String, String>emptyMap());
        treeRoot.setChildren(Collections.singletonList(treeNodeRoot));
        adapter = new BaseListAdapter<TreeNode<Map<String, String>>>(this) {
            Resources resources = CustTypeChoose.this.getResources();
            @Override
            public void bindHolder(ViewHolder holder, int position) {
                final TreeNode<Map<String, String>> $node = getItem(position);
                if ($node == null)
                    return;
                TextView itemName = (TextView) holder.findView(R.id.itemName);
                RadioButton itemRatio = (RadioButton) holder.findView(R.id.ratio);
                ImageView icon = (ImageView) holder.findView(R.id.icon);
                itemRatio.setVisibility(View.VISIBLE);
                itemRatio.setOnClickListener(view -> onCheckChanged($node, view));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
                icon.setImageDrawable(getDrawableCompat(
                        R.drawable.ic_baseline_chevron_right_36));
                float rotate = $node.isExpanded() ? 90.f : 0.f;
                // A recycled row can still hold another node's rotation. The 1 ms animation snaps
                // the arrow to 90 degrees when the node is expanded and to 0 degrees otherwise.
                if (icon.getRotation() != rotate)
                    icon.animate().rotation(rotate).setDuration(1).setListener(null).start();
                // The indent unit is computed once, from the first bound icon. For example, a left
                // padding of 12 px gives 24 px.
                if (indent <= 0)
                    indent = icon.getPaddingLeft() * 2;
                // The depth is reduced by one and clamped at zero. With a 24 px unit, a node at
                // depth 3 gets a 48 px margin, while depth 0 and depth 1 both get 0.
                params.leftMargin = indent * ((($node.getDepth() - 1) >= 0) ? ($node.getDepth() - 1) : 0);
                icon.setLayoutParams(params);
                icon.setOnClickListener(view -> animateArrow($node, view));
                itemRatio.setChecked($node.isSelected());
                itemName.setText(($node.getUserObject().get(isGoods?"商品名称":"名称")));
            }
            @Override
            public int getLayoutResId() {
                return R.layout.tree_view_item;
            }
            private void animateArrow(final TreeNode<Map<String, String>> node, View icon) {
                icon.animate().cancel();
                // The arrow turns toward the new state over 200 ms, and the expanded flag is only
                // flipped when the animation ends or is cancelled.
                icon.animate().rotation(node.isExpanded() ? 0 : 90).setInterpolator(new AccelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        node.setExpanded(!node.isExpanded());
                        // Children are fetched only when a node opens for the first time.
                        // Collapsing a node, or reopening one whose children are cached, sends no
                        // request.
                        if (node.getChildren() == null && node.isExpanded()) {
                            loadChildren(node);
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        node.setExpanded(!node.isExpanded());
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
            }
            private int indent = 0;
            private void onCheckChanged(TreeNode node, View ratio) {
                // This copies the radio button's checked state onto the node. The stored flag is
                // what onActionViewClick reads, not the view.
                node.setSelected(((RadioButton) ratio).isChecked());
            }
        };

        presenter = LoaderFactory.create( this,3);
        // The adapter starts with the tree's current nodes. refreshList is registered as the
        // tree's model callback and only calls notifyDataSetChanged.
        adapter.setItems(treeRoot.getNodes());
        treeRoot.setModel(this::refreshList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClick);
        // The root is marked expanded before its children are requested, so its arrow is drawn
        // already turned.
        treeNodeRoot.setExpanded(true);
        loadChildren(treeNodeRoot);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.chooselist);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        boolean isChoose=false;
        // Items are scanned in adapter order and the first selected one wins. Every key-value pair
        // of its user object becomes a string extra.
        for (TreeNode<Map<String, String>> node : adapter.getItems()) {
            if (node.isSelected()) {
                Intent intent = new Intent();
                for (Map.Entry<String, String> tag : node.getUserObject().entrySet())
                    intent.putExtra(tag.getKey(), tag.getValue());
                setResult(callNo, intent);
                finish();
                isChoose= true;
                break;
            }
        }
        // When no node is selected, the screen stays open and shows a prompt.
        if(!isChoose) {
            DialogUtils.showMessage(this, "请选择分类");
        }
    }
}
