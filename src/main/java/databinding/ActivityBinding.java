/*
 * Binds the activity layout, whose root is a DrawerLayout. bind looks up nine required views in a
 * fixed order and throws, naming the first id it cannot find. The constructor also binds the
 * listContainer part into listHolder.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.activity}, written by hand in the form of a generated one.
 * One layout for two screens: MenuSearchActivity (and its subclasses) finds its views by id in it
 * (toolbar, searchPartLayout, search_text, menu, scanAction, listContainer, containlist, totalcount,
 * drawerlayout, menulist); BlueToothPrinterSet reads the fields. resetButton carries the id reset that
 * BlueToothPrinterSet.onClick tests.
 */
public final class ActivityBinding {
    private final DrawerLayout rootView;

    /**
     * The nine view fields below are the ones bind requires; listHolder is not checked there.
     */
    public final RecyclerView recyclerView;
    public final Button saveAndUpload;
    public final Spinner printType;
    public final Spinner charset;
    /**
     * Found under the id reset, not resetButton.
     */
    public final Button resetButton;
    public final EditText printNum;
    public final EditText blankNum;
    public final EditText headerBlankNum;
    public final CheckBox erasure;
    /** The listContainer part (the list of MenuSearchActivity screens). */
    public final binding.ListHolder listHolder;

    private ActivityBinding(DrawerLayout rootView, RecyclerView recyclerView, Button saveAndUpload, Spinner printType, Spinner charset, Button resetButton, EditText printNum, EditText blankNum, EditText headerBlankNum, CheckBox erasure) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.saveAndUpload = saveAndUpload;
        this.printType = printType;
        this.charset = charset;
        this.resetButton = resetButton;
        this.printNum = printNum;
        this.blankNum = blankNum;
        this.headerBlankNum = headerBlankNum;
        this.erasure = erasure;
        // The lookup searches from the root, so it needs bind's cast root and can run only after
        // rootView is set.
        this.listHolder = binding.ListHolder.bind(rootView.findViewById(R.id.listContainer));
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is always inflated unattached and added by hand only when asked, so parent must
        // not be null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityBinding bind(View rootView) {
        int id = 0;
        // Each lookup sets id before testing, so the error names exactly the view that failed, in
        // this order: recyclerView, saveAndUpload, printType, charset, reset, printNum, blankNum,
        // headerBlankNum, erasure.
        missingId: {
            id = R.id.recyclerView;
            View recyclerView = rootView.findViewById(id);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.saveAndUpload;
            View saveAndUpload = rootView.findViewById(id);
            if (saveAndUpload == null) {
                break missingId;
            }
            id = R.id.printType;
            View printType = rootView.findViewById(id);
            if (printType == null) {
                break missingId;
            }
            id = R.id.charset;
            View charset = rootView.findViewById(id);
            if (charset == null) {
                break missingId;
            }
            // The reset view is passed in the resetButton position of the constructor.
            id = R.id.reset;
            View reset = rootView.findViewById(id);
            if (reset == null) {
                break missingId;
            }
            id = R.id.printNum;
            View printNum = rootView.findViewById(id);
            if (printNum == null) {
                break missingId;
            }
            id = R.id.blankNum;
            View blankNum = rootView.findViewById(id);
            if (blankNum == null) {
                break missingId;
            }
            id = R.id.headerBlankNum;
            View headerBlankNum = rootView.findViewById(id);
            if (headerBlankNum == null) {
                break missingId;
            }
            id = R.id.erasure;
            View erasure = rootView.findViewById(id);
            if (erasure == null) {
                break missingId;
            }
            // The casts assume the layout's views have these types, and a mismatch throws
            // ClassCastException instead of the missing-id error.
            return new ActivityBinding((DrawerLayout) rootView,
                    (RecyclerView) recyclerView,
                    (Button) saveAndUpload,
                    (Spinner) printType,
                    (Spinner) charset,
                    (Button) reset,
                    (EditText) printNum,
                    (EditText) blankNum,
                    (EditText) headerBlankNum,
                    (CheckBox) erasure);
        }
        // getResourceName turns the stored id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
