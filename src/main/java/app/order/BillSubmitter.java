/*
 * Drives the submission of a bill. The user first picks a submit mode from a menu, and submitBill
 * then runs one chain: it loads permissions, validates the bill, fetches a bill number, runs the
 * server checks and the serial-number duplicate checks, posts the final bundle and uploads four
 * photo slots. A rejection from the server comes back as a failure response, and the code of its
 * first alert picks a dialog. Many of those dialogs write a confirmation key into the bill's
 * bundle and call submitBill again, so every retry reruns the whole chain. The selected option
 * decides which DataLoader refreshClient builds and whether the bill is a local draft, so it must
 * be set, through the menu or setSelectedOption, before submitBill. The ready flag stays false
 * while a submission is in flight, and subclasses supply removeItem and finishWithMessage.
 */
package app.order;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.adapter.GoodsTableAdapter;

import loader.DataLoader;


import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kotlin.Pair;
import kotlin.Unit;

import datas.GoodsIllegalStatusException;

import entry.AlertData;
import entry.BaseResponse;
import entry.BillImage;
import entry.BillResponse;
import entry.FailedBillResponse;
import entry.IllegalGoodsResponse;
import entry.NormalBillResp;
import entry.Result;
import entry.SqlDataResponse;
import entry.Token;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.StringUtils;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bill.Bill;
import app.bill.BillItem;

import app.api.BundleRequestBody;
import app.api.FileRequestBody;
import app.api.FormRequestBody;
import app.api.LoaderFactory;

import flow.FlowWarp;
import flow.SchedulerType;
import flow.SingleEmitter;


import static kotlin.collections.MapsKt.mapOf;
import static app.order.FieldType.CostMoney;
import static app.order.FieldType.CostPrice;
import static app.order.FieldType.Money;
import static app.order.FieldType.Number;
import static app.order.FieldType.Price;
import static app.order.FieldType.Text;
import static app.util.AppUtils.checkDefaultNumberRange;
import static app.util.AppUtils.toBoolean;
import static app.util.AppUtils.toInt;
import static app.util.AppUtils.toScaledBigDecimal;
import static app.util.StringUtils.DECIMAL_SCALE;
import static app.util.StringUtils.isEmpty;
import static app.util.StringUtils.isSubmitBillType;
import static app.util.StringUtils.safeString;
import static java.util.Arrays.asList;

/**
 * 单据提交处理工具，负责唯一编号获取、库存校验、授权跟进等。
 */
public abstract class BillSubmitter {
    /**
     * Submit modes offered by showSubmitMenu. Their declaration order matters, because
     * showSubmitOptions maps a saved "defaultSubmit" value n to values()[n-1].
     */
    public enum SubmitType {
        DRAFT,
        BILL_SUBMIT,
        DRAFT_PRINT,
        SUBMIT_PRINT,
        LOCAL_DRAFT
    }

    private final BaseActivity activity;
    /**
     * Assigned only by refreshClient, so it stays null until an option has been chosen or set.
     */
    private DataLoader api;
    /**
     * Set to false at the start of submitBill. It goes back to true when a result message is
     * shown, when the choice dialog is cancelled or dismissed, or when a cost-price prompt is
     * handled. It is volatile because request callbacks and dialog handlers write it, and isReady
     * reads it.
     */
    private volatile boolean ready = true;
    /**
     * The bill prefix captured at the start of submitBill. It is used only to label the cost-price
     * prompt.
     */
    private String billNo = "";
    /**
     * The menu entry chosen last. Every resubmission from a dialog reuses its node, and
     * getSelectedType and isLocalDraft dereference it with no null check.
     */
    private LabeledNode selectedOption;
    /**
     * Recreated on every submitBill for the bill's order type. Its permissions and result listener
     * therefore belong to the latest attempt.
     */
    private PriceGuard promptHelper;

    public BillSubmitter(BaseActivity ctx) {
        activity = ctx;
    }

    /** getSelectedType under the name some callers use. */
    public SubmitType getSubmitType() {
        return getSelectedType();
    }

    /**
     * Applies only to a visible bill with a non-empty category. It posts request 305 with the
     * category, the sort order and the user id, and checkResultCode fails the chain when the
     * result code is false. Any other bill passes straight through.
     */
    private FlowWarp<Bill> verifySerialNumbers(Bill bill) {
        if (bill.isVisible() && !bill.getCategory().isEmpty()) {
            return api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 305, new FormRequestBody(bill.getCategory(), bill.getSortOrder(), BaseApplication.getUserID()))
                    .map((s) -> checkResultCode(bill, s));
        }
        return FlowWarp.just(bill);
    }

    /**
     * Removes every row whose ListID is negative from both item lists and drops the ListID key
     * from each row it keeps. For example, ListIDs [-1, 0, 3] leave two rows, neither with a
     * ListID. It then clears "s_checkEdit" and resets the order id to 0.
     */
    private void removeUnlistedItems(Bill bill) {
        for (Iterator<BillItem> it = bill.getDetails().listIterator(); it.hasNext(); ) {
            BillItem i = it.next();
            if (toInt(i.getItem("ListID")) < 0) {
                it.remove();
            } else if (toInt(i.getItem("ListID")) >= 0) {
                i.remove("ListID");
            }
        }
        if (!bill.getList2().isEmpty())
            for (Iterator<BillItem> it = bill.getList2().listIterator(); it.hasNext(); ) {
                BillItem i = it.next();
                if (toInt(i.getItem("ListID")) < 0) {
                    it.remove();
                } else if (toInt(i.getItem("ListID")) >= 0) {
                    i.remove("ListID");
                }
            }
        bill.getBundle().remove("s_checkEdit");
        bill.setOrderid(0);
    }

    /**
     * The serial check runs only for a visible bill that needs a price check and whose order type
     * is not 1002. Every other bill is emitted unchanged.
     */
    private FlowWarp<Bill> checkRemoteStock(Bill baseBillData) {
        if (!baseBillData.isVisible() || !baseBillData.needsPriceCheck() || baseBillData.getOrderTypeId() == 1002)
            return FlowWarp.just(baseBillData);
        return FlowWarp.just(baseBillData).concatMap(b -> buildSerialRequests(baseBillData, b));
    }

    private void showSerialError(Bill b) {
        showResultMessage(false, "序列号错误，请修改后重试", false, null);
    }

    private void onSerialCheckError(Throwable throwable) {
        showResultMessage(false, "序列号错误，请修改后重试", false, null);
    }

    /**
     * Result callback for PriceGuard's price check. Type 1 sets the matching override key to 1 and
     * resubmits: "TeamNo" when isWarning is true, "DZSign" otherwise. Type 0 reports a cancel. Any
     * other value ends with a refusal message chosen by isWarning and the bill's visibility.
     */
    private Unit handleConfirmResult(
            Bill bill,
            Integer type,
            Boolean isWarning
    ) {
        switch (type) {
            case 1:
                bill.getBundle().putInt(isWarning ? "TeamNo" : "DZSign", 1);
                submitBill(bill, selectedOption.node);
                break;
            case 0:
                showResultMessage(false, "提交流程已被取消！", false, null);
                break;
            default:
                if (isWarning) {
                    showResultMessage(false, bill.isVisible() ? "你没有低于最低售价过账权限" : "销售单保存业务草稿时低于最低售价不允许保存", false, null);
                } else {
                    showResultMessage(false, "提交未成功！", false, null);
                }
        }
        return null;
    }

    /**
     * These three handlers each mark one server warning as acknowledged in the bundle
     * ("duplicate", "stockNumConf", "stockIllegal"). Each then restarts the whole submission with
     * the current option.
     */
    private void confirmDuplicateSubmit(Bill bill, DialogInterface dialog, int which) {
        bill.getBundle().putInt("duplicate", 1);
        submitBill(bill, selectedOption.node);
    }

    private void confirmStockNum(Bill bill, DialogInterface dialog, int which) {
        bill.getBundle().putInt("stockNumConf", 1);
        submitBill(bill, selectedOption.node);
    }

    private void confirmIllegalStock(Bill bill, DialogInterface dialog, int which) {
        bill.getBundle().putInt("stockIllegal", 1);
        submitBill(bill, selectedOption.node);
    }

    /**
     * Negative button of the list dialogs. It ends the attempt, and showResultMessage sets ready
     * back to true.
     */
    private void showSubmitFailure(String message, DialogInterface dialog, int which) {
        showResultMessage(false, "提交失败:" + message, false, null);
    }

    /**
     * Skipped for bills that don't need an audit and for local drafts. A saved backup account
     * matches a current row when the account id, the PayType and a row ListID of 0 or more all
     * agree; that row gets ListID "1". An unmatched account is appended to getRows() with ListID
     * "-1". For example, backups [A/1, B/2] against rows [A/1] give [A(1), B(-1)].
     */
    private FlowWarp<Bill> mergeBackUpAccounts(Bill bill, Bill data) {
        if (!bill.needsAudit() || isLocalDraft())
            return FlowWarp.just(bill);
        List<Map<String, String>> bu = bill.readValue(List.class, bill.getBundle(), "backUpAccount");
        List<Map<String, String>> rows = bill.getRows();
        if (bu != null) {
            for (Map<String, String> bm : bu) {
                boolean isExist = false;
                for (Map<String, String> m : rows) {
                    if (safeString(bm.get("Act_ID")).equals(m.get("账户ID"))
                            && toInt(m.get("ListID")) >= 0
                            && toInt(bm.get("PayType")) == toInt(m.get("PayType"))) {
                        isExist = true;
                        m.put("ListID", "1");
                        break;
                    }
                }
                if (!isExist) {
                    bm.put("ListID", "-1");
                    rows.add(bm);
                }
            }
        }
        return FlowWarp.just(bill);
    }

    /**
     * Reads only the first row, so the response must hold at least one row. A false 结果编码 aborts
     * the chain, using 结果信息 as the error message.
     */
    private static Bill checkResultCode(Bill bill, SqlDataResponse resp) {
        if (!toBoolean(resp.toMapList().get(0).get("结果编码")))
            throw new IllegalArgumentException(resp.toMapList().get(0).get("结果信息"));
        return bill;
    }

    /**
     * Any returned row means the server found duplicated serial numbers. The chain then fails, and
     * the dialog lists them.
     */
    private Bill failIfSerialDuplicate(Bill bill, SqlDataResponse resp) {
        if (!resp.isEmpty()) {
            // this check runs on the request's worker thread: the dialog is built on the main thread
            activity.runOnUiThread(() -> showDuplicateSerialDialog(resp.toMapList(), resp.getKeywords()));
            throw new IllegalStateException("请修改序列号后重试");
        }
        return bill;
    }

    /**
     * Encodes each eligible item as "goodsId,serial" and joins the items with ';'. An item is
     * eligible when it matches the order type and its ListID is 0 or more. Commas inside a serial
     * become ':' so they can't split the pair. For example, items (12, "A,B") and (7, "C") give
     * "12,A:B;7,C".
     */
    private FlowWarp buildSerialRequests(Bill baseBillData, Bill b) {
        StringBuilder builder = new StringBuilder();
        for (BillItem item : b.getDetails()) {
            if (item.matchesOrderType(b.getOrderTypeId()) && toInt(item.getItem("ListID")) >= 0) {
                builder.append(toInt(item.getItem("商品ID")) + ",").append(safeString(item.getItem("序列号")).replace(',', ':')).append(';');
            }
        }
        // Drops the trailing ';'.
        if (builder.length() > 0)
            builder.deleteCharAt(builder.length() - 1);
        // An empty, successful response. It is emitted without a request when a list has no
        // eligible items, and failIfSerialDuplicate passes it through.
        SqlDataResponse response = new SqlDataResponse(Collections.emptyList(), Collections.emptyList());
        response.isSuccess = 1;
        response.success = 1;
        response.Result = "";
        // For the main list, the second form field is 1 when the bill has flag 0 and 2 otherwise.
        // The second list below always sends 2.
        FlowWarp<SqlDataResponse> detailsCheck = builder.length() > 0 ?
                api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        114,
                        new FormRequestBody(builder.toString(), baseBillData.hasFlag(0) ? 1 : 2, 20, 0, BaseApplication.getUserID())
                ) : FlowWarp.just(response);

        // The builder is reused for the second list, so it must be emptied first.
        builder.delete(0, builder.length());
        for (BillItem item : b.getList2()) {
            if (item.matchesOrderType(b.getOrderTypeId()) && toInt(item.getItem("ListID")) >= 0) {
                builder.append(toInt(item.getItem("商品ID")) + ",").append(safeString(item.getItem("序列号")).replace(',', ':')).append(';');
            }
        }
        if (builder.length() > 0)
            builder.deleteCharAt(builder.length() - 1);
        FlowWarp<SqlDataResponse> itemsCheck = builder.length() > 0 ?
                api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        114,
                        new FormRequestBody(builder.toString(), 2, 20, 0, BaseApplication.getUserID())
                ) : FlowWarp.just(response);
        // Runs the two checks one after the other and maps each response. When both pass, the bill
        // is therefore emitted twice, and submitBill's reduce collapses that to one.
        return FlowWarp.concat(Arrays.asList(detailsCheck, itemsCheck)).map((resp) -> failIfSerialDuplicate(baseBillData, resp));
    }

    /**
     * Turns the submit reply into a pair of success flag and body. A BillID of 0 or less, with
     * Result not true, is a failure. With D1_Data present the body becomes a FailedBillResponse
     * for the alert dialogs. Otherwise the code throws the Result's JSON text, the 错误 string or
     * the whole object, in that order of preference. On success, a Result that is true or a JSON
     * object parses as BillResponse, and anything else parses as NormalBillResp. For example,
     * {"BillID":"57","Result":"ok"} gives (TRUE, NormalBillResp).
     */
    private static Pair parseBillResponse(JsonObject obj) {
        if (toInt(obj.has("BillID") && obj.get("BillID").isJsonPrimitive() ? obj.get("BillID").getAsString() : null) <= 0 && !isTrue(obj.get("Result"))) {
            if (obj.has("D1_Data")) {
                return new Pair<>(Boolean.FALSE, new Gson().fromJson(obj, FailedBillResponse.class));
            } else if (obj.has("Result")) {
                throw new IllegalStateException(obj.get("Result").toString());
            } else if (obj.has("错误")) {
                throw new IllegalStateException(obj.get("错误").getAsString());
            } else {
                throw new IllegalStateException("未知错误" + obj);
            }
        } else if (isTrue(obj.get("Result")) || (obj.has("Result") && obj.get("Result").isJsonObject())) // the detailed answer (the offline save gives it)
            return new Pair<>(Boolean.TRUE, new Gson().fromJson(obj, BillResponse.class));
        else
            return new Pair<>(Boolean.TRUE, new Gson().fromJson(obj, NormalBillResp.class));
    }

    /** A JSON true or "true"; an absent value is not. */
    private static boolean isTrue(JsonElement e) {
        return e != null && e.isJsonPrimitive() && "true".equalsIgnoreCase(e.getAsString());
    }

    /**
     * Permissions must be loaded here, before any later step reads them through getPermissions().
     * The bill itself passes through unchanged.
     */
    private FlowWarp<Bill> fetchPriceRules(Bill bill) {
        return promptHelper.loadPermissions().map((b) -> returnFirstJob(bill, b));
    }

    /**
     * Validation aborts the chain by throwing. A flagged bill that is not a local draft then loses
     * its unlisted rows.
     */
    private Bill runPreSubmitChecks(Bill baseBillData) {
        validateBeforeSubmit(baseBillData);
        if (baseBillData.isFlagged() && !isLocalDraft())
            removeUnlistedItems(baseBillData);

        return baseBillData;
    }

    private FlowWarp<Bill> fetchOrderBillNo(SubmitType type, Bill baseBillData) {
        activity.setLoading(false);
        // A new number is requested for any non-local submit when the bill is editable or has no
        // prefix yet.
        if (type != SubmitType.LOCAL_DRAFT && (baseBillData.isEditable() || baseBillData.getPrefix().isEmpty())) {
            return fetchNewBillNo(baseBillData);
        } else {
            return FlowWarp.just(baseBillData);
        }
    }

    /**
     * A bill with a category but an empty order-type map goes through requestBillNo, which sends
     * request 305 and then request 300. Any other bill is emitted unchanged.
     */
    private FlowWarp<Bill> checkRemoteStockOrBill(Bill bill) {
        if (!bill.getCategory().isEmpty() && bill.getOrderTypeMap().isEmpty())
            return requestBillNo(bill);

        return FlowWarp.just(bill);
    }

    /**
     * Once all uploads have finished, re-emits the original submit result and discards the upload
     * flag.
     */
    private static FlowWarp<Pair> completeWithResult(Pair res, Boolean ign) {
        return FlowWarp.just(res);
    }

    /**
     * Failure results pass through untouched. The order id saved on the bill is O_BillID when it
     * is positive, otherwise BillID.
     */
    private FlowWarp<Pair> uploadAttachments(Bill baseBillData, Pair data) {
        if (!(Boolean) data.getFirst()) return FlowWarp.just(data);
        int orderid;
        if (data.getSecond() instanceof BillResponse) {
            BillResponse resp = (BillResponse) data.getSecond();
            Result result = resp.getResult();
            orderid = result.getO_BillID() <= 0 ?
                    resp.getBillID() : result.getO_BillID();
        } else orderid = ((NormalBillResp) data.getSecond()).getBillID();
        baseBillData.setOrderid(orderid);
        if (orderid > 0 &&
                !baseBillData.getBillPhotos2().isEmpty()) {
            List<FlowWarp<Boolean>> subs = new ArrayList<>();
            List<String> photoPaths;
            photoPaths = baseBillData.getBillPhotos2();
            // Always uploads exactly four slots in order. Slots past the end of the photo list use
            // an empty path, so with two photos, slots 3 and 4 send a missing file whose count is
            // negated in uploadImage.
            for (int i = 0; i < 4; ++i) {
                String path = i < photoPaths.size() ? photoPaths.get(i) : "";
                File photo = new File(path);
                subs.add(uploadImage(photo, baseBillData, i + 1));
            }
            // reduce keeps the first slot's flag, and the original submit result is then emitted
            // once.
            return FlowWarp.concat(subs).reduce((first, second) -> returnFirstFlag(first, second)).concatMap((ignored) -> completeWithResult(data, ignored))
                    .flowOn(SchedulerType.IO);
        } else return FlowWarp.just(data);
    }

    /**
     * For a success pair, billId > 0 decides whether the message reports success. "completed"
     * comes from 审核完成 == 1 in the detailed response and is always true for the plain one. A
     * failure with no alert rows shows the server message; otherwise the alert dialogs take over.
     */
    private void showSubmitResult(Bill bill, Pair submitResult) {
        if ((Boolean) submitResult.getFirst()) {
            String mess;
            int billId;
            boolean completed = false;
            if (submitResult.getSecond() instanceof BillResponse) {
                BillResponse resp = (BillResponse) submitResult.getSecond();
                Result result = resp.getResult();
                billId = result.getO_BillID() <= 0 ?
                        resp.getBillID() : result.getO_BillID();
                bill.setOrderno(result.getO_BillSN());
                mess = result.getMess();
                completed = result.get审核完成() == 1;
            } else {
                NormalBillResp resp = (NormalBillResp) submitResult.getSecond();
                billId = resp.getBillID();
                mess = resp.getResult();
                completed = true;
            }
            bill.setOrderid(billId);
            showResultMessage(billId > 0, mess, completed, bill);
        } else {
            boolean isSuccess = false;
            FailedBillResponse failedResponse = (FailedBillResponse) submitResult.getSecond();
            if (failedResponse.getD1_Data().isEmpty() && failedResponse.getD2_Data().isEmpty())
                showResultMessage(isSuccess, failedResponse.getResult(), false, bill);
            else showFailedBillDialogs(failedResponse, bill);
        }
    }

    private void handleToken(Bill baseBillData, SubmitType type, Token token) {
        // A non-empty key is saved as "sessionKey" and set as the application UID before the bill
        // is resubmitted. An empty key only shows a toast.
        if (!StringUtils.isEmpty(token.getKey())) {
            PrefsHelper.putDefaultValue(activity, "sessionKey", token.getKey());
            BaseApplication.setUID(token.getKey());
            submitBill(baseBillData, type);
        } else DialogUtils.showToast(activity,
                "获取授权失败，请联系管理员检查授权信息或服务器设置");
    }

    private void onTokenError(Throwable e) {
        DialogUtils.showToast(activity,
                "获取授权失败，请联系管理员检查授权信息或服务器设置");
    }

    private void retryAuthorize(Bill baseBillData, SubmitType type, DialogInterface dialog, int which) {
        // Asks for a new key using the saved phone number and the current session key ("a" when
        // none is saved), then passes the token to handleToken.
        api.getKeyByTel(PrefsHelper.getDefaultValue(activity, "telnumber", ""), PrefsHelper.getDefaultValue(activity, "sessionKey", "a"))
                .subscribe(activity.getLifecycle(), (token) -> handleToken(baseBillData, type, token), (e) -> onTokenError(e));
    }

    private void cancelAuthorize(Throwable e, DialogInterface dialog, int which) {
        showResultMessage(false, e.getMessage(), false, null);
    }

    private void onSubmitError(Bill bill, SubmitType type, Throwable e) {
        e.printStackTrace();
        // A message containing 授权 offers to re-authorize and resubmit. Any other error ends the
        // attempt, and a GoodsIllegalStatusException also removes the offending row through
        // removeItem, using the exception's type and index.
        if (safeString(e.getMessage()).contains("授权")) {
            DialogUtils.showConfirmDialog(activity, StringUtils.join(e.getMessage(), ",是否重新获取授权后提交"), (dialog, which) -> retryAuthorize(bill, type, dialog, which), (dialog, which) -> cancelAuthorize(e, dialog, which), false);
        } else {
            showResultMessage(false, e.getMessage(), false, null);
            if (e instanceof GoodsIllegalStatusException) {
                GoodsIllegalStatusException oe = (GoodsIllegalStatusException) e;
                removeItem(oe.getType(), oe.getIndex());
            }
        }
    }

    /**
     * Deletes the local photo once its upload has succeeded. The result of the delete becomes that
     * slot's flag.
     */
    private static Boolean deleteFile(File f, Boolean ign) {
        return f.delete();
    }

    /**
     * Completes the pending upload emitter with the result of the retried upload.
     */
    private static void finishUpload(SingleEmitter em, Boolean res) {
        em.onSuccess(res);
        em.finish();
    }

    private void retryUpload(File f, Bill bi, int index, SingleEmitter em, DialogInterface dialog, int which) {
        uploadImage(f, bi, index)
                .subscribe(activity.getLifecycle(), (b) -> finishUpload(em, b), em::onError);
    }

    /**
     * Skipping a failed image completes with TRUE, so the submission still finishes instead of
     * failing.
     */
    private static void cancelUpload(SingleEmitter em, DialogInterface dialog, int which) {
        em.onSuccess(Boolean.TRUE);
        em.finish();
    }

    private Unit askRetryUpload(int index, Throwable error, File f, Bill bi, SingleEmitter em) {
        // The dialog keeps the emitter open until the user retries or skips. A retry starts a
        // fresh uploadImage chain, which can prompt again.
        DialogUtils.showConfirmDialog(activity, StringUtils.join("图片", index, error.getMessage(), "上传失败,是否重试?"), (dialog, which) -> retryUpload(f, bi, index, em, dialog, which), (dialog, which) -> cancelUpload(em, dialog, which), false);
        return Unit.INSTANCE;
    }

    private FlowWarp onUploadError(int index, File f, Bill bi, Throwable error) {
        // Wrapping the prompt in a new flow lets onErrorResumeNext replace the upload failure with
        // the user's choice.
        return FlowWarp.create(em -> askRetryUpload(index, error, f, bi, em));
    }

    private static Bill checkBillQueryResult(Bill bill, SqlDataResponse response) {
        // Same first-row 结果编码 check as checkResultCode, but it throws IllegalStateException.
        Map<String, String> result = response.toMapList().get(0);
        if (!toBoolean(result.get("结果编码")))
            throw new IllegalStateException(result.get("结果信息"));
        return bill;
    }

    private FlowWarp<SqlDataResponse> fetchBillList(Bill baseBillData, Bill bill) {
        // Request 300 sends the category, two empty fields, the server date, the user id and the
        // order type.
        return api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                300,
                new FormRequestBody(
                        baseBillData.getCategory(),
                        "",
                        "",
                        BaseApplication.getServerDate(),
                        BaseApplication.getUserID(),
                        baseBillData.getOrderTypeId()
                )
        );
    }

    private static Bill applySybSetting(Bill baseBillData, SqlDataResponse response) {
        List<Map<String, String>> items = response.toMapList();
        // When the first row's s_Syb is 1, that whole row is stored through setVipCard. Otherwise
        // the bill is unchanged.
        if (toInt(items.get(0).get("s_Syb")) == 1)
            baseBillData.setVipCard(items.get(0));

        return baseBillData;
    }

    private void applyUnitCost(BillItem item, Bill baseBillData, String value, boolean cancel) {
        // Cancel aborts the attempt. A value that checkDefaultNumberRange flags reopens the
        // prompt. Otherwise the cost price is stored scaled to DECIMAL_SCALE, the row is marked
        // "iscost" = "1", and the bill is resubmitted.
        if (cancel) {
            showResultMessage(false, "单据需要录入成本价，提交失败", false, null);
        } else {
            if (checkDefaultNumberRange(value, activity, true))
                askCostPrice(item, baseBillData);
            else {
                item.setCostPrice(toScaledBigDecimal(value, DECIMAL_SCALE).doubleValue());
                item.put("iscost", "1");
                submitBill(baseBillData, selectedOption.node);
            }
        }
    }

    private void onOptionSelected(
            ArrayAdapter<LabeledNode> options,
            DialogInterface dialog,
            int which
    ) {
        // Picking a row only records the choice and rebuilds the loader. The submission waits for
        // the positive button.
        selectedOption = options.getItem(which);
        refreshClient();
    }

    private void onCancelSelection(DialogInterface dialog, int which) {
        // Cancelling or dismissing the choice dialog sets ready back to true, so the user can
        // submit again.
        ready = true;
    }

    private void onDismissSelection(DialogInterface dialog) {
        ready = true;
    }

    private void onSubmitOptionClicked(Bill bill, DialogInterface dialog, int which) {
        // With nothing picked, the click does nothing.
        if (selectedOption == null) return;
        // Clearing the dismiss listener stops the dialog's closing from setting ready back to true
        // while this submission runs. The auto-confirm paths pass a null dialog and skip this
        // step.
        if (dialog instanceof android.app.Dialog) ((android.app.Dialog) dialog).setOnDismissListener(null);
        submitBill(bill, selectedOption.node);
    }

    private static Bill applyBillNo(Bill bill, SqlDataResponse response) {
        // Takes the number from the first row's 单据编号. An empty reply is accepted only when the
        // bill already has a prefix.
        if (!response.isEmpty())
            bill.setOrderno(safeString(response.toMapList().get(0).get("单据编号")));
        else if (bill.getPrefix().isEmpty())
            throw new IllegalStateException("提取编号未能成功");

        return bill;
    }

    private FlowWarp<Pair<Boolean, Object>> buildSubmitParams(Bill baseBillData) {
        // ordersource is 2 for flagged bills and 1 otherwise.
        baseBillData.getBundle().putInt("ordersource", baseBillData.isFlagged() ? 2 : 1);
        baseBillData.getBundle().putBoolean("saveLocal", isLocalDraft());
        // Order types 0 and 1 each copy one mandatory-order permission, under its own key.
        if (baseBillData.getOrderTypeId() == 0 || baseBillData.getOrderTypeId() == 1) {
            String key = baseBillData.getOrderTypeId() == 0 ? "必须使用订单进货" : "必须使用订单销售";
            baseBillData.getBundle().putBoolean(key, toBoolean(promptHelper.getPermissions().get(key)));
        }
        if (baseBillData.isOrderBill()) {
            baseBillData.getBundle().putBoolean("strictly", PrefsHelper.getBookValue(activity, baseBillData.getOrderTypeId(), "strictly", false));
            baseBillData.getBundle().putBoolean("订单允许单价金额为零", promptHelper.getPermissions().get("订单允许单价金额为零"));
        }
        baseBillData.getBundle().putBoolean("minDiscount", promptHelper.getPermissions().get("允许最低折扣"));
        baseBillData.getBundle().putBoolean("允许整单优惠限额", promptHelper.getPermissions().get("允许整单优惠限额"));
        baseBillData.getBundle().putBoolean("mergeGoods", PrefsHelper.getBookValue(activity, baseBillData.getOrderTypeId(), "mergeGoods", false));
        // The whole bundle, now holding the permission and per-book preference switches, is posted
        // and decoded by parseBillResponse.
        return api
                .submitBundle(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        new BundleRequestBody(baseBillData.getBundle())).map(BillSubmitter::parseBillResponse);
    }

    private FlowWarp<Boolean> uploadImage(File f, Bill bill, int i) {
        // The count field is getPayCount() when the file exists and is not a directory, and its
        // negation otherwise. The slot number is 1-based. A successful upload deletes the file,
        // and any failure opens a retry prompt.
        return api.addBillImage(
                BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                new BillImage(
                        String.valueOf(BaseApplication.getUserID()),
                        safeString(bill.getPayCount() * (f.exists() && !f.isDirectory() ? 1 : -1)),
                        safeString(bill.getOrderTypeId()),
                        String.valueOf(i),
                        String.valueOf(f.length()),
                        "",
                        "Android"
                ),
                new FileRequestBody(f)
        ).map(BaseResponse::requireSuccess).map(a -> deleteFile(f, a)).onErrorResumeNext((ex) -> onUploadError(i, f, bill, ex));
    }

    private FlowWarp<Bill> requestBillNo(Bill bill) {
        // Request 305 must return a true result code. Then the first row of request 300 may supply
        // the data for setVipCard.
        return api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        305,
                        new FormRequestBody(bill.getCategory(), bill.getSortOrder(), BaseApplication.getUserID())
                )
                .map(resp -> checkBillQueryResult(bill, resp))
                .concatMap(b -> fetchBillList(bill, b))
                .map(resp -> applySybSetting(bill, resp));
    }

    /**
     * Maps a 1-based server position onto the main items first and then onto the second list. With
     * 3 main items, position 5 becomes index 4, then j = 1, which picks getList2().get(1). It
     * returns true when no item sits at that position, so the caller reports a locate error.
     */
    private boolean assignCostPrice(int i, Bill bill) {
        boolean hasCost = false;
        i = i - 1;
        if (bill.getDetails().size() > i) {
            DialogUtils.showToast(activity, "请输入成本价");
            askCostPrice(bill.getDetails().get(i), bill);
            hasCost = true;
        } else if (!bill.getList2().isEmpty()) {
            // 序号在明细之后时，定位到第二组商品
            int j = i - bill.getDetails().size();
            if (j < bill.getList2().size()) {
                DialogUtils.showToast(activity, "请输入成本价");
                askCostPrice(bill.getList2().get(j), bill);
                hasCost = true;
            }
        }
        ready = true;
        return !hasCost;
    }

    private void showResultMessage(boolean b, String mess, boolean completed, Bill bill) {
        // Every path that ends an attempt comes here. It sets ready back to true before the
        // subclass handles the message, then schedules the loading indicator to hide.
        ready = true;
        finishWithMessage(b, mess, completed, bill);
        activity.scheduleHideLoading();
    }

    private void askCostPrice(BillItem item, Bill baseBillData) {
        String h = StringUtils.join("请输入单据", billNo, "商品:", item.getName(), "的成本价(基本单位)");
        // The item is recalculated before the prompt opens. The answer, or the cancel, goes to
        // applyUnitCost.
        item.recalculate(activity, 10000.0, baseBillData, promptHelper.getPermissions());
        DialogUtils.showInputDialog(activity, h, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false, (s, a) -> applyUnitCost(item, baseBillData, s, a));
    }

    private void showSubmitOptions(
            ArrayAdapter<LabeledNode> options,
            int initial,
            DialogInterface.OnClickListener confirmHandler,
            Bill bill
    ) {
        // A saved "defaultSubmit" value n > 0 picks SubmitType.values()[n-1]; for example, 2 gives
        // BILL_SUBMIT.
        int i = PrefsHelper.getBookPreferences(activity, bill.getOrderTypeId()).getInt("defaultSubmit", 0);
        int sel = options.getPosition(new LabeledNode(SubmitType.values()[Math.max(i - 1, 0)], ""));
        // When the saved type is in the list, it is selected and confirmed at once with a null
        // dialog. Otherwise the single-choice dialog opens, and an initial value of -1 leaves
        // nothing checked.
        if (i > 0 && sel >= 0) {
            selectedOption = options.getItem(sel);
            refreshClient();
            confirmHandler.onClick(null, sel);
        } else
            new AlertDialog.Builder(activity)
                    .setSingleChoiceItems(options, initial, (dialog, which) -> onOptionSelected(options, dialog, which))
                    .setPositiveButton("确定", confirmHandler)
                    .setNegativeButton("取消", (dialog, which) -> onCancelSelection(dialog, which))
                    .setOnDismissListener((dialog) -> onDismissSelection(dialog)).show();
    }

    private void showSubmitMenu(Bill bill) { //显示提交按钮
        // An already posted bill (单据状态 contains 已过账) gets no draft options.
        boolean hasPaid = bill.getBundle().getString("单据状态", "").contains("已过账");
        ArrayAdapter<LabeledNode> options = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, android.R.id.text1);
        DialogInterface.OnClickListener confirmHandler = (dialog, which) -> onSubmitOptionClicked(bill, dialog, which);
        // Non-order bills other than type 1002 use the posting labels, order bills use the order
        // labels, and the rest get plain submit labels. In every branch the local-save option
        // appears only when bill.isFlagged().
        if (!bill.isOrderBill() && bill.getOrderTypeId() != 1002) {
            if (!hasPaid) {
                options.add(new LabeledNode(SubmitType.DRAFT, "保存草稿"));
                options.add(new LabeledNode(SubmitType.DRAFT_PRINT, "保存草稿并打印"));
            }
            options.add(new LabeledNode(SubmitType.BILL_SUBMIT, "过账"));
            options.add(new LabeledNode(SubmitType.SUBMIT_PRINT, "过账打印"));
            if ((BaseApplication.isOffMode() || bill.isFlagged()) & bill.isFlagged())
                options.add(new LabeledNode(SubmitType.LOCAL_DRAFT, "保存本地"));
        } else if (bill.isOrderBill()) {
            if (!hasPaid) {
                options.add(new LabeledNode(SubmitType.DRAFT, "保存草稿"));
                options.add(new LabeledNode(SubmitType.DRAFT_PRINT, "保存草稿并打印"));
            }
            options.add(new LabeledNode(SubmitType.BILL_SUBMIT, "保存订单"));
            options.add(new LabeledNode(SubmitType.SUBMIT_PRINT, "保存订单并打印"));
            if ((BaseApplication.isOffMode() || bill.isFlagged()) & bill.isFlagged())
                options.add(new LabeledNode(SubmitType.LOCAL_DRAFT, "保存本地"));
        } else {
            options.add(new LabeledNode(SubmitType.BILL_SUBMIT, "提交"));
            options.add(new LabeledNode(SubmitType.SUBMIT_PRINT, "提交并打印"));
            if ((BaseApplication.isOffMode() || bill.isFlagged()) & bill.isFlagged())
                options.add(new LabeledNode(SubmitType.LOCAL_DRAFT, "保存本地"));
        }
        // With a single option the menu is skipped and that option is submitted at once.
        if (options.getCount() == 1) {
            selectedOption = options.getItem(0);
            refreshClient();
            confirmHandler.onClick(null, 0);
        } else
            showSubmitOptions(options, options.getPosition(selectedOption), confirmHandler, bill);
    }

    private void showDuplicateSerialDialog(final List<Map<String, String>> items, String[] keywords) {
        // Shows the server's duplicates in a 4-column table with the first column hidden. Both the
        // header and each row show keyword columns 1, 0 and 2, in that order.
        GoodsTableAdapter adapter = new GoodsTableAdapter(activity) {

            @Override
            public void setHeaderTitles(String[] headerTitles) {
                super.setHeaderTitles(headerTitles);
                headerCells[1].setText(headerTitles[1]);
                headerCells[2].setText(headerTitles[0]);
                headerCells[3].setText(headerTitles[2]);
                headerCells[0].setVisibility(View.GONE);
            }

            @Override
            public void bindRow(RowHolder rowHolder, int position) {
                Map<String, String> m = getItem(position);
                if (m == null) return;
                rowHolder.accountNo.setText(m.get(titles[1]));
                rowHolder.comp.setText(m.get(titles[0]));
                rowHolder.textView1.setText(m.get(titles[2]));
                rowHolder.textView2.setVisibility(View.GONE);
                rowHolder.textview.setVisibility(View.GONE);
                rowHolder.accountName.setVisibility(View.GONE);
                rowHolder.textView4.setVisibility(View.GONE);
                rowHolder.todaySales.setVisibility(View.GONE);
                rowHolder.priceRate.setVisibility(View.GONE);
            }
        };
        View linearLayout = LayoutInflater.from(activity)
                .inflate(R.layout.bluetoothlist, null);
        linearLayout.setPadding(0, 0, 0, 0);
        final ListView listView = linearLayout
                .findViewById(R.id.listView);
        adapter.setColumnCount(4);
        adapter.bindListView(listView, false);
        listView.setAdapter(adapter);
        adapter.addAll(items);
        adapter.setHeaderTitles(keywords);
        TextView textView = linearLayout.findViewById(R.id.textView);
        textView.setTextColor(Color.WHITE);
        textView.setText("产品序列号重复");
        // The dialog can't be cancelled and only closes through its confirm button, which has no
        // handler.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(linearLayout)
                .setPositiveButton(activity.getString(R.string.confirm), null).show();
    }

    private void refreshClient() {
        // The LOCAL_DRAFT option builds the loader with mode 2, and every other option with mode
        // 3. This runs every time selectedOption changes.
        api = LoaderFactory.create(activity, SubmitType.LOCAL_DRAFT == selectedOption.node ? 2 : 3);
    }

    private FlowWarp<Bill> fetchNewBillNo(Bill bill) {
        // Request 96 sends the order type, the creator and the user id, and applyBillNo stores the
        // answer.
        List<Object> dt = new ArrayList<>();
        dt.add(bill.getOrderTypeId());
        dt.add(bill.getCreator());
        dt.add(BaseApplication.getUserID());
        return api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                96,
                new FormRequestBody(dt)
        ).map(resp -> applyBillNo(bill, resp));
    }

    private FlowWarp<Bill> mergeAccountsStep(Bill bill) {
        return FlowWarp.just(bill).concatMap(b -> mergeBackUpAccounts(bill, b));
    }

    /**
     * These reducers keep the first value and ignore the rest.
     */
    private static Bill returnFirstBill(Bill a, Bill b) {
        return a;
    }

    private static Boolean returnFirstFlag(Boolean a, Boolean b) {
        return a;
    }

    private static Pair returnFirstResult(Pair a, Pair b) {
        return a;
    }

    /**
     * Maps the loaded permissions back to the bill being submitted.
     */
    private static Bill returnFirstJob(Bill curBill, ConfigLoader.PermissionMap ignore) {
        return curBill;
    }

    @SneakyThrows
    private void showFailedBillDialogs(FailedBillResponse failedResponse, Bill bill) {
        // Uses the D1 alerts when there are any, else the D2 alerts, and only the first alert of
        // those. COLUMN2 is the code and COLUMN3 holds the JSON rows. Cases that set header get
        // the generic list dialog after the switch; the others handle things themselves. listener,
        // when set, is the confirm-and-resubmit action.
        try {
        String[] header = null;
        DialogInterface.OnClickListener listener = null;
        String message;
        Map<String, FieldType> headers = null;
        int errorCode;
        List<AlertData> alerts;
        alerts = failedResponse.getD1_Data().isEmpty() ? failedResponse.getD2_Data() : failedResponse.getD1_Data();
        AlertData failedBill = alerts.get(0);
        errorCode = failedBill.getCOLUMN2();
        String jsonData = failedBill.getCOLUMN3();
        message = failedResponse.getResult();
        switch (errorCode) {
            case -10241:
                header = asList("Prod_Code", "Prod_Name", "DW_Name", "Prod_Price", "Prod_Number", "FYMoney", "YFMoney").toArray(new String[0]);
                headers = mapOf(new Pair<>("商品编码", Text),
                        new Pair<>("商品名称", Text),
                        new Pair<>("单位", Text),
                        new Pair<>("单价", Price),
                        new Pair<>("数量", Number),
                        new Pair<>("应计成本费用", CostMoney),
                        new Pair<>("运费税金", CostMoney)
                );
                message = "运费税金大于成本费用!";
                break;
            case -302:
                // Entering a cost price requires the cost-view permission. Without it, the attempt
                // stops here.
                if (!toBoolean(promptHelper.getPermissions().get("查看成本权限"))) {
                    showResultMessage(false, "需要录入成本价，但您没有成本查看权限， 操作中止！", false, null);
                    return;
                }
                // COLUMN4 carries the 1-based row position.
                if (assignCostPrice(failedBill.getCOLUMN4(), bill))
                    showResultMessage(false, "需要录入成本价，但定位商品错误！", false, null);
                break;
            case -10215:
                header = asList("Prod_Name", "Stor_Name", "DisPrice", "DW_Name", "Remark", "CostPrice").toArray(new String[0]);
                headers = mapOf(new Pair<>("商品名称", Text),
                        new Pair<>("仓库", Text),
                        new Pair<>("单价", Price),
                        new Pair<>("单位", Text),
                        new Pair<>("备注", Text),
                        new Pair<>("历史最高价", Price));
                message = "高于历史最高进价";
                break;
            case -10205:
                header = asList("Prod_Name", "Stor_Name", "DisPrice", "CostPrice").toArray(new String[0]);
                // The last column's title comes from the first JSON row's Remark, or 成本价 when that
                // is empty.
                String price = new JSONArray(jsonData).getJSONObject(0).getString("Remark");
                if (price.isEmpty()) price = "成本价";
                headers = mapOf(new Pair<>("商品名称", Text),
                        new Pair<>("仓库", Text),
                        new Pair<>("折后单价", Price),
                        new Pair<>(price, CostPrice)
                );
                break;
            case -10188:
                header = asList("Prod_Name", "Stor_Name", "DisPrice", "Remark", "CostPrice").toArray(new String[0]);
                headers = mapOf(new Pair<>("商品名称", Text),
                        new Pair<>("仓库", Text),
                        new Pair<>("单价", Price),
                        new Pair<>("备注", Text),
                        new Pair<>("最低售价", Price));
                message = "低于最低售价";
                break;
            case -10015:
                // Reruns the serial-number check. It ends with the same serial error message
                // whether the check succeeds or fails.
                checkRemoteStock(bill).subscribe(activity.getLifecycle(), (b) -> showSerialError(b), (e) -> onSerialCheckError(e));
                break;
            case -10016:
                listener = null;
                header = asList("Prod_Code", "Prod_Name", "ProdNumber", "SerialNOCount").toArray(new String[0]);
                headers = mapOf(new Pair<>("商品编码", Text),
                        new Pair<>("商品名称", Text),
                        new Pair<>("商品数量", Number),
                        new Pair<>("序列号数量", Number));
                message = "严格序列号管理商品数量必须等于序列号数量！";
                break;
            case -5003:
            case -5002:
                // The listener must be set before checkBillPrices so the result reaches
                // handleConfirmResult. Code -5002 passes true and -5003 passes false.
                promptHelper.setOnResultListener((type, isWarning) -> handleConfirmResult(bill, type, isWarning));
                promptHelper.checkBillPrices(bill, errorCode == -5002, jsonData);
                break;
            case -5001:
                header = asList("Prod_Code", "Prod_Name", "Stor_Name", "Ss_Name", "DW_Name", "StorNum", "BillNum").toArray(new String[0]);
                headers = mapOf(new Pair<>("商品编码", Text),
                        new Pair<>("商品名称", Text),
                        new Pair<>("仓库", Text),
                        new Pair<>("货位", Text),
                        new Pair<>("单位", Text),
                        new Pair<>("库存数量", Number),
                        new Pair<>("单据数量", Number));
                message = "库存提示";
                break;
            case -5005:
                header = asList("Prod_Code", "Prod_Name", "BillSN", "Prod_DDNum", "BillNum").toArray(new String[0]);
                headers = mapOf(new Pair<>("商品编码", Text),
                        new Pair<>("商品名称", Text),
                        new Pair<>("原单编号", Text),
                        new Pair<>("未执行数量", Number),
                        new Pair<>("单据数量", Number));
                message = "超过原单可执行数量!";
                break;
            case -5004:
                header = asList("Prod_Code", "Prod_Name", "SrcBillSN", "SrcProdNumber", "ProdNumberUsable", "ProdNumber").toArray(new String[0]);
                headers = mapOf(new Pair<>("商品编码", Text),
                        new Pair<>("商品名称", Text),
                        new Pair<>("原单编号", Text),
                        new Pair<>("原单数量", Number),
                        new Pair<>("可执行数量", Number),
                        new Pair<>("单据数量", Number));
                message = "超过原单可执行数量!";
                break;
            case -5007:
                header = asList("Prod_Code", "Prod_Name", "Stor_Name", "Ss_Name", "DW_Name", "StorNum", "BillNum").toArray(new String[0]);
                headers = mapOf(new Pair<>("商品编码", Text),
                        new Pair<>("商品名称", Text),
                        new Pair<>("仓库", Text),
                        new Pair<>("货位", Text),
                        new Pair<>("单位", Text),
                        new Pair<>("虚拟库存数量", Number),
                        new Pair<>("单据数量", Number));
                // The stock warning can be confirmed and resubmitted only when the 虚拟库存控制方式
                // permission is true.
                if (!toBoolean(promptHelper.getPermissions().get("虚拟库存控制方式"))) {
                    message = "虚拟库存提示";
                    listener = null;
                } else {
                    listener = (dialog, which) -> confirmStockNum(bill, dialog, which);
                    message = "虚拟库存提示";
                }
                break;
            case -5087:
                listener = null;
                header = asList("Prod_Code", "Prod_Name", "DW_Name", "BillNum", "StorNum", "StorMoney", "SotrName").toArray(new String[0]);
                message = failedResponse.getResult();
                headers = mapOf(new Pair<>("商品编码", Text),
                        new Pair<>("商品名称", Text),
                        new Pair<>("单位", Text),
                        new Pair<>("数量", Number),
                        new Pair<>("库存数量", Number),
                        new Pair<>("仓库余额", Money),
                        new Pair<>("仓库名称", Text));
                // The override is offered only when this permission is false.
                if (!promptHelper.getPermissions().get("商品出现库存情况异常时，不允许完成审核过账操作")) {
                    listener = (dialog, which) -> confirmIllegalStock(bill, dialog, which);
                }
                break;
            case -10018:
                // A duplicate warning can always be confirmed and resubmitted.
                listener = (dialog, which) -> confirmDuplicateSubmit(bill, dialog, which);
                header = asList("BillSN", "BillType", "Prod_Name", "Prod_Code", "SerialNO").toArray(new String[0]);
                headers = mapOf(new Pair<>("单据编号", Text),
                        new Pair<>("单据类型", Text),
                        new Pair<>("商品名称", Text),
                        new Pair<>("商品编码", Text),
                        new Pair<>("序列号", Text)
                );
                break;
            default:
                // A JSON array names a goods row. InorOut minus 1 picks the list: 1 means the
                // second list, and anything else the main one. Rows whose getLevel and getIndex
                // match are removed and reported as "name(unit)message". For example, InorOut 2
                // gives sign 1, which selects getList2().
                if (jsonData.startsWith("[")) {
                    IllegalGoodsResponse dataBeans = new Gson().fromJson(jsonData, IllegalGoodsResponse.class);
                    boolean removed = false;
                    if (!dataBeans.isEmpty()) {
                        int prodId = toInt(dataBeans.get(0).getProd_ID());
                        int pdwId = toInt(dataBeans.get(0).getPDW_ID());
                        int sign = toInt(dataBeans.get(0).getInorOut()) - 1;
                        List<BillItem> details = sign != 1 ? bill.getDetails() : bill.getList2();
                        for (int i = 0; i < details.size(); ++i) {
                            if (details.get(i).getLevel() == prodId && details.get(i).getIndex() == pdwId) {
                                String itemMessage = StringUtils.join(dataBeans.get(0).getProd_Name(), '(', dataBeans.get(0).getDW_Name(), ')', message);
                                removeItem(sign, i);
                                showResultMessage(false, itemMessage, false, null);
                                removed = true;
                            }
                        }
                    }
                    // No row matched, so only the plain server message is shown.
                    if (!removed)
                        showResultMessage(false, message, false, null);

                } else {
                    showResultMessage(false, message, false, null);
                }
                break;
        }
        // The header field names and the headers titles are paired by position. Kotlin's mapOf
        // keeps insertion order, so titles[j] lines up with header[j]; for -5001, StorNum fills
        // 库存数量.
        if (!isEmpty(header)) {
            List<Map<String, String>> rows;
            rows = new ArrayList<>();
            JSONArray arr = new JSONArray(jsonData);
            String[] titles = headers.keySet().toArray(new String[0]);
            for (int i = 0; i < arr.length(); ++i) {
                Map<String, String> row = new HashMap<>();
                JSONObject jo = arr.getJSONObject(i);
                for (int j = 0; j < header.length; ++j)
                    row.put(titles[j], jo.getString(header[j]));
                rows.add(row);
            }
            // message may be reassigned in the switch, so the lambda needs this effectively final
            // copy.
            String fi = message;
            promptHelper.showListDialog(headers, rows, message, listener, (dialog, which) -> showSubmitFailure(fi, dialog, which));
        }
        } catch (JSONException e) {
            // @SneakyThrows is not processed by this build: the JSON error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 提交之前的合法性检查
     *
     * @param billData 单据对象
     */
    private void validateBeforeSubmit(Bill billData) {
        boolean isNew = billData.isVisible();
        // Visible bills that are not local drafts need the 过账 permission.
        if (!toBoolean(promptHelper.getPermissions().get("过账")) && billData.isVisible() && !isLocalDraft())
            throw new IllegalStateException("你没有过账权限");
        // For an audited, non-local bill that is not visible, the code refuses a draft save when
        // it is still 未审 and is either already 已过账 or has a submit-type order type.
        if (billData.needsAudit() & !isLocalDraft()) {
            String is_shenhe = billData.getBundle().getString("审核状态", "");
            String is_guozhang = billData.getBundle().getString("单据状态", "");
            if (!isNew && is_shenhe.contains("未审") && (is_guozhang.contains("已过账") || isSubmitBillType(billData.getOrderTypeId())))
                throw new IllegalStateException("此单据不允许提交为草稿");
        }
        // Copies the payment permission onto the bill's bindings.
        billData.setBindingValue(null, "允许必须按成交金额收付款", promptHelper.getPermissions().get("允许必须按成交金额收付款"));
    }

    /**
     * Receives the list selector (1 for the second list in showFailedBillDialogs, or an
     * exception's type) and the row index.
     */
    abstract public void removeItem(int i, int j);

    public SubmitType getSelectedType() {
        // An option must have been selected before this is called.
        return selectedOption.node;
    }

    /**
     * @return 是否可正常提交状态
     */
    public boolean isReady() {
        // False while a submission is in flight.
        return ready;
    }

    /**
     * 提交异步请求处理
     *
     * @param bill 提交的数据
     * @param stat 开单类型
     */
    public void submitBill(Bill bill, SubmitType stat) {
        // A new PriceGuard per attempt means permissions are reloaded on every resubmission.
        promptHelper = new PriceGuard(activity, bill.getOrderTypeId());
        ready = false;
        billNo = bill.getPrefix();
        activity.showLoading();
        // The submit flag is true only for the two posting modes.
        bill.setSubmit(stat == SubmitType.BILL_SUBMIT || stat == SubmitType.SUBMIT_PRINT);
        // The reduce after checkRemoteStock turns the up to two emissions of the serial checks
        // into one bill, so the bundle is posted once. The second reduce does the same for the
        // upload result before the subscriber shows it.
        FlowWarp.just(bill)
                .concatMap(this::fetchPriceRules)
                .map(this::runPreSubmitChecks)
                .concatMap(b -> fetchOrderBillNo(stat, b))                           //提取订单号
                .concatMap(this::checkRemoteStockOrBill)
                .concatMap(this::verifySerialNumbers)
                .concatMap(this::mergeAccountsStep)
                .concatMap(this::checkRemoteStock)
                .reduce(BillSubmitter::returnFirstBill)
                .flowOn(SchedulerType.IO)
                .concatMap(this::buildSubmitParams)
                .concatMap(a -> uploadAttachments(bill, a))                     //上传图片
                .reduce(BillSubmitter::returnFirstResult)
                .subscribe(activity.getLifecycle(), (result) -> showSubmitResult(bill, result), (e) -> onSubmitError(bill, stat, e), activity::scheduleHideLoading);
    }

    public void showSubmitChoices(Bill bill) {
        // Showing the menu leads to submitBill once the user confirms an option, or at once when
        // there is only one option or a saved default.
        showSubmitMenu(bill);
    }

    /**
     * Receives every final outcome. completed is true only for detailed responses with 审核完成 == 1
     * and for plain successes.
     */
    abstract public void finishWithMessage(boolean succ, String mess, boolean completed, Bill bill);

    public void setSelectedOption(LabeledNode selectedOption) {
        this.selectedOption = selectedOption;
        // It also rebuilds the loader, so calling it is enough before a direct submitBill.
        refreshClient();
    }

    public boolean isLocalDraft() {
        // An option must have been selected; the pre-submit checks call this on every submission.
        return selectedOption.node == SubmitType.LOCAL_DRAFT;
    }
}
