/*
 * Binds bill line items to the rows of a verification list and applies scanned goods to those
 * lines. setItems must run before addScannedItem, because it builds the goods-ID index that
 * scanning reads. setLayoutManager must run before the scroll, focus and clear-focus helpers. A
 * scan goes from addScannedItem through allocateSerial and allocateQuantity, or through a
 * unit-choice dialog into distributeToChosenItem, and each path raises the line's "验货数量" in the
 * shared BillItem objects. Losing focus on a row's quantity field writes the typed value back,
 * recolours the row and asks the verification activity to refresh totals.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.ActivityVerification;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.SerialNumChoose;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.bill.BillItem;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

public class VerificationAdapter extends RecyclerView.Adapter<VerificationAdapter.ItemViewHolder> {

    private final Context context;
    /**
     * Rows in display order. moveItemToTop reorders this list in place, and itemsByGoodsId holds
     * the same BillItem objects, so a change made through either one is seen by both.
     */
    private List<BillItem> items;
    /**
     * Built by setItems. It maps the goods ID from AppUtils.toInt to every line of that goods, in
     * list order. It stays null until setItems runs, so addScannedItem would throw
     * NullPointerException before then.
     */
    private SparseArray<List<BillItem>> itemsByGoodsId;
    private LinearLayoutManager layoutManager;
    /**
     * Theme colour from colorOnSurface, resolved once. It is used for lines whose checked quantity
     * equals their order quantity.
     */
    private final int defaultTextColor;
    /**
     * Shared by all rows, so the keyboard retry runs once per attempt rather than once per row.
     */
    private boolean keyboardRetried;

    public VerificationAdapter(Context context) {

        this.context = context;
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        defaultTextColor = typedValue.data;
    }

    // 将扫描的商品数量分配到清单中同一商品的明细，按序列号和单位匹配；单位无法确定时让用户选择目标单位。返回清单中是否有该商品。
    public boolean addScannedItem(BillItem scannedItem) {
        // A scanned quantity of zero or below counts as one unit.
        if (AppUtils.toBigDecimal(scannedItem.getItem("数量")).doubleValue() <= 0) scannedItem.put("数量", "1");
        int goodsId = AppUtils.toInt(scannedItem.getItem("商品ID"));
        int unitId = AppUtils.toInt(scannedItem.getItem("单位ID"));
        // Null when no line of this goods exists. Nothing is then allocated and the method returns
        // false.
        List<BillItem> candidates = itemsByGoodsId.get(goodsId);
        boolean hasCandidate = candidates != null;
        String scannedSerial = StringUtils.normalizeSerials(scannedItem.getItem("序列号"));
        BillItem selectedItem = null;
        if (hasCandidate) {
            // Every candidate's unit name is added before the serial filter, so a dialog index
            // maps straight back to candidates.get(index).
            List<String> unitNames = new ArrayList<>(candidates.size());
            boolean ambiguousSerialUnit = false;
            for (int i = 0; i < candidates.size(); i++) {
                BillItem candidate = candidates.get(i);
                unitNames.add(candidate.getString("单位名称", ""));
                // 序列商品有序列号时只允许落到含该序列号的明细。
                if (StringUtils.isSerialTracked(candidate, 1) && !scannedSerial.isEmpty()&&!StringUtils.hasSerial(candidate.getItem("序列号"), scannedSerial)) continue;
                // When the unit matches, the scan is allocated to this line and the loop goes on
                // to the next candidate while quantity remains. Example with no serial tracking:
                // the scan is 5 and line A still needs 3 (order 10, checked 7). A is set to 10,
                // the scan drops to 2, and the next candidate is tried.
                if (AppUtils.toInt(candidate.getItem("单位ID")) == unitId) {
                    allocateSerial(scannedItem, candidate);
                    selectedItem = candidate;
                    // Stop once the scanned quantity is used up.
                    if (AppUtils.toBigDecimal(scannedItem.getItem("数量")).compareTo(BigDecimal.ZERO) <= 0) break;
                } else if (!scannedSerial.isEmpty() || candidates.size() != 1) {
                    selectedItem = null;
                    ambiguousSerialUnit = scannedSerial.isEmpty();
                } else {
                    // Single candidate in another unit: the quantity is converted by the ratio of
                    // conversion rates, rounded half-up to StringUtils.SCALE decimals. Example: 2
                    // scanned at rate 12 into a line at rate 6 gives 2 × 12 ÷ 6 = 4.
                    scannedItem.put("数量", AppUtils.formatWithScale(AppUtils.toBigDecimal(scannedItem.getItem("数量"))
                            .multiply(AppUtils.toBigDecimal(scannedItem.getItem("换算率")))
                            .divide(AppUtils.toBigDecimal(candidate.getItem("换算率")), StringUtils.SCALE, RoundingMode.HALF_UP), StringUtils.SCALE));
                    allocateSerial(scannedItem, candidate);
                    selectedItem = candidate;
                }
            }
            // The dialog is shown only when a unit mismatch without a serial happened, nothing was
            // selected and quantity remains. Its callback runs later, so this method returns
            // before the user's choice is applied.
            if (ambiguousSerialUnit && selectedItem == null && AppUtils.toBigDecimal(scannedItem.getItem("数量")).doubleValue() > 0) {
                DialogUtils.showSingleChoice(context, "请选择商品" + scannedItem.getItem("名称") + "明细目标单位", unitNames.toArray(new String[0]), false,
                        (choice, i) -> distributeToChosenItem(candidates, unitId, scannedItem, choice, i));
            }
        }
        // Quantity still left after allocation is added to the selected line, unless
        // StringUtils.isQuantityLocked reports that line.
        if (AppUtils.toBigDecimal(scannedItem.getItem("数量")).doubleValue() > 0 && selectedItem != null&&!StringUtils.isQuantityLocked(selectedItem, 1)) {
            selectedItem.put("验货数量", AppUtils.formatWithScale(AppUtils.toBigDecimal(selectedItem.getItem("验货数量"))
                    .add(AppUtils.toBigDecimal(scannedItem.getItem("数量"))), StringUtils.SCALE));
        }
        // Reports only whether the goods is on the bill. It is true even when nothing was
        // allocated or a dialog is still pending.
        return hasCandidate;
    }

    // 用户选定目标单位后：单位不同时按换算率折算扫描数量，再累加到该明细的验货数量
    private void distributeToChosenItem(List<BillItem> candidates, int unitId, BillItem scannedItem, String unitName, int choice) {
        // The index matches the order of the unitNames passed to the dialog. A negative index
        // changes nothing.
        if (choice >= 0) {
            BillItem selectedItem = candidates.get(choice);
            // Same rate conversion as the single-candidate case in addScannedItem. Example: 3 at
            // rate 1 into a line at rate 3 gives 1.
            if (AppUtils.toInt(selectedItem.getItem("单位ID")) != unitId) {
                scannedItem.put("数量", AppUtils.formatWithScale(AppUtils.toBigDecimal(scannedItem.getItem("数量"))
                        .multiply(AppUtils.toBigDecimal(scannedItem.getItem("换算率")))
                        .divide(AppUtils.toBigDecimal(selectedItem.getItem("换算率")), StringUtils.SCALE, RoundingMode.HALF_UP), StringUtils.SCALE));
            }
            selectedItem.put("验货数量", AppUtils.formatWithScale(AppUtils.toBigDecimal(selectedItem.getItem("验货数量"))
                    .add(AppUtils.toBigDecimal(scannedItem.getItem("数量"))), StringUtils.SCALE));
            // The updated line moves to the top. The cast requires the context to be an
            // ActivityVerification, or it throws ClassCastException.
            moveItemToTop(selectedItem);
            ((ActivityVerification) context).updateTotals();
        }
    }

    // 只分配候选项剩余需发量，超出部分保留给同商品的下一条明细。
    private void allocateQuantity(BillItem scannedItem, BillItem selectedItem) {
        // Remaining need is the order quantity minus what has been checked. Example: 数量 10 and
        // 验货数量 7 leave 3.
        BigDecimal remainingQty = AppUtils.toBigDecimal(selectedItem.getItem("数量"))
                .subtract(AppUtils.toBigDecimal(selectedItem.getItem("验货数量")));
        // A line that is already full or over takes nothing, and the scan is left unchanged for
        // the next candidate.
        if (remainingQty.doubleValue() > 0) {
            // Overflow case: a scan of 5 against a need of 3 fills the line to 10 and leaves 2 on
            // the scan. A scan of 2 would raise the line to 9 and remove the scan's serial and
            // quantity keys.
            if (AppUtils.toBigDecimal(scannedItem.getItem("数量")).compareTo(remainingQty) > 0) {
                selectedItem.put("验货数量", selectedItem.getItem("数量"));
                scannedItem.put("数量", AppUtils.formatWithScale(AppUtils.toBigDecimal(scannedItem.getItem("数量")).subtract(remainingQty), StringUtils.SCALE));
            } else {
                selectedItem.put("验货数量", AppUtils.formatWithScale(AppUtils.toBigDecimal(selectedItem.getItem("验货数量"))
                        .add(AppUtils.toBigDecimal(scannedItem.getItem("数量"))), StringUtils.SCALE));
                scannedItem.remove("序列号");
                scannedItem.remove("数量");
            }
        }
    }

    /**
     * Serial-tracked lines take a serial, from the scan's label, that is not already picked. That
     * serial is appended to "已选序列号", and the checked quantity rises by StringUtils.serialToNumber
     * of the label. A serial already picked shows a message. A scan without a serial falls back to
     * allocateQuantity when not locked. Lines without serial tracking get allocateQuantity when
     * the scan quantity is positive. Returns the same scannedItem, which callers ignore.
     */
    private BillItem allocateSerial(BillItem scannedItem, BillItem selectedItem) {
        if (selectedItem != null && StringUtils.isSerialTracked(selectedItem, 1)) {
            String scannedSerial = scannedItem.getLabel();
            BigDecimal scannedSerialNum = AppUtils.toBigDecimal(StringUtils.serialToNumber(scannedItem.getLabel()));
            if (!StringUtils.isBlank(scannedSerial) && !StringUtils.hasSerial(selectedItem.getItem("已选序列号"), scannedSerial)) {
                // The first serial is stored as the scan's "序列号" text. Later serials are added to
                // the normalised list after a comma.
                if (StringUtils.isBlank(StringUtils.nullToEmpty(selectedItem.getItem("已选序列号"))))
                    selectedItem.put("已选序列号", scannedItem.getString("序列号", ""));
                else selectedItem.put("已选序列号", StringUtils.concat(StringUtils.normalizeSerials(selectedItem.getItem("已选序列号")), ",", scannedItem.getLabel()));
                selectedItem.put("验货数量", AppUtils.formatWithScale(AppUtils.toBigDecimal(selectedItem.getItem("验货数量"))
                        .add(scannedSerialNum), StringUtils.SCALE));
                scannedItem.put("数量", AppUtils.formatWithScale(AppUtils.toBigDecimal(scannedItem.getItem("数量"))
                        .subtract(scannedSerialNum), StringUtils.SCALE));
                scannedItem.remove("序列号");
                scannedItem.remove("数量");
            }else if (!StringUtils.isBlank(scannedSerial))  {
                // A serial this line already holds is reported, and the scan's serial and quantity
                // keys are removed without changing the line.
                DialogUtils.showMessage(context, StringUtils.concat("商品\"", scannedItem.getName(), "\"已包含序列号", scannedSerial), null);
                scannedItem.remove("序列号");
                scannedItem.remove("数量");
            } else if (!StringUtils.isQuantityLocked(scannedItem, 1)) {allocateQuantity(scannedItem, selectedItem);}
        } else if (AppUtils.toBigDecimal(scannedItem.getItem("数量")).doubleValue() > 0 && selectedItem != null) {
            allocateQuantity(scannedItem, selectedItem);
        }
        return scannedItem;
    }

    /**
     * 将分配部分数量的候选行置顶
     *
     * @param item 分配部分数量的候选行
     */
    private void moveItemToTop(BillItem item) {
        // Matches by object identity, not by content. Collections.swap exchanges the two rows, so
        // the old first row moves to position i instead of shifting down. Both rows are redrawn
        // because their displayed index numbers change. The list then scrolls to the top even if
        // no match is found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                Collections.swap(items, i, 0);
                notifyItemChanged(i);
                notifyItemChanged(0);
                break;
            }
        }
        layoutManager.scrollToPosition(0);
    }

    /**
     * Caches the row's views for reuse. The stock-quantity text is always hidden here, although
     * onBindViewHolder still fills it.
     */
    final class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView indexText, productNameText, stockNumText, quantityText, unitText, codeText, qrCodeText, specText,
                stockNameText, serialNumText, unitQuantityText, trayNameText, numberLabelText, pickedText;
        EditText quantityInput;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            indexText = itemView.findViewById(R.id.no);
            productNameText = itemView.findViewById(R.id.pro_name);
            quantityInput = itemView.findViewById(R.id.number_value);
            stockNumText = itemView.findViewById(R.id.stocknum);
            stockNumText.setVisibility(View.GONE);
            quantityText = itemView.findViewById(R.id.number);
            codeText = itemView.findViewById(R.id.code);
            qrCodeText = itemView.findViewById(R.id.qrcode);
            specText = itemView.findViewById(R.id.spec);
            stockNameText = itemView.findViewById(R.id.stockName);
            serialNumText = itemView.findViewById(R.id.serialNum);
            unitQuantityText = itemView.findViewById(R.id.unitNumber);
            unitText = itemView.findViewById(R.id.unit);
            numberLabelText = itemView.findViewById(R.id.numbertext);
            trayNameText = itemView.findViewById(R.id.tray_name);
            pickedText = itemView.findViewById(R.id.picked);
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_verification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        BillItem item = getItem(position);
        if (item == null) return;
        holder.indexText.setText(String.valueOf(position + 1));
        holder.productNameText.setText(item.getName());
        holder.specText.setText(StringUtils.concat("规格", Character.valueOf(':'), item.getSpec2(), " \t型号:", item.getModel()));
        holder.stockNumText.setText(StringUtils.concat("库存数量", Character.valueOf(':'), AppUtils.formatWithScale(item.getStockQty(), StringUtils.SCALE)));
        // The order quantity shown comes from getTax, the same value the row colouring compares
        // against.
        holder.quantityText.setText(StringUtils.concat("数量", Character.valueOf(':'), AppUtils.formatWithScale(item.getTax(), StringUtils.SCALE), item.getUnitName()));
        holder.unitText.setText(item.getUnitName());
        holder.qrCodeText.setText(String.format("条码:%s", item.getBarcode()));
        holder.codeText.setText(String.format("商品编码:%s", item.getRemark()));
        BigDecimal qty = AppUtils.toBigDecimal(item.getCheckQty());
        // A zero checked quantity shows an empty field instead of "0".
        holder.quantityInput.setText(qty.compareTo(BigDecimal.ZERO) == 0 ? "" : AppUtils.formatWithScale(qty, StringUtils.SCALE));
        holder.stockNameText.setText(StringUtils.concat("仓库名称", Character.valueOf(':'), item.getSpec()));
        holder.trayNameText.setText(StringUtils.concat("货位名称", Character.valueOf(':'), item.getLocationName()));
        holder.unitQuantityText.setText(StringUtils.concat("单位数量", Character.valueOf(':'), item.getString("单位数量", "")));
        holder.pickedText.setText(StringUtils.concat("验货序列号", Character.valueOf(':'), StringUtils.normalizeSerials(item.getItem("已选序列号"))));
        SpannableString spannableString = new SpannableString(StringUtils.concat("序列号", ':', item.getLabel()));
        // The underline starts at index 4, after the three characters of "序列号" and the colon, so
        // only the serial text is underlined.
        spannableString.setSpan(new UnderlineSpan(), 4, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.serialNumText.setText(spannableString);

        // A ListID of zero or below marks a line that is not on the bill. It is shown grey and
        // labelled.
        if (AppUtils.toInt(item.getItem("ListID")) <= 0) {
            setItemTextColor(holder, Color.GRAY);
            holder.productNameText.setText(String.format("%s:(非本单商品)", item.getName()));
        } else {
            // Colour rule, for example with an order quantity of 10: checked 0 is red, 6 is
            // magenta, 12 is blue, and 10 uses the theme default.
            double verifiedQty = AppUtils.toBigDecimal(item.getCheckQty()).doubleValue();
            double orderQty = AppUtils.toBigDecimal(item.getTax()).doubleValue();
            if (verifiedQty <= 0) setItemTextColor(holder, Color.RED);
            else if (verifiedQty < orderQty) setItemTextColor(holder, Color.MAGENTA);
            else if (verifiedQty > orderQty) setItemTextColor(holder, Color.BLUE);
            else setItemTextColor(holder, defaultTextColor);
        }
        // When the line is not quantity-locked, the field takes typed input and is not clickable.
        // A locked line instead gets a click that opens the serial chooser.
        boolean manualInputOnly = !StringUtils.isQuantityLocked(item, 1);
        holder.quantityInput.setFocusable(manualInputOnly);
        holder.quantityInput.setFocusableInTouchMode(manualInputOnly);
        holder.quantityInput.setClickable(!manualInputOnly);
        // Listeners are cleared in the else branches because holders are recycled. Otherwise a
        // listener bound for a serial line would stay on a reused row.
        if (StringUtils.isSerialTracked(item, 1)) {
            View.OnClickListener listener = view -> onSerialClick(holder, view);
            holder.serialNumText.setOnClickListener(listener);
            holder.pickedText.setOnClickListener(listener);
        } else {
            holder.serialNumText.setOnClickListener(null);
            holder.pickedText.setOnClickListener(null);
        }
        if (!manualInputOnly) holder.quantityInput.setOnClickListener(view -> onPickButtonClick(holder, view));
        else holder.quantityInput.setOnClickListener(null);
        // The lambda keeps the item bound here, while onQuantityFocusChange also looks the row up
        // again by adapter position.
        holder.quantityInput.setOnFocusChangeListener((view, hasFocus) -> onQuantityFocusChange(holder, item, view, hasFocus));
    }

    @Override
    public int getItemCount() {
        // Before setItems, items is null and the list shows no rows.
        return items == null ? 0 : items.size();
    }

    public List<BillItem> getItems() {
        return items;
    }

    public BillItem getItem(int index) {
        // Out-of-range indexes, including RecyclerView.NO_POSITION (-1), return null, and callers
        // check for it.
        return index < 0 || index >= getItemCount() ? null : items.get(index);
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Stores the given list reference and rebuilds the goods index from scratch on each call.
     */
    public void setItems(List<BillItem> items) {
        this.items = items;
        itemsByGoodsId = new SparseArray<>();
        for (BillItem item : items) {
            int keyPID = AppUtils.toInt(item.getItem("商品ID"));
            List<BillItem> sameGoods = itemsByGoodsId.get(keyPID);
            if (sameGoods == null) {
                sameGoods = new ArrayList<>();
                itemsByGoodsId.put(keyPID, sameGoods);
            }
            sameGoods.add(item);
        }
        notifyDataSetChanged();
    }

    // 失去焦点时保存输入的验货数量；数量为空时不改颜色，否则按验货数量与单据数量重新设置颜色。
    private void onQuantityFocusChange(ItemViewHolder holder, BillItem item, View v, boolean hasFocus) {
        // The save goes to the item at the holder's current position.
        int adapterPosition = holder.getAdapterPosition();
        if (!hasFocus) {
            // noinspection ConstantConditions
            EditText quantityInput = (EditText) v;
            // The typed value is saved only when AppUtils.checkDefaultNumberRange returns false
            // for the text.
            if (!AppUtils.checkDefaultNumberRange(quantityInput.getText().toString(), context, true)) {
                BillItem activeItem = getItem(adapterPosition);
                if (activeItem == null) return;
                activeItem.put("验货数量",
                        AppUtils.formatWithScale(AppUtils.toBigDecimal(quantityInput.getText().toString()), StringUtils.SCALE));
                // Blank input is still saved, but the row colour is left as it was.
                if (!StringUtils.isBlank(quantityInput.getText().toString())) {
                    if (AppUtils.toInt(activeItem.getItem("ListID")) <= 0) {
                        setItemTextColor(holder, Color.GRAY);
                    } else {
                        // Same colour rule as onBindViewHolder.
                        double verifiedQty = AppUtils.toBigDecimal(item.getCheckQty()).doubleValue();
                        double orderQty = AppUtils.toBigDecimal(item.getTax()).doubleValue();
                        if (verifiedQty <= 0) setItemTextColor(holder, Color.RED);
                        else if (verifiedQty < orderQty) setItemTextColor(holder, Color.MAGENTA);
                        else if (verifiedQty > orderQty) setItemTextColor(holder, Color.BLUE);
                        else setItemTextColor(holder, defaultTextColor);
                    }
                }
            }
            // Totals are refreshed on every loss of focus, even when the input was not saved,
            // provided the context is the verification activity.
            if (context instanceof ActivityVerification) ((ActivityVerification) context).updateTotals();
        }
    }

    // 对当前所有可见 ItemView 中的数量 EditText 清除焦点
    public void clearEditFocus() {
        // Child indexes 0 to (last visible − first visible) cover the rows the layout manager
        // currently shows.
        for (int i = 0; i <= layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition(); i++) {
            View row = layoutManager.getChildAt(i);
            if (row == null) continue;
            View focused = row.findFocus();
            if (focused instanceof EditText && focused.isFocusable()) {
                focused.clearFocus();
                // After the field loses focus, the row itself takes focus so focus settles on that
                // row.
                row.setFocusable(true);
                row.setFocusableInTouchMode(true);
                row.requestFocus();
            }
        }
    }

    // 将指定位置可输入数量的 EditText 设置为焦点，该行不可输入时依次尝试下一行
    public void focusQuantityAt(int position) {
        // findViewByPosition returns null for rows that are not laid out, which ends the search.
        // Otherwise each position whose field cannot take focus passes on to the next one.
        View view = layoutManager.findViewByPosition(position);
        if (view != null) {
            EditText focusQty = view.findViewById(R.id.number_value);
            if (focusQty == null || !focusQty.isFocusable()) focusQuantityAt(position + 1);
            else focusQty.post(() -> focusAndShowKeyboard(focusQty, position));
        }

    }

    // EditText 设置为焦点，且打开键盘
    private void focusAndShowKeyboard(EditText focusQty, int position) {
        // Selecting all means the first keystroke replaces the current value.
        focusQty.selectAll();
        focusQty.setFocusable(true);
        focusQty.setFocusableInTouchMode(true);
        focusQty.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(focusQty, 0);
            // Checks after the show request whether the keyboard actually accepted input.
            focusQty.post(() -> retryShowKeyboard(imm, focusQty, position));
        }
    }

    // 键盘未能弹出时重新聚焦该位置的数量输入框
    private void retryShowKeyboard(InputMethodManager imm, EditText editText, int position) {
        // Focusing restarts at the same position when the input method is not accepting text or
        // refuses to show. This happens once; the following check ends the attempt.
        if (keyboardRetried) {
            // Clearing the flag lets the next focus request have its own single retry.
            keyboardRetried = false;
            return;
        }
        // The retry refocuses the same position through focusQuantityAt, which posts another
        // focusAndShowKeyboard call.
        if (!imm.isAcceptingText()) {
            keyboardRetried = true;
            focusQuantityAt(position);
            return;
        }
        if (!imm.showSoftInput(editText, 0)) {
            keyboardRetried = true;
            focusQuantityAt(position);
        }
    }

    // 统一设置列表行各字段的文字颜色。
    private void setItemTextColor(ItemViewHolder holder, int color) {
        // Applies one colour to every text view in the row, including the index and the quantity
        // field.
        holder.productNameText.setTextColor(color);
        holder.specText.setTextColor(color);
        holder.stockNumText.setTextColor(color);
        holder.quantityText.setTextColor(color);
        holder.unitText.setTextColor(color);
        holder.quantityInput.setTextColor(color);
        holder.numberLabelText.setTextColor(color);
        holder.qrCodeText.setTextColor(color);
        holder.codeText.setTextColor(color);
        holder.stockNameText.setTextColor(color);
        holder.serialNumText.setTextColor(color);
        holder.trayNameText.setTextColor(color);
        holder.pickedText.setTextColor(color);
        holder.unitQuantityText.setTextColor(color);
        holder.indexText.setTextColor(color);
    }

    private void onPickButtonClick(ItemViewHolder holder, View v) {
        clearEditFocus();
        // A stale holder gives position −1, so getItem returns null and openSerialChooser does
        // nothing.
        openSerialChooser(getItem(holder.getAdapterPosition()), holder.getAdapterPosition());
    }

    private void onSerialClick(ItemViewHolder holder, View v) {
        openSerialChooser(getItem(holder.getAdapterPosition()), holder.getAdapterPosition());
    }

    /**
     * Sends the line's serial label, the normalised picked serials, its Ser_ID and a canAdd flag
     * (true when the line is not quantity-locked) to SerialNumChoose. The other IDs are passed as
     * zero. The row position is the request code given to BaseActivity.launchForResult, and the
     * context must be a BaseActivity for the cast to succeed.
     */
    private void openSerialChooser(BillItem item, final int position) {
        if (item == null) return;
        clearEditFocus();
        Intent intent = new Intent(context, SerialNumChoose.class);
        intent.putExtra("serialNum", item.getLabel());
        intent.putExtra("pickedSerial", StringUtils.normalizeSerials(item.getItem("已选序列号")));
        intent.putExtra("stockID", 0);
        intent.putExtra("canAdd", !StringUtils.isQuantityLocked(item, 1));
        intent.putExtra("isPick", false);
        intent.putExtra("prod_ID", 0);
        intent.putExtra("ss_ID", 0);
        intent.putExtra("Ser_ID", AppUtils.toInt(item.getItem("Ser_ID")));
        intent.putExtra("Prod_Order", 0);
        ((BaseActivity) context).launchForResult(intent, position);
    }

    /** Redraws every row (the form the verification screen calls). */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }
}
