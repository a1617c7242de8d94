/*
 * Shows the offline bill types as a four-column grid of tiles, each with the number of bills of
 * that type stored locally. Tapping a tile opens a permission-checked offline list screen, and the
 * sync button uploads every stored bill one after another. Upload runs as a chain: the dialog's
 * confirm button loads the queue of stored numbers into pendingOrders, and uploadNext polls one
 * into currentOrderNo. loadCurrentOrder then reads that bill, startUpload hands it to the
 * BillSubmitter, and the finishWithMessage callback logs the outcome and calls uploadNext again.
 * When the queue is drained, a summary is logged and the tile counts are reloaded.
 */
package app.report;

import app.adapter.ShowItemAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;

import entry.ShowItemKeys;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.StringUtils;
import app.util.AppUtils;

import app.bill.Bill;

import app.order.BillSubmitter;
import app.order.LabeledNode;
import app.order.OrderDatabaseHelper;

import flow.Consumers;

import views.ScrollTextView;

/**
 * 离线单据上传Fragment
 */
public class OrderUploadFragment extends SearchFragment implements View.OnClickListener {

    private RecyclerView orderList;
    private ShowItemAdapter orderAdapter;
    private ScrollTextView resultView;
    /**
     * Both are reset at the start of each sync run; failures are not counted directly but derived
     * as totalCount minus successCount in the summary line.
     */
    private int totalCount = 0, successCount = 0;
    private final OrderDatabaseHelper repository = BaseApplication.getHelper();
    /**
     * currentOrderNo is the local key of the bill in flight and is null when no bill is being
     * processed; orderNo is the number read from the loaded bill's bundle and is used only in log
     * lines.
     */
    private String currentOrderNo, orderNo;
    /**
     * Index of the choice in the upload dialog, used directly as an ordinal into
     * BillSubmitter.SubmitType.values(), so the dialog's choice order has to follow that enum's
     * order.
     */
    private int selectedTypeIndex = 0;
    private final ConfigLoader.PermissionMap orderParams = new ConfigLoader.PermissionMap();
    /**
     * Blocks a second upload dialog from rapid clicks; it is cleared only by the dismiss listener.
     */
    private boolean dialogShowing = false;
    private Deque<String> pendingOrders;
    private BillSubmitter uploader;

    private void initOrderList() {
        orderAdapter = new ShowItemAdapter();
        // Both config sets are merged into the one map, which the tile click handler reads
        // permission flags from by key.
        new ConfigLoader(this, "model").loadWithCallback(orderParams::putAll);
        new ConfigLoader(this, "ordergoods").loadWithCallback(orderParams::putAll);
        // A LinkedHashSet keeps the resource order of the keys while letting the build flags below
        // drop hidden bill types.
        final Set<String> allOrders = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.all_orders)));
        if (BuildFlags.isOrderBillsHidden()) {
            allOrders.removeAll(Arrays.asList("xsdd", "jhdd", "pdcjd", "ckyhd"));
        }
        // A non-full edition drops four types; a full edition drops only the two stock types, and
        // only when stock bills are hidden.
        if (!BuildFlags.isFullEdition()) {
            allOrders.removeAll(Arrays.asList("ywxshh", "ckrkd", "ckckd", "xsddqcgzb"));
        } else if (BuildFlags.isStockBillsHidden()) {
            allOrders.removeAll(Arrays.asList("ckrkd", "ckckd"));
        }
        for (String key : allOrders)
            orderAdapter.addItem(new ShowItemKeys(4, StringUtils.getOrderNames().get(key)));
        orderList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        orderList.setAdapter(orderAdapter);
        orderAdapter.setOnItemClickListener((view, pos) -> {
            ShowItemKeys itemKeys = orderAdapter.getItemAt(pos);
            if (itemKeys == null) return;
            Intent intent = new Intent();
            String title = itemKeys.getTitleName();
            Map<String, Integer> billTypes = StringUtils.getOrderTypeIds();
            // The numeric type id looked up by tile title drives both the permission rule and
            // which list screen is opened.
            int value = AppUtils.toInt(StringUtils.getOrderTypeIds().get(title));
            final boolean hasGoods = AppUtils.toBoolean(orderParams.get(StringUtils.getPermissionKeys().get(title)));
            boolean permission = false;
            // Types 5 and 6 need the type's own goods flag plus "dd" and "订单查询"; every other type
            // needs the goods flag plus "yw". For example, a type 5 tile is refused when "dd" is
            // false, even if its goods flag is true.
            if (value == 5 || value == 6) {
                permission = hasGoods && AppUtils.toBoolean(orderParams.get("dd")) && AppUtils.toBoolean(orderParams.get("订单查询"));
            } else {
                if (hasGoods && AppUtils.toBoolean(orderParams.get("yw")))
                    permission = true;
            }
            if (permission) {
                intent.setClass(getActivity(), BaseFragmentActivity.class);
                Bundle bundle = new Bundle();
                // The list screen is opened with empty filters, zero ids and the offline flag set.
                bundle.putString("startdate", "");
                bundle.putString("enddate", "");
                bundle.putString("ordertypename", itemKeys.getTitleName());
                bundle.putInt("ordertypeid", billTypes.get(itemKeys.getTitleName()));
                bundle.putString("orderno", "");
                bundle.putInt("staffid", 0);
                bundle.putInt("partnerid", 0);
                bundle.putInt("stockid", 0);
                bundle.putString("remark", "");
                bundle.putBoolean("offline", true);
                bundle.putString("title", StringUtils.concat(itemKeys.getTitleName(), "列表"));
                // Type 1002 and type 119 each get their own list fragment; other types split on
                // isSubmitType, with non-submit types opened at billState 2 and submit types at
                // billState 0.
                if (value == 1002)
                    intent.putExtra("className", OrdersListFragment.class.getCanonicalName());
                else if (value == 119)
                    intent.putExtra("className", OrderListFragment3.class.getCanonicalName());
                else if (!StringUtils.isSubmitType(value)) {
                    bundle.putInt("billState", 2);
                    intent.putExtra("className", OrderListFragment4.class.getCanonicalName());
                } else {
                    bundle.putInt("billState", 0);
                    intent.putExtra("className", SalesOrderFragment.class.getCanonicalName());
                }
                intent.putExtras(bundle);
                startActivity(intent);
            } else
                DialogUtils.showMessage(getContext(), getString(R.string.author_forbidden));
        });
    }

    private void startUpload(Bundle bundle) {
        int typeId = bundle.getInt("ordertypeid", 1);
        // a bill kept offline may have no number yet: the log then shows none
        this.orderNo = StringUtils.nullToEmpty(bundle.get("orderno"));
        // The bill is marked for submission when its type is 1002 or the second dialog choice was
        // picked; with index 0 and any other type it is sent without the submit flag.
        boolean needSubmitFirst = typeId == 1002;
        bundle.putBoolean("submit", needSubmitFirst || selectedTypeIndex != 0);
        resultView.append(String.format("开始上传单据:%s\n", orderNo));
        Bill entity = new Bill(bundle);
        // Types for which isSubmitType holds always go through BILL_SUBMIT; others use the dialog
        // choice as the enum ordinal.
        uploader.submitBill(entity, StringUtils.isSubmitType(entity.getOrderTypeId()) ? BillSubmitter.SubmitType.BILL_SUBMIT
                : BillSubmitter.SubmitType.values()[selectedTypeIndex]);
    }

    private void showLoadError(Throwable throwable) {
        // Clears the in-progress number and reports the error; uploadNext is not called on this
        // path.
        currentOrderNo = null;
        DialogUtils.showError(getContext(), throwable);
    }

    private void onTypeSelected(DialogInterface dialog, int which) {
        selectedTypeIndex = which;
    }

    /**
     * An empty queue only shows a message. Otherwise totals are reset from the queue size, the
     * chosen submit type is given to the uploader once, and the first bill is taken.
     */
    private void onPendingLoaded(Deque<String> orders) {
        if (orders.isEmpty())
            DialogUtils.showMessage(getActivity(), "暂时没有离线单据");
        else {
            pendingOrders = orders;
            totalCount = orders.size();
            successCount = 0;
            uploader.setSelectedOption(new LabeledNode(BillSubmitter.SubmitType.values()[selectedTypeIndex], ""));
            uploadNext();
        }
    }

    private void onPendingLoadError(Throwable throwable) {
        DialogUtils.showError(getContext(), throwable);
    }

    private void onUploadConfirmed(DialogInterface dialog, int which) {
        // Without a database helper there is nothing to read, so this is reported the same way as
        // an empty queue.
        if (repository == null) {
            DialogUtils.showMessage(getActivity(), "暂时没有离线单据");
            return;
        }
        repository.loadPendingOrders().subscribe(getLifecycle(), this::onPendingLoaded, this::onPendingLoadError);
    }

    private void onUploadDialogDismiss(DialogInterface dialog) {
        dialogShowing = false;
    }

    private void updateOrderCounts(String[] orders, SparseIntArray result) {
        for (String order : orders) {
            String title = StringUtils.getOrderNames().get(order);
            Integer type = StringUtils.getOrderTypeIds().get(title);
            // A null result, a title with no type id (looked up as 0), or a type without an entry
            // all give 0. For example, the result {5→3} shows "3" on the tile whose type is 5.
            int count = result == null ? 0 : result.get(type == null ? 0 : type, 0);
            orderAdapter.putCount(title, String.valueOf(count));
        }
        orderAdapter.refresh();
    }

    private void loadCurrentOrder() {
        repository.loadOrder(currentOrderNo)
                .subscribe(getLifecycle(), this::startUpload, this::showLoadError);
    }

    private void uploadNext() {
        // pollFirst returns null on an empty deque, which both ends the run and leaves
        // currentOrderNo null. For example, 5 loaded and 4 succeeded gives a summary of 4
        // succeeded and 1 failed.
        if ((currentOrderNo = pendingOrders.pollFirst()) == null) {
            resultView.append(String.format(Locale.CHINA, "同步完成:成功%d张,失败%d张\n",
                    successCount, (totalCount - successCount)));
            loadOrderCounts();
        } else
            loadCurrentOrder();
    }

    private void showUploadDialog() {
        if (dialogShowing) return;
        dialogShowing = true;
        final String[] choices = {"草稿", "过账单"};
        new AlertDialog.Builder(getActivity())
                .setTitle("选择上传单据类型")
                .setSingleChoiceItems(choices, selectedTypeIndex, this::onTypeSelected)
                .setPositiveButton("确定", this::onUploadConfirmed)
                .setNegativeButton("取消", null)
                .setOnDismissListener(this::onUploadDialogDismiss)
                .show();
    }

    private void loadOrderCounts() {
        if (repository != null) {
            // Every key in the resource array is passed, including types the build flags removed
            // from the grid.
            final String[] orders = getResources().getStringArray(R.array.all_orders);
            repository.countOrders().subscribe(getLifecycle(), result ->
                    updateOrderCounts(orders, result), Throwable::printStackTrace);
        }
    }

    @Override
    public void onClick(View v) {
        // A run starts only when no numbers remain queued and none is in flight; otherwise an
        // alert says upload is already in progress.
        if (v.getId() == R.id.sync)
            if (StringUtils.isEmpty(pendingOrders) && currentOrderNo == null)
                showUploadDialog();
            else DialogUtils.showAlert(getContext(), "单据已在上传处理中!", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_update, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are reloaded on every resume, so the tiles reflect bills stored or uploaded while
        // this fragment was not visible.
        if (repository != null) loadOrderCounts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setShowActionView(false);
        // The uploader is built before the sync button is wired, so it exists before any run can
        // start; its callbacks drive the upload chain.
        uploader = new BillSubmitter((BaseActivity) requireActivity()) {
            @Override
            public void removeItem(int vh, int which) {
            }

            @Override
            public void finishWithMessage(boolean success, String msg, boolean delete, Bill entity) {
                if (success) {
                    // On success, the stored record keyed by currentOrderNo is updated with the
                    // server bill id, the bill's number and its details. The outcome of that write
                    // is ignored apart from printing errors.
                    repository.uploadOrder(Integer.toString(entity.getBillId()), currentOrderNo, false, entity.getOrderno(), entity.getDetails().toString()).
                            subscribe(OrderUploadFragment.this.getLifecycle(), Consumers.empty(), Throwable::printStackTrace);
                    resultView.append(String.format("单据:%s%s\n", entity.getOrderno(), msg));
                    successCount++;
                } else {
                    // A positive bill id on failure means the bill got an id from the server but
                    // posting failed; otherwise the upload itself failed.
                    if (entity != null && entity.getBillId() > 0)
                        resultView.append(String.format("%s:因%s过账失败\n", orderNo, msg));
                    else
                        resultView.append(String.format("%s上传失败:%s\n", orderNo, msg));
                }
                // Runs on both outcomes, so one failed bill does not stop the rest of the queue.
                uploadNext();
            }
        };
        view.findViewById(R.id.sync).setOnClickListener(this);
        orderList = view.findViewById(R.id.order_list);
        resultView = view.findViewById(R.id.scrolResult);
        // Lets the result log scroll as lines are appended during a run.
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());
        initOrderList();
    }
}
