/*
 * Binds the print-sheet layout. inflate builds the tree from print_sheet, and bind looks up
 * thirteen child views by id, one after another, before building one holder with the LinearLayout
 * root. The holder keeps a RadioGroup with two RadioButtons, a Spinner, a LinearLayout, an
 * EditText, a Button, four CheckBoxes, an ImageView and a second Button. Several fields are named
 * apart from their ids, so code that reads a field by name and code that tests a view id meet only
 * through the pairing done in bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.print_sheet}, written by hand in the form of a generated one.
 * The fields carry the ids PrintSettingsSheet.onClick / onModeChanged test (search, double_heigth, bold,
 * center, qrcode, image, confirm; imageRadio / textRadio).
 */
public final class PrintSheetBinding {
    private final LinearLayout rootView;

    /**
     * Each field's type is fixed by its cast in bind; a view of another class under the same id
     * throws a ClassCastException there, not a NullPointerException.
     */
    public final RadioGroup customerGroup;
    /**
     * Read from id imageRadio; textCheck below comes from textRadio.
     */
    public final RadioButton imageCheck;
    public final RadioButton textCheck;
    public final Spinner alignSpinner;
    public final LinearLayout textLayout;
    public final EditText contentEdit;
    /**
     * From id search; heightenCheck comes from double_heigth, qrCodeCheck from qrcode, imageView
     * from image and confirmButton from confirm.
     */
    public final Button searchButton;
    public final CheckBox heightenCheck;
    public final CheckBox boldCheck;
    public final CheckBox centerCheck;
    public final CheckBox qrCodeCheck;
    public final ImageView imageView;
    public final Button confirmButton;

    /**
     * Private: only bind creates instances, and only after every lookup has returned a view, so no
     * field is null.
     */
    private PrintSheetBinding(LinearLayout rootView, RadioGroup customerGroup, RadioButton imageCheck, RadioButton textCheck, Spinner alignSpinner, LinearLayout textLayout, EditText contentEdit, Button searchButton, CheckBox heightenCheck, CheckBox boldCheck, CheckBox centerCheck, CheckBox qrCodeCheck, ImageView imageView, Button confirmButton) {
        this.rootView = rootView;
        this.customerGroup = customerGroup;
        this.imageCheck = imageCheck;
        this.textCheck = textCheck;
        this.alignSpinner = alignSpinner;
        this.textLayout = textLayout;
        this.contentEdit = contentEdit;
        this.searchButton = searchButton;
        this.heightenCheck = heightenCheck;
        this.boldCheck = boldCheck;
        this.centerCheck = centerCheck;
        this.qrCodeCheck = qrCodeCheck;
        this.imageView = imageView;
        this.confirmButton = confirmButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static PrintSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the root gets the parent's layout params; a true attachToParent
        // then adds it, which needs a non-null parent.
        View root = inflater.inflate(R.layout.print_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PrintSheetBinding bind(View rootView) {
        // Holds the id being looked up. A break leaves it on the first view not found: with search
        // absent, the message names search even if later ids are also absent.
        int id = 0;
        missingId: {
            id = R.id.customerGroup;
            View customerGroup = rootView.findViewById(id);
            if (customerGroup == null) {
                break missingId;
            }
            id = R.id.imageRadio;
            View imageRadio = rootView.findViewById(id);
            if (imageRadio == null) {
                break missingId;
            }
            id = R.id.textRadio;
            View textRadio = rootView.findViewById(id);
            if (textRadio == null) {
                break missingId;
            }
            id = R.id.alignSpinner;
            View alignSpinner = rootView.findViewById(id);
            if (alignSpinner == null) {
                break missingId;
            }
            id = R.id.textLayout;
            View textLayout = rootView.findViewById(id);
            if (textLayout == null) {
                break missingId;
            }
            id = R.id.contentEdit;
            View contentEdit = rootView.findViewById(id);
            if (contentEdit == null) {
                break missingId;
            }
            id = R.id.search;
            View search = rootView.findViewById(id);
            if (search == null) {
                break missingId;
            }
            id = R.id.double_heigth;
            View double_heigth = rootView.findViewById(id);
            if (double_heigth == null) {
                break missingId;
            }
            id = R.id.bold;
            View bold = rootView.findViewById(id);
            if (bold == null) {
                break missingId;
            }
            id = R.id.center;
            View center = rootView.findViewById(id);
            if (center == null) {
                break missingId;
            }
            id = R.id.qrcode;
            View qrcode = rootView.findViewById(id);
            if (qrcode == null) {
                break missingId;
            }
            id = R.id.image;
            View image = rootView.findViewById(id);
            if (image == null) {
                break missingId;
            }
            id = R.id.confirm;
            View confirm = rootView.findViewById(id);
            if (confirm == null) {
                break missingId;
            }
            // The argument order must match the constructor's parameter order. The casts run only
            // here, after all thirteen lookups have succeeded.
            return new PrintSheetBinding((LinearLayout) rootView,
                    (RadioGroup) customerGroup,
                    (RadioButton) imageRadio,
                    (RadioButton) textRadio,
                    (Spinner) alignSpinner,
                    (LinearLayout) textLayout,
                    (EditText) contentEdit,
                    (Button) search,
                    (CheckBox) double_heigth,
                    (CheckBox) bold,
                    (CheckBox) center,
                    (CheckBox) qrcode,
                    (ImageView) image,
                    (Button) confirm);
        }
        // Reached only through a break, so id is the one whose findViewById returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
