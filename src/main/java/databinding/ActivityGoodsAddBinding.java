/*
 * Binds the goods-entry screen's views to typed fields in one pass, so callers never call
 * findViewById themselves. Either inflate overload builds the tree from
 * R.layout.activity_goods_add and hands its root to bind. bind looks up thirteen child ids in a
 * fixed order, casts each view and builds the binding. The first id not found ends the lookups
 * with a NullPointerException naming it. Callers keep the binding, reach views through its public
 * final fields, and attach getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.activity_goods_add}, written by hand in the form of a generated one.
 * unitLayout is the same view as barCodeLayout: PriceTableAdapter adds one barcode_item line to it per unit row,
 * and GoodsAddActivity reads the barCode field of each of its children.
 */
public final class ActivityGoodsAddBinding {
    /**
     * bind casts the view it receives to LinearLayout, so the layout's top element must be one or
     * bind throws ClassCastException.
     */
    private final LinearLayout rootView;

    public final LinearLayout headLayout;
    public final TextView category;
    public final EditText name;
    public final EditText code;
    public final EditText mnemonicCode;
    public final EditText alias;
    public final EditText spec;
    public final EditText model;
    public final EditText origin;
    public final Spinner goodsTypeSpinner;
    public final CheckBox autoFill;
    public final RecyclerView unitList;
    public final LinearLayout barCodeLayout;
    public final LinearLayout unitLayout;

    /**
     * Only bind calls this, and only after every lookup returned a view, so no field is null.
     */
    private ActivityGoodsAddBinding(LinearLayout rootView, LinearLayout headLayout, TextView category, EditText name, EditText code, EditText mnemonicCode, EditText alias, EditText spec, EditText model, EditText origin, Spinner goodsTypeSpinner, CheckBox autoFill, RecyclerView unitList, LinearLayout barCodeLayout, LinearLayout unitLayout) {
        this.rootView = rootView;
        this.headLayout = headLayout;
        this.category = category;
        this.name = name;
        this.code = code;
        this.mnemonicCode = mnemonicCode;
        this.alias = alias;
        this.spec = spec;
        this.model = model;
        this.origin = origin;
        this.goodsTypeSpinner = goodsTypeSpinner;
        this.autoFill = autoFill;
        this.unitList = unitList;
        this.barCodeLayout = barCodeLayout;
        this.unitLayout = unitLayout;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so nothing is attached and the caller places the root itself, for
     * example with setContentView.
     */
    public static ActivityGoodsAddBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attach false even when attaching, then adds the root by hand, so bind gets the
     * layout's own root rather than the parent. parent must be non-null when attachToParent is
     * true.
     */
    public static ActivityGoodsAddBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_goods_add, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityGoodsAddBinding bind(View rootView) {
        // Holds the id of the latest lookup; when one returns null the block is left with id still
        // naming that view.
        int id = 0;
        // Breaking out skips the constructor and falls through to the throw, and later lookups are
        // never tried. Example: if code is absent, headLayout, category and name pass, id becomes
        // R.id.code, and the message names code.
        missingId: {
            id = R.id.headLayout;
            View headLayout = rootView.findViewById(id);
            if (headLayout == null) {
                break missingId;
            }
            id = R.id.category;
            View category = rootView.findViewById(id);
            if (category == null) {
                break missingId;
            }
            id = R.id.name;
            View name = rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }
            id = R.id.code;
            View code = rootView.findViewById(id);
            if (code == null) {
                break missingId;
            }
            id = R.id.mnemonicCode;
            View mnemonicCode = rootView.findViewById(id);
            if (mnemonicCode == null) {
                break missingId;
            }
            id = R.id.alias;
            View alias = rootView.findViewById(id);
            if (alias == null) {
                break missingId;
            }
            id = R.id.spec;
            View spec = rootView.findViewById(id);
            if (spec == null) {
                break missingId;
            }
            id = R.id.model;
            View model = rootView.findViewById(id);
            if (model == null) {
                break missingId;
            }
            id = R.id.origin;
            View origin = rootView.findViewById(id);
            if (origin == null) {
                break missingId;
            }
            id = R.id.goodsTypeSpinner;
            View goodsTypeSpinner = rootView.findViewById(id);
            if (goodsTypeSpinner == null) {
                break missingId;
            }
            id = R.id.autoFill;
            View autoFill = rootView.findViewById(id);
            if (autoFill == null) {
                break missingId;
            }
            id = R.id.unitList;
            View unitList = rootView.findViewById(id);
            if (unitList == null) {
                break missingId;
            }
            // unitLayout gets no lookup of its own, so the layout needs no separate id for it.
            id = R.id.barCodeLayout;
            View barCodeLayout = rootView.findViewById(id);
            if (barCodeLayout == null) {
                break missingId;
            }
            return new ActivityGoodsAddBinding((LinearLayout) rootView,
                    (LinearLayout) headLayout,
                    (TextView) category,
                    (EditText) name,
                    (EditText) code,
                    (EditText) mnemonicCode,
                    (EditText) alias,
                    (EditText) spec,
                    (EditText) model,
                    (EditText) origin,
                    (Spinner) goodsTypeSpinner,
                    (CheckBox) autoFill,
                    (RecyclerView) unitList,
                    (LinearLayout) barCodeLayout,
                    (LinearLayout) barCodeLayout);
        }
        // Turns the numeric id back into its package:id/name form, so the message shows a resource
        // name rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
