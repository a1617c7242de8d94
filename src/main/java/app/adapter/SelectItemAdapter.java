package app.adapter;

import app.report.PrintSettingsSheet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BlueToothPrinterSet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import print.PrintItem;
import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.DialogUtils;
import app.util.StringUtils;

/**
 * Adapter for selecting and editing print columns in the Bluetooth printer settings screen.
 *
 * <p>Available columns are read from string-array resources named after
 * {@code resourcePrefix} plus "_head", "_body" or "_tail".
 */
public class SelectItemAdapter extends RecyclerListAdapter<PrintItem> {

    /**
     * Must be a BaseActivity for showEditDialog, and a BlueToothPrinterSet when body columns are
     * filtered.
     */
    private Context context;
    /**
     * An item's index in this list is its section type. sectionItems.get(type) marks where that section
     * starts in getItems().
     */
    private List<PrintItem> sectionItems;
    private String resourcePrefix;
    /**
     * This array is kept from loadColumns until the dialog result arrives. onMultiSelectResult
     * maps checked indexes back to these same strings.
     */
    private String[] columnNames;
    private boolean dirty = false;

    public SelectItemAdapter(Context context) {
        this.context = context;
    }

    // ── ColumnHolder ──────────────────────────────────────────────────────────

    private final class ColumnHolder extends RecyclerListAdapter.ItemHolder<PrintItem> {

        private final TextView textView;
        private final ImageButton actionButton;
        private final ImageButton editButton;

        ColumnHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text_view);
            actionButton = view.findViewById(R.id.addcolumn);
            editButton = view.findViewById(R.id.editItem);
        }

        /**
         * Binds the item text, typeface, size, and gravity based on its formatting flags,
         * then configures the action/edit buttons according to the current mode:
         * <ul>
         *   <li>mode 4: delete button plus edit button</li>
         *   <li>mode 5: add button only</li>
         *   <li>other: both buttons hidden</li>
         * </ul>
         */
        @Override
        public void bind(RecyclerListAdapter<PrintItem> adapter, int position, PrintItem item) {
            int mode = this.getItemViewType();
            String itemName = StringUtils.cleanText(item.getTitle());
            // Only a '|' after the first character cuts the name, so a leading '|' leaves the text
            // whole.
            int sep = itemName.indexOf('|');
            if (sep > 0) itemName = itemName.substring(0, sep);

            if (AppUtils.toBoolean(item.getBold())) {
                textView.setTypeface(null, Typeface.BOLD);
            } else {
                textView.setTypeface(Typeface.DEFAULT);
            }

            if (AppUtils.toBoolean(item.getHeighten())) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }

            if (AppUtils.toBoolean(item.getCenter())) {
                textView.setGravity(Gravity.CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
            textView.setText(itemName);
            // Modes 5 and 1 are always centred; mode 5 also uses 15sp.
            if (mode == 5 || mode == 1) {
                textView.setGravity(Gravity.CENTER);
                if (mode == 5) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
            textView.setText(itemName);

            if (mode == 5 || mode == 4) {
                if (mode == 4) {// 编辑模式时列表可删除，禁用添加打印列
                    actionButton.setImageDrawable(context.getResources().getDrawable(R.drawable.report_delete_icon2));
                    editButton.setVisibility(View.VISIBLE);
                    // Position is captured at bind time, and a later bind replaces the listener.
                    editButton.setOnClickListener(view -> onEditClick(position, view));
                } else {
                    editButton.setVisibility(View.GONE);
                    actionButton.setImageResource(R.drawable.ic_baseline_add_circle_outline_24);
                }
                // Passes the holder so the position is read at click time, after any earlier
                // removals have shifted rows.
                actionButton.setOnClickListener(view -> onActionClick(this, view));
            } else {
                editButton.setVisibility(View.GONE);
            }
            actionButton.setVisibility(mode == 5 || mode == 4 ? View.VISIBLE : View.GONE);
        }

        private void onEditClick(int position, View view) {
            showEditDialog(position);
        }

        /**
         * Outside mode 4 the tapped item is a section entry. Its index in sectionItems selects which
         * column list loadColumns opens.
         */
        private void onActionClick(ColumnHolder holder, View view) {
            int mode = holder.getItemViewType();
            if (mode == 4) {
                dirty = true;
                removeAt(holder.getPosition());
            } else {
                loadColumns(sectionItems.indexOf(getItemAt(holder.getAdapterPosition())));
            }
        }
    }

    // ── RecyclerListAdapter overrides ─────────────────────────────────────────

    /** The view type is the item's type. */
    @Override
    public int getItemViewType(int index) {
        // isEditable relies on this, treating view type 1 as not editable.
        return getItemAt(index).getType();
    }

    @Override
    public RecyclerListAdapter.ItemHolder<PrintItem> createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_item_text, parent, false);
        return new ColumnHolder(view);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Sets the list whose entries mark where each section starts. */
    public void setItems(List<PrintItem> items) {
        sectionItems = items;
    }

    /**
     * Sets the prefix used to resolve string-array resources and resets the dirty flag.
     *
     * @param resourcePrefix prefix of the "_head", "_body" and "_tail" array names
     */
    public void setResourcePrefix(String resourcePrefix) {
        this.resourcePrefix = resourcePrefix;
        // A new prefix starts a new editing session, so earlier changes no longer count as
        // unsaved.
        dirty = false;
    }

    /** @return {@code true} if items were added, removed, or edited. */
    public boolean isDirty() {
        return dirty;
    }

    /** @return {@code true} if the item at {@code position} is not of type 1. */
    public boolean isEditable(int position) {
        return getItemViewType(position) != 1;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    // ── Column-selection logic ────────────────────────────────────────────────

    /**
     * Opens a multi-select dialog listing the columns available for the given
     * section type. Pre-checks columns that are already present in the item list,
     * and labels them by the portion before any '|' in the resource string.
     *
     * @param type section type index (0=head, 1=body, 2=tail, 3=company,
     *             4=custom text)
     */
    private void loadColumns(int type) {
        int resourceId;
        columnNames = null;
        switch (type) {
            case 0:
                resourceId = context.getResources().getIdentifier(resourcePrefix + "_head", "array", context.getPackageName());
                // getIdentifier returns 0 when no array with that name exists, hence the check for
                // a value greater than 0.
                if (resourceId > 0) {
                    columnNames = context.getResources().getStringArray(resourceId);
                }
                break;
            case 1:
                resourceId = context.getResources().getIdentifier(resourcePrefix + "_body", "array", context.getPackageName());
                if (resourceId > 0) {
                    columnNames = context.getResources().getStringArray(resourceId);
                } else {
                    // Only the body section falls back to a built-in array when the prefixed one
                    // is missing.
                    columnNames = context.getResources().getStringArray(R.array.body);
                }
                if (!BuildFlags.isLocal()) {
                    // In non-local builds the body list is passed through isFilterColumn.
                    columnNames = ((BlueToothPrinterSet) context).filterItems(columnNames, SelectItemAdapter::isFilterColumn);
                }
                break;
            case 2:
                resourceId = context.getResources().getIdentifier(resourcePrefix + "_tail", "array", context.getPackageName());
                if (resourceId > 0) {
                    columnNames = context.getResources().getStringArray(resourceId);
                }
                break;
            case 3:
                columnNames = context.getResources().getStringArray(R.array.company);
                break;
            case 4:
                // Type 4 adds a custom text item instead of showing a column list.
                showEditDialog(-1);
                return;
            default:
                break;
        }
        if (columnNames == null) return;
        boolean[] preSelected = new boolean[columnNames.length];
        String[] entries = new String[columnNames.length];
        for (int i = 0; i < preSelected.length; i++) {
            boolean wasPresent = false;
            for (PrintItem printItem : getItems()) {
                // The match compares the full raw string, including any '|' suffix, with the
                // stored title.
                if (columnNames[i].equals(printItem.getTitle())) {
                    wasPresent = true;
                    break;
                }
            }
            // Strip the "|flags" suffix from column keys shown to the user.
            int pipeIndex = columnNames[i].indexOf('|');
            entries[i] = pipeIndex > 0 ? columnNames[i].substring(0, pipeIndex) : columnNames[i];
            preSelected[i] = wasPresent;
        }
        DialogUtils.showMultiChoiceDialog(context, entries, preSelected,
                (selection, cancelled) -> onMultiSelectResult(type, preSelected, selection, cancelled),
                type == 3);
    }

    /**
     * Returns whether a body column may be offered. With the staging flag only the
     * listed columns pass; otherwise columns containing 货位 or 序列号 pass.
     *
     * @param value the raw string-array entry (may contain '|' format suffix)
     */
    private static Boolean isFilterColumn(String value) {
        // With the staging flag the whole entry must equal a listed name, so an entry carrying a
        // '|' suffix does not match. Otherwise a substring match is enough.
        if (BuildFlags.isStaging()) {
            return Arrays.asList("\u6279\u53f7", "\u51fa\u5382\u65e5\u671f", "\u4fdd\u8d28\u671f\u622a\u6b62\u65e5\u671f",
                    "\u8d27\u4f4d", "\u5e8f\u5217\u53f7", "\u4fdd\u8d28\u671f",
                    "\u6e90\u5355\u636e\u7f16\u53f7", "\u6279\u6b21\u8d60\u9001\u6807\u8bc6", "\u6279\u6b21\u5355\u636e\u7f16\u53f7",
                    "\u8d27\u4f4d(\u5165)", "\u8d27\u4f4d(\u51fa)").contains(value);
        } else {
            return (value.contains("\u8d27\u4f4d") || value.contains("\u5e8f\u5217\u53f7"));
        }
    }

    /**
     * All items of this type are removed before re-insertion, so unchecked columns drop out and
     * checked ones are not duplicated. A cancelled dialog changes nothing.
     */
    private void onMultiSelectResult(int type, boolean[] newChecks, boolean[] selection, boolean cancelled) {
        if (!cancelled) {
            dirty = true;
            // Remove all existing items of this type, then re-insert only the checked ones in order.
            Iterator<PrintItem> iterator = getItems().iterator();

            while (iterator.hasNext()) {
                PrintItem printItem = iterator.next();
                if (printItem.getType() == type) {
                    iterator.remove();
                }
            }
            // Checked columns go right after the section's entry from sectionItems.
            int startPos = getItems().indexOf(sectionItems.get(type));
            for (int i = 0; i < newChecks.length; i++) {
                if (newChecks[i]) {
                    // New columns start with every formatting flag off.
                    PrintItem newItem = new PrintItem(columnNames[i], type, false, false, false, false, false, false);
                    insertItem(startPos + 1, newItem);
                    startPos += 1;
                }
            }
            refresh();
        }
    }

    /**
     * Opens {@link PrintSettingsSheet} to edit a custom text item.
     *
     * @param position adapter position to edit, or {@code -1} to add a new item
     */
    private void showEditDialog(int position) {
        Bundle args = new Bundle();
        // With -1 no "item" argument is passed, and the sheet creates a new item.
        if (position >= 0) {
            args.putParcelable("item", getItemAt(position));
        }
        PrintSettingsSheet dialog = new PrintSettingsSheet();
        dialog.setArguments(args);
        dialog.setListener(item -> saveItem(position, item));
        dialog.show(((BaseActivity) context).getDialogFragmentManager(), "custom");
    }

    /**
     * Persists an edited or newly created item.
     * A new head item is inserted at the position of the first entry of sectionItems;
     * other new items are appended.
     *
     * @param position target position, or -1 to append/insert
     * @param newItem  the item to save
     */
    private void saveItem(int position, PrintItem newItem) {
        dirty = true;
        // A new head item goes where sectionItems.get(0) sits, so it ends up before that entry. Any
        // other new item is appended at the end.
        if (position == -1 && newItem.getHead()) {
            int insertAt = getItems().indexOf(sectionItems.get(0));
            insertItem(insertAt, newItem);
        } else if (position == -1) {
            addItem(newItem);
        } else {
            setItem(position, newItem);
        }
        refresh();
    }
}
