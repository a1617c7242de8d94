/*
 * Shows one bill's detail in tabs and runs the actions on it: print, share, edit, copy and delete.
 * The intent extras become the shared arguments bundle. onCreate tags it with a billState,
 * loadOrderTypeInfo adds header fields and accounts to it, and the tab fragments read from it.
 * Each action first loads the per-type permission map through ConfigLoader, then checks the status
 * strings in arguments before it acts. Print, share, edit and copy refuse to run until dataLoaded
 * is set by the account query. Edit and copy build a BillOrder through SchedulerProvider.io() and
 * hand it to BillActivity through the static StringUtils.pendingBundle.
 */
package com.fensatra.t1fxzyb.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.report.BaseOrderListFragment;
import app.report.BillInfoFragment;
import app.report.ShareConfirmFragment;
import app.report.VendorDetailFragment;

import loader.DataCallback;

import com.fensatra.pro.R;

import com.google.gson.JsonObject;

import kotlin.Pair;

import entry.SqlDataResponse;

import print.Printer;
import print.PrinterFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util.AppUtils;
import util.BillUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.ParcelableList;
import app.util.StringUtils;
import app.util.PrefsHelper;

import app.bill.BillItem;
import app.bill.BillOrder;

import app.api.BundleRequestBody;
import app.api.FormRequestBody;
import app.api.LoaderFactory;

import app.order.BundleBinder;

import flow.FlowWarp;

import scheduler.SchedulerProvider;

/**
 * 单据明细Activity<br>
 * intent参数:<br>
 * ordertypeid<br>
 * 单据ID<br>
 * offline<br>
 * title<br>
 * complete<br>
 * 单据状态<br>
 * 审核状态<br>
 * 采集记录状态<br>
 * 结算单位ID<br>
 */
public class OrdersDetail extends BaseTabActivity {
    /**
     * Intent extras of this screen, read and changed by every step: header fields, billState,
     * loaded header data, print count and accumulated amounts all live here. Tabs 0 and 1 get
     * copies; the third tab gets this bundle itself.
     */
    private Bundle arguments;// 参数
    /**
     * Fragment of the first tab, assigned in createFragment(0). Its items are the bill lines used
     * by print, share, build and delete, so those paths need the first tab to exist.
     */
    private BaseOrderListFragment itemsFragment;
    /**
     * Set in onOrderPermissions and passed to the printer as isShownPrice.
     */
    private boolean showPrice;// 是否显示金额
    private int orderType;
    /**
     * Set to true only in onAccountsLoaded, once the account query returns; nothing resets it.
     */
    private boolean dataLoaded;
    /**
     * Per-order-type map from order_type_conf, filled asynchronously in onCreate through
     * setPermissions. checkPrintPermission, buildBillData and onDeleteConfirm read it, so they
     * depend on that load having finished.
     */
    private ConfigLoader.PermissionMap permissions;
    /**
     * Parsed from the 单据ID extra; used as the bill key in both the header query and the account
     * query.
     */
    private int billId;

    /**
     * 打印流程
     */
    private void printBill() {
        if (!dataLoaded) {
            DialogUtils.showMessage(this, "请退出重进获取单据信息");
            return;
        }
        // Works on a copy, so isShownPrice and the print data stay out of the shared arguments.
        Bundle _data = new Bundle(arguments);
        BillOrder billOrder = BillOrder.fromBundle(_data);
        _data.putBoolean("isShownPrice", showPrice);
        // For type 14 the lines are split at the first one whose 显示类型 is 入库商品. Example: with kinds
        // A, B, 入库商品, C the loop stops at i = 2, giving list 1 = [A, B] and list 2 = [入库商品, C].
        // With no such line, i equals the size and list 2 is empty.
        if (orderType == 14) {
            int i = 0;
            for (BillItem item : itemsFragment.getItems()) {
                if ("入库商品".equals(item.getItem("显示类型"))) {
                    break;
                }
                ++i;
            }
            billOrder.setList1(new ArrayList<>(itemsFragment.getItems().subList(0, i)));
            billOrder.setList2(new ArrayList<>(itemsFragment.getItems().subList(i, itemsFragment.getItems().size())));
        } else {
            billOrder.setList1(itemsFragment.getItems());
        }
        // The printer is chosen by the bill's modelKey, or by an empty string when that key is
        // absent; a null result means no printer is set up.
        Printer printer = PrinterFactory.createPrinter(this, 6, _data.getString("modelKey", ""));
        String hint = null;
        if (printer == null) {
            hint = "打印尚未设置，请在新界面设置选择打印";
        } else if (_data.getBoolean("offline", false) & !BluetoothAdapter.checkBluetoothAddress(PrefsHelper.getUserValue(this, "default_print", ""))) {
            hint = "未保存单据仅支持蓝牙打印";
        }
        if (hint != null) {
            Intent intent = new Intent(this, BluetoothMain.class);
            DialogUtils.showMessage(this, hint);
            intent.putExtra("showBlueTooth", true);
            // The print data is parked in a static field for the Bluetooth screen. On RESULT_OK,
            // onActivityResultReceived calls printBill again, and that call rebuilds the data from
            // arguments.
            StringUtils.tempBundle = _data;
            launchForResult(intent, REQUEST_BLUETOOTH);
        } else {
            // The subscription is tied to the lifecycle; the result goes to onPrintResult and a
            // failure goes to onPrintError.
            printer.print(this, _data).subscribe(getLifecycle(), this::onPrintResult, this::onPrintError);
        }
    }

    /**
     * 检查单据是否可编辑
     *
     * @param config 用户权限
     */
    private boolean checkEditable(ConfigLoader.PermissionMap config) {
        boolean editable;
        // Type 1002 depends on 采集记录状态 containing 未引用 and on the 录入 permission. A missing 录入
        // permission returns false even when the status allows editing.
        if (orderType == 1002) {
            String stat = arguments.getString("采集记录状态", "");
            editable = stat.contains("未引用");
            if (!editable) {
                DialogUtils.showMessage(this, "此单据状态已被引用不允许编辑");
            }
            if (!AppUtils.toBoolean(config.get("录入"))) {
                DialogUtils.showMessage(this, "无权限执行该动作");
                return false;
            }
            return editable;
        }
        // String.valueOf turns a missing status into the text "null", so the contains checks below
        // fail instead of throwing.
        String applyStat = String.valueOf(arguments.getString("审核状态"));
        String orderStat = String.valueOf(arguments.getString("单据状态"));
        // Type 119 reads only 单据状态. It is editable as a draft with 草稿单据修改, or while 未审核 with
        // 审核中心单据修改.
        if (orderType == 119) {
            String stat = arguments.getString("单据状态", "");
            boolean draft = stat.contains("草稿") && config.get("草稿单据修改");
            editable = draft || stat.contains("未审核") && config.get("审核中心单据修改");
        } else {
            // An audit state of approved, finished, in review or rejected blocks editing before
            // any permission is read.
            if (applyStat.contains("已审") || applyStat.contains("完成") || applyStat.contains("审核中") || applyStat.contains("不通过")) {
                DialogUtils.showMessage(this, "此单据状态不允许编辑");
                return false;
            }
            boolean draft = orderStat.contains("草稿") && config.get("草稿单据修改");
            // Otherwise editing needs a draft plus 草稿单据修改, or a posted bill that is still 未审核 plus
            // 审核中心单据修改. Example: 单据状态 已过账, 审核状态 未审核 and the permission granted give true.
            editable = draft || orderStat.contains("已过账") && applyStat.contains("未审核") && config.get("审核中心单据修改");
        }
        if (!editable) {
            DialogUtils.showMessage(this, "无权限执行该动作");
            return false;
        }
        return editable;
    }

    /**
     * 添加权限检查为：<br>
     * 检查"打印未过账单据"或"打印过账单据"权限<br>
     * 检查"单据打印前必须过账"权限<br>
     *
     * @param runnable 打印操作
     */
    private void checkPermissionThen(Runnable runnable) {
        // A fresh permission map is loaded on each print or share and handed to
        // checkPrintPermission as config. The 单据打印前必须过账 flag there is still read from the cached
        // permissions field.
        ConfigLoader configLoader = new ConfigLoader(this, "order_type_conf");
        configLoader.withTypeId(orderType);
        configLoader.loadWithCallback(config -> checkPrintPermission(runnable, config));
    }

    /**
     * 显示明细单据
     *
     * @param editable 是否可编辑<br>
     *                 true:编辑 <br>
     *                 false:复制
     */
    @SuppressLint("CheckResult")
    private void loadDetailData(boolean editable) {
        if (!dataLoaded) {
            DialogUtils.showMessage(this, "请退出重进获取单据信息");
            return;
        }
        // Both guards run before showLoading, so a refusal never leaves the loading indicator on
        // screen.
        if (itemsFragment.getItems().isEmpty()) {
            DialogUtils.showMessage(this, "单据明细为空，请检查后重试");
            return;
        }
        showLoading(false);
        // The build runs on a copy of arguments, composed with SchedulerProvider.io(). The outcome
        // returns through onBillReady or onBillError, bound to the lifecycle.
        FlowWarp.just(new Bundle(arguments))
                .map(b -> buildBillData(editable, b))
                .compose(SchedulerProvider.io())
                .subscribe(getLifecycle(), b -> onBillReady(editable, b), this::onBillError);
    }

    /**
     * Fills 累计应收 and 累计应付 in arguments, then prints. The customer is 结算单位ID, or 往来单位ID when that
     * value is zero or less.
     */
    private void fetchAccumulatedAmount() {
        int customerId = AppUtils.toInt(arguments.get("结算单位ID"));
        if (customerId <= 0) {
            customerId = AppUtils.toInt(arguments.get("往来单位ID"));
        }
        // With no customer, or when 单据状态 already mentions 累计应收, the figure is copied from 此前应收/付
        // and printing starts without a query.
        if (customerId <= 0 || BillUtils.nullToEmpty(arguments.getString("单据状态")).contains("累计应收")) {
            arguments.putString("累计应收", AppUtils.formatMoney(AppUtils.toBigDecimal(arguments.get("此前应收/付"))));
            printBill();
            return;
        }
        // Report query 11 for this customer and user; success leads to printBill, and failure only
        // shows a message.
        presenter.queryReport(new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] fields, boolean isError) {
                if (!isError) {
                    // Reads the first row. Example: 应收余额 500 and 应付余额 200 give 累计应收 300 and 累计应付
                    // -300, each formatted as money.
                    Map<String, String> map = data.get(0);
                    arguments.putString("累计应收", AppUtils.formatMoney(AppUtils.toBigDecimal(map.get("应收余额"))
                            .subtract(AppUtils.toBigDecimal(map.get("应付余额")))));
                    arguments.putString("累计应付", AppUtils.formatMoney(AppUtils.toBigDecimal(map.get("应付余额"))
                            .subtract(AppUtils.toBigDecimal(map.get("应收余额")))));
                    printBill();
                } else {
                    DialogUtils.showMessage(OrdersDetail.this, "获取累计应收付信息失败!");
                }
            }

            @Override
            public void onError(String errCode, Exception e) {
                // IO failures get a fixed message; any other error shows the returned code.
                if (e instanceof IOException) {
                    DialogUtils.showMessage(OrdersDetail.this, "获取累计应收付信息失败!");
                } else {
                    DialogUtils.showMessage(OrdersDetail.this, errCode);
                }
            }
        }, 11, customerId, BaseApplication.getUserID());
    }

    /**
     * The pair's first value is the success flag, and its second is a message that is always
     * shown. On success, 打印次数 in arguments is incremented.
     */
    private void onPrintResult(Pair<Boolean, String> result) {
        DialogUtils.showMessage(this, result.getSecond());
        if (result.getFirst()) {
            int count = AppUtils.toInt(arguments.get("打印次数"));
            arguments.putInt("打印次数", count + 1);
        } else {
            DialogUtils.showMessage(this, "打印失败");
        }
    }

    private void onPrintError(Throwable e) {
        e.printStackTrace();
        DialogUtils.showMessage(this, "打印失败" + e.getMessage());
    }

    /**
     * 检查打印权限
     *
     * @param runnable 打印操作
     * @param config   用户权限
     */
    private void checkPrintPermission(Runnable runnable, ConfigLoader.PermissionMap config) {
        if (!dataLoaded) {
            DialogUtils.showMessage(this, "请退出重进获取单据信息");
            return;
        }
        // nullToEmpty lets the contains checks run on missing statuses.
        String auditStat = BillUtils.nullToEmpty(arguments.getString("审核状态"));
        String orderStat = BillUtils.nullToEmpty(arguments.getString("单据状态"));
        // The bill counts as posted when audit is 完成 and status is 已过账, when status contains 完成,
        // or when 采集记录状态 is exactly 已引用. A posted bill needs 打印过账单据; any other bill needs 打印未过账单据.
        // && binds tighter than ||, so the first two checks form one pair.
        boolean allowPrint = auditStat.contains("完成") && orderStat.contains("已过账")
                || (orderStat.contains("完成")) || (arguments.getString("采集记录状态", "").equals("已引用"))
                ? config.get("打印过账单据")
                : config.get("打印未过账单据");
        // The must-post rule is checked first. It is skipped when 单据状态 is empty, so such bills
        // fall through to allowPrint.
        if (permissions.get("单据打印前必须过账") && !orderStat.isEmpty() && !orderStat.contains("已过账")) {
            DialogUtils.showMessage(this, "单据打印前必须过账");
        } else if (allowPrint) {
            runnable.run();
        } else {
            DialogUtils.showMessage(this, "未被授权执行该动作功能");
        }
    }

    /**
     * 单据复制，需同时具备【单据复制】和【录入】权限
     *
     * @param config 用户配置
     */
    private void onCopyPermission(ConfigLoader.PermissionMap config) {
        // Copy needs both 单据复制 and 录入; it then builds the bill in copy mode.
        if (config.get("单据复制") && config.get("录入")) {
            loadDetailData(false);
        } else {
            DialogUtils.showMessage(this, "未被授权执行该动作功能");
        }
    }

    /**
     * 确认删除单据
     */
    private void onDeleteConfirm(DialogInterface dialog, int which) {
        // Missing statuses become the text "null" here as well, so the contains checks simply
        // fail.
        String applyStat = String.valueOf(arguments.getString("审核状态"));
        String orderStat = String.valueOf(arguments.getString("单据状态"));
        // A posted bill that is not a return type and whose audit state mentions 作废 is deleted
        // only with 审核中心单据删除. This branch returns before the draft rules.
        if (!BillUtils.isReturnType(orderType) && orderStat.contains("已过账") && applyStat.contains("作废")) {
            if (permissions.get("审核中心单据删除")) {
                deleteBill();
            } else {
                DialogUtils.showMessage(this, "未被授权执行该动作功能");
            }
            return;
        }
        // Type 1002 deletes without any permission check; every other bill must be a draft and
        // needs 草稿单据删除.
        if (orderType == 1002) {
            deleteBill();
        } else if (orderStat.contains("草稿")) {
            if (permissions.get("草稿单据删除")) {
                deleteBill();
            } else {
                DialogUtils.showMessage(this, "未被授权执行该动作功能");
            }
        } else {
            DialogUtils.showMessage(this, "非草稿单据不能删除");
        }
    }

    /**
     * 弹出单据分享
     */
    private void showShareDialog() {
        // Builds the same type-14 split as printBill, from a fresh copy of arguments and without
        // the price flag.
        BillOrder billOrder = BillOrder.fromBundle(new Bundle(arguments));
        if (orderType == 14) {
            int i = 0;
            for (BillItem item : itemsFragment.getItems()) {
                if ("入库商品".equals(item.getItem("显示类型"))) {
                    break;
                }
                ++i;
            }
            billOrder.setList1(new ArrayList<>(itemsFragment.getItems().subList(0, i)));
            billOrder.setList2(new ArrayList<>(itemsFragment.getItems().subList(i, itemsFragment.getItems().size())));
        } else {
            billOrder.setList1(itemsFragment.getItems());
        }
        Bundle bundle = new Bundle();
        // The bill bundle travels wrapped in a BundleBinder under the key data.
        bundle.putBinder("data", new BundleBinder(billOrder.getBundle()));
        ShareConfirmFragment fragment = new ShareConfirmFragment();
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), "share");
    }

    /**
     * 生成单据数据
     *
     * @param editable 是否可编辑
     * @param b        单据数据
     * @return 生成的单据
     */
    private BillOrder buildBillData(boolean editable, Bundle b) {
        // Each line is wrapped in new BillItem(item) and sorted. Write-off lines are left out,
        // type-14 lines whose 显示类型 contains 入库 go to list 2, and all the rest go to list 1.
        BillOrder billOrder = BillOrder.fromBundle(b);
        boolean isSettlable = BillUtils.isSettleType(orderType);
        List<BillItem> lastItems = itemsFragment.getItems();
        List<BillItem> formData = new ArrayList<>(lastItems.size());
        List<BillItem> stockData = new ArrayList<>();
        // Copy mode: order id 0, audit id -1, a new UUID, and the source bill's ids, statuses,
        // points and execution counts removed from the header.
        if (!editable) {
            billOrder.setOrderid(0);// 拷贝单据
            billOrder.getBundle().remove("s_ID");
            billOrder.getBundle().remove("单据状态");
            billOrder.getBundle().remove("审核状态");
            billOrder.setAuditid(-1);// 审核状态:
            billOrder.setUUID(UUID.randomUUID().toString());
            billOrder.getBundle().remove("可用积分");
            billOrder.getBundle().remove("s_checkEdit");
            billOrder.getBundle().remove("累计出库数量");
            billOrder.getBundle().remove("未执行数量");
        }
        BigDecimal recQtyVer = BigDecimal.ZERO;
        // On copy, types 0 and 4 lose their batch fields. Type 1 loses special prices unless
        // 单据复制时同时复制促销信息 is granted.
        boolean isRef = orderType == 0 || orderType == 4;
        boolean isCopySCNot = orderType == 1 && !permissions.get("单据复制时同时复制促销信息");
        for (BillItem item : lastItems) {
            BillItem billItem = new BillItem(item);
            if (!editable) {
                billItem.setListId(0);
                billItem.removeItem("g_ID");
                if (isRef) {
                    billItem.removeItem("批次");
                    billItem.removeItem("批次单据编号_ID");
                    billItem.removeItem("批次单据编号_Code");
                }
                // A copied line with a special price drops 特价 and 单价 and gets 折扣 100.
                if (isCopySCNot && !BillUtils.isEmpty(billItem.getItem("特价"))) {
                    billItem.removeItem("特价");
                    billItem.removeItem("单价");
                    billItem.put("折扣", 100);
                }
                // A labelled line is recalculated against the new order and its serial number is
                // cleared. Where 序列号管理ID is 2, its quantity also resets to 0.
                if (!BillUtils.isEmpty(billItem.getLabel())) {
                    billItem.recalculate(this, 10000.0, billOrder, permissions);
                    billItem.setSerialNo("");
                    if (AppUtils.toInt(billItem.getItem("序列号管理ID")) == 2) {
                        billItem.setQuantity(0.0);
                    }
                }
                billItem.removeItem("List_ID");
                billItem.removeItem("Bill_ID");
            }
            // Lines containing the value 核销明细 never enter the new bill. In edit mode their 本次结算金额
            // is summed; for example, 30 and 20.5 give totalVer "50.5".
            if (isSettlable && billItem.containsValue("核销明细")) {
                // 核销明细不带入新单据，编辑时累计本次结算金额
                if (editable) {
                    recQtyVer = recQtyVer.add(AppUtils.toBigDecimal(billItem.getItem("本次结算金额")));
                }
            } else if (orderType == 14
                    && BillUtils.nullToEmpty(billItem.getItem("显示类型")).contains("入库")) {
                stockData.add(billItem);
            } else {
                formData.add(billItem);
            }
        }
        // toPlainString keeps the total free of exponent form; with no write-off lines it is "0".
        billOrder.getBundle().putString("totalVer", recQtyVer.toPlainString());
        billOrder.setList1(formData);
        billOrder.setList2(stockData);
        // Both edit and copy get a new UUID here, which replaces the one set in copy mode above.
        billOrder.setUUID(UUID.randomUUID().toString());
        return billOrder;
    }

    /**
     * Request code used to start the Bluetooth screen and to recognise its result.
     */
    private final static int REQUEST_BLUETOOTH = 0;

    /**
     * Adapter so startActivity fits DialogInterface.OnClickListener; the dialog and which
     * arguments are ignored.
     */
    private void startIntent(Intent intent, DialogInterface dialog, int which) {
        startActivity(intent);
    }

    /**
     * pendingBundle is set before any branch and is cleared in onDestroy.
     */
    private void onBillReady(boolean editable, BillOrder billOrder) {
        scheduleHideLoading();
        Intent intent = new Intent();
        intent.setClass(this, BillActivity.class);
        StringUtils.pendingBundle = billOrder.getBundle();
        // When the list is selectable, a dialog comes first. Unsupported promotions give only a
        // message. Edit mode shows forbidden_edit with no action. Copy mode shows confirm_copy,
        // and its confirm button opens BillActivity.
        if (itemsFragment.isSelectable()) {
            String msg = null;
            DialogInterface.OnClickListener listener = null;
            //检查促销方案
            if (!billOrder.isPromotionSupported()) {
                msg = "手机端暂不支持此单据使用的促销方案";
            } else {
                msg = getString(editable ? R.string.forbidden_edit : R.string.confirm_copy);
                if (!editable) {//editable false : 复制
                    listener = (di, i) -> startIntent(intent, di, i);
                }
            }
            DialogUtils.showConfirm(this, msg, listener);
        } else {
            // Otherwise the editor opens directly and reads the bundle from
            // StringUtils.pendingBundle.
            startActivity(intent);
        }
    }

    private void onBillError(Throwable e) {
        scheduleHideLoading();
        DialogUtils.showMessage(this, e.getMessage());
    }

    /**
     * Price display needs 查看金额权限; for type 5 it also needs 查看成本权限.
     */
    private void onOrderPermissions(ConfigLoader.PermissionMap config) {
        showPrice = config.get("查看金额权限");
        if (orderType == 5) {
            showPrice = showPrice && config.get("查看成本权限");
        }
    }

    private void setPermissions(ConfigLoader.PermissionMap config) {
        permissions = config;
    }

    /**
     * Deletion succeeds when Result contains 成功 or BillID is negative. The screen then returns
     * RESULT_OK and finishes; otherwise the Result text is shown.
     */
    private void onDeleteResult(JsonObject apiResult) {
        if (apiResult.has("Result")) {
            String result = apiResult.get("Result").toString();
            if (result.contains("成功") || AppUtils.toInt(apiResult.get("BillID")) < 0) {
                DialogUtils.showMessage(this, "删除成功！");
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                DialogUtils.showMessage(this, result);
            }
        } else if (apiResult.has("错误")) {
            DialogUtils.showMessage(this, apiResult.get("错误").toString());
        } else {
            DialogUtils.showMessage(this, "发生未知错误");
        }
    }

    private void onDeleteError(Throwable e) {
        DialogUtils.showError(this, e);
    }

    /**
     * Copies the server columns Act_Name, PayMoney and Act_ID onto the account keys the bill uses.
     * It stores a copy of the list as backUpAccount, then sets dataLoaded, which unlocks print,
     * share, edit and copy.
     */
    private void onAccountsLoaded(BillOrder billOrder, SqlDataResponse response) {
        List<Map<String, String>> mapList = response.toMapList();
        for (Map<String, String> map : mapList) {
            map.put("账户名称", map.get("Act_Name"));
            map.put("支付金额", map.get("PayMoney"));
            map.put("账户ID", map.get("Act_ID"));
        }
        billOrder.setAccountList(mapList);
        billOrder.getBundle().putParcelable("backUpAccount", new ParcelableList<>(new ArrayList<>(mapList)));
        dataLoaded = true;
    }

    private void onAccountsError(Throwable e) {
        DialogUtils.showError(this, e);
    }

    /**
     * 检查编辑权限后编辑单据
     *
     * @param config 用户权限
     */
    private void onEditPermission(ConfigLoader.PermissionMap config) {
        if (!dataLoaded) {
            DialogUtils.showMessage(this, "请退出重进获取单据信息");
            return;
        }
        // If checkEditable refuses, it has already shown its reason, and a general refusal message
        // follows.
        if (checkEditable(config)) {
            loadDetailData(true);
        } else {
            DialogUtils.showMessage(this, "当前单据状态不允许编辑");
        }
    }

    /**
     * Delete is sent as a bundle submission built from arguments: store -1, s_ID negated, the
     * delete flag, the current lines, a new UUID and the current time. Example: s_ID "123" is sent
     * as -123.
     */
    private void deleteBill() {
        BillOrder billOrder = BillOrder.fromBundle(arguments);
        billOrder.setStoreid(-1);
        billOrder.getBundle().putInt("s_ID", -AppUtils.toInt(arguments.getString("s_ID")));
        billOrder.setDelete(true);
        List<BillItem> items = itemsFragment.getItems();
        billOrder.setList1(items);
        billOrder.setUUID(UUID.randomUUID().toString());
        billOrder.setOrderdatetime(new Date());
        presenter.submitBundle(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), new BundleRequestBody(billOrder.getBundle())).subscribe(getLifecycle(), this::onDeleteResult, this::onDeleteError);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.arguments = getIntent().getExtras();
        // Without extras, onCreate returns right after super, and no tabs, presenter or
        // permissions are set up.
        if (arguments == null) {
            return;
        }
        // complete defaults to true, so the more/edit button shows only when the extra is false.
        showMoreButton = !getIntent().getBooleanExtra("complete", true);
        moreIconRes = R.drawable.order_editbtn;
        titleText = getIntent().getStringExtra("title");
        setFilterVisible(showMoreButton);
        setFilterIcon(R.drawable.ic_baseline_share_24_white);
        actionButtonVisible = true;
        actionButtonText = "复制";
        showExtraButtons = true;
        orderType = arguments.getInt("ordertypeid");
        billId = AppUtils.toInt(arguments.get("单据ID"));
        // Offline bills and type 1002 use purchasecs_tabs, settlement types use ql_tabs, and all
        // others use orders_tabs.
        if (!arguments.getBoolean("offline", false)) {
            if (orderType == 1002) {
                tabTitles = getResources().getStringArray(R.array.purchasecs_tabs);
            } else {
                if (BillUtils.isSettleType(orderType)) {
                    tabTitles = getResources().getStringArray(R.array.ql_tabs);
                } else {
                    tabTitles = getResources().getStringArray(R.array.orders_tabs);
                }
            }
        } else {
            tabTitles = getResources().getStringArray(R.array.purchasecs_tabs);
        }
        // Types 102 and 103 relabel the first tab as expenses; types 100, 101 and 105 relabel it
        // as accounts.
        if (orderType == 102 || orderType == 103) {
            tabTitles[0] = "费用明细";
        }
        if (orderType == 101 || orderType == 100 || orderType == 105) {
            tabTitles[0] = "账户明细";
        }
        // Outside local builds, a three-title set is cut to two, which drops the tab that
        // createFragment serves for position 2.
        if (!BuildFlags.isLocal() && tabTitles.length == 3) {
            tabTitles = Arrays.copyOf(tabTitles, 2);
        }
        // billState: types 5 and 6 get 2 and type 1002 gets -1. Other types are set by 单据状态: 草稿
        // gives 0, 已过账 gives 1, and any other value, including a missing one, gives 3.
        if (orderType == 5 || orderType == 6) {
            arguments.putInt("billState", 2);
        } else if (orderType == 1002) {
            arguments.putInt("billState", -1);
        } else {
            switch (arguments.getString("单据状态", "")) {
                case "草稿":
                    arguments.putInt("billState", 0);
                    break;
                case "已过账":
                    arguments.putInt("billState", 1);
                    break;
                default:
                    arguments.putInt("billState", 3);
                    break;
            }
        }
        // Loads the ordergoods permissions that decide showPrice.
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::onOrderPermissions);
        // Offline and online bills use different loader variants, chosen by the 2 or 3 passed to
        // the factory.
        if (arguments.getBoolean("offline", false)) {
            presenter = LoaderFactory.create(this, 2);
        } else {
            presenter = LoaderFactory.create(this, 3);
        }
        // The copy button is hidden for type 1002, overriding the true set earlier.
        actionButtonVisible = orderType != 1002;
        // Fills the cached permissions field asynchronously; later checks read it.
        ConfigLoader configLoader = new ConfigLoader(this, "order_type_conf");
        configLoader.withTypeId(orderType);
        configLoader.loadWithCallback(this::setPermissions);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static bundle so a stale bill is not left for the editor.
        StringUtils.pendingBundle = null;
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        if (!dataLoaded) {
            DialogUtils.showMessage(this, "请退出重进获取单据信息");
            return;
        }
        // Share is gated by the same print permission check as printing.
        checkPermissionThen(this::showShareDialog);
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        // After Bluetooth setup succeeds, printing restarts from arguments.
        if (resultCode == RESULT_OK && requestCode == REQUEST_BLUETOOTH) {
            printBill();
        } else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_BLUETOOTH) {
            DialogUtils.showMessageRes(this, R.string.bluetoothopenmsg);
        }
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        ConfigLoader configLoader = new ConfigLoader(this, "order_type_conf");
        configLoader.withTypeId(orderType);
        configLoader.loadWithCallback(this::onEditPermission);
    }

    @Override
    public void onButtonClick() {
        super.onButtonClick();
        // Print button: permission check, then fetchAccumulatedAmount, which prints when it is
        // done.
        checkPermissionThen(this::fetchAccumulatedAmount);
    }

    @Override
    public void onActionButtonClick() {
        super.onActionButtonClick();
        ConfigLoader configLoader = new ConfigLoader(this, "order_type_conf");
        configLoader.withTypeId(orderType);
        configLoader.loadWithCallback(this::onCopyPermission);
    }

    @Override
    public void onDeleteClick() {
        super.onDeleteClick();
        // Confirming leads to onDeleteConfirm, which applies the status and permission rules
        // before deleting.
        DialogUtils.showConfirmWithCancel(this, "是否删除单据?", this::onDeleteConfirm, null);
    }

    @Override
    public Fragment createFragment(int position) {
        // Positions 0 and 1 get copies of arguments. Any other position gets arguments itself,
        // after auditstat, orderTypeId and DraftID are added to the shared bundle.
        if (position == 0) {
            Bundle args = new Bundle(arguments);
            itemsFragment = BaseOrderListFragment.newInstance(args);
            return itemsFragment;
        } else if (position == 1) {
            Bundle bundle = new Bundle(arguments);
            return BillInfoFragment.newInstance(bundle);
        } else {
            arguments.putString("auditstat", arguments.getString("审核状态"));
            arguments.putInt("orderTypeId", orderType);
            arguments.putInt("DraftID", AppUtils.toInt(arguments.getString("单据ID")));
            return VendorDetailFragment.newInstance(arguments);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Reloads the list permissions only while the fragment is attached.
        if (position == 0 && itemsFragment != null && itemsFragment.isAdded() && !itemsFragment.isDetached()) {
            itemsFragment.loadPermissions();
        }
    }

    /**
     * ordertypename is copied from 单据类型 inside the incoming data before that data is merged.
     */
    public void loadOrderTypeInfo(Bundle data) {
        data.putString("ordertypename", data.getString("单据类型"));
        // The list row is merged into arguments, then the bill's own header (Call 57: warehouses,
        // settlement unit, balance …), then the accounts are queried; the BillOrder built there
        // receives them.
        arguments.putAll(data);
        // Offline bills skip the header query and go straight to the accounts.
        if (arguments.getBoolean("offline", false)) {
            loadAccounts();
            return;
        }
        presenter.queryOrderType(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 57,
                new FormRequestBody(orderType, 0, billId, BaseApplication.getUserID())).subscribe(getLifecycle(), response -> {
            // An empty result leaves arguments as merged. Otherwise each value of the first row is
            // stored as a string, replacing any existing key.
            if (!response.toMapList().isEmpty())
                for (Map.Entry<String, String> e : response.toMapList().get(0).entrySet()) arguments.putString(e.getKey(), e.getValue());
            loadAccounts();
        }, this::onAccountsError);
    }

    private void loadAccounts() {
        // The BillOrder is built from arguments before the query, and onAccountsLoaded attaches
        // the accounts to this object.
        BillOrder billOrder = BillOrder.fromBundle(arguments);
        presenter.queryOrderType(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 137,
                new FormRequestBody(billId, orderType)).subscribe(getLifecycle(), response -> onAccountsLoaded(billOrder, response), this::onAccountsError);
    }

    @Override
    public void onError(String message, Exception e) {
        super.onError(message, e);
        DialogUtils.showMessage(this, message);
    }
}
