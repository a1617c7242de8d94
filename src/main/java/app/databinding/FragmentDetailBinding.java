/*
 * Binds the fragment_detail layout to one object that holds thirty required views plus an
 * unchecked totalRow, under every name the goods pages use. inflate creates the layout and hands
 * it to bind. bind looks up each required id in a fixed order and stops at the first missing one
 * with a NullPointerException that names it. Otherwise it casts each view and passes it by
 * position to the private constructor, which stores some views in several fields and fills the
 * derived ones. Aliased fields hold the same object, so text set through countView also shows
 * through totalText and quantityTotal.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.fensatra.pro.R;

/**
 * View binding of {@code R.layout.fragment_detail}, written by hand in the form of a generated one.
 * Several fields name the same view: the subclasses of BaseDetailFragment read it under different names
 * (list / listView = recyclerView; countText / countView = totalText; countLabel / itemCountView =
 * itemCountText; amountText = amountView; importLayout / button5 = importDdLayout; bottomContainer /
 * contentContainer / container = bottomSheet). button1..button5 carry the ids the click handlers test:
 * singleadd, multadd, scan, pointslayout, importDdLayout.
 */
public final class FragmentDetailBinding {
    /**
     * This is the CoordinatorLayout root, reached only through getRoot. bind casts whatever view
     * it is given, so any other root type throws ClassCastException.
     */
    private final CoordinatorLayout rootView;

    public final LinearLayout bottomSheet;
    public final LinearLayout bottomContainer;
    public final LinearLayout contentContainer;
    public final LinearLayout container;
    /**
     * bottomBar is a required LinearLayout of its own, not another name for bottomSheet.
     */
    public final LinearLayout bottomBar;
    public final ImageView arrow;
    /**
     * recyclerView, list and listView hold one RecyclerView, so an adapter set through one name is
     * the adapter of all three.
     */
    public final RecyclerView recyclerView;
    public final RecyclerView list;
    public final RecyclerView listView;
    public final TextView emptyView;
    public final RelativeLayout relativeLayout;
    /**
     * button1 to button4 are TextViews but button5 is a LinearLayout, so code that treats all five
     * alike can only use View methods on them.
     */
    public final TextView button1;
    public final TextView button2;
    public final TextView button3;
    public final TextView button4;
    public final LinearLayout button5;
    public final LinearLayout importDdLayout;
    public final LinearLayout importLayout;
    public final TextView titleText;
    public final TextView importButton;
    /**
     * totalText, countText and countView are one text view, and quantityTotal is a fourth name for
     * it.
     */
    public final TextView totalText;
    public final TextView countText;
    public final TextView countView;
    public final TextView itemCountText;
    public final TextView countLabel;
    public final TextView itemCountView;
    public final EditText preferentialInput;
    public final LinearLayout amountLayout;
    public final TextView labelView;
    public final TextView amountView;
    public final TextView amountText;
    public final LinearLayout hideView;
    public final TextView costView;
    public final LinearLayout fixedSection;
    public final LinearLayout secondSection;
    public final LinearLayout extraView;
    public final LinearLayout footer;
    public final LinearLayout headerContainer;
    public final LinearLayout tabHeader;
    public final TextView subjectLabel;
    public final LinearLayout actionView;
    public final LinearLayout bottomLayout;
    /** The row of totalText, the row of amountView (amountLayout) and the root. */
    public final LinearLayout totalRow;
    /**
     * amountRow is copied in the constructor from amountLayout and is not looked up again.
     */
    public final LinearLayout amountRow;
    /**
     * coordinator holds bottomSheet, not the CoordinatorLayout root; the root is reachable only
     * through getRoot.
     */
    public final LinearLayout coordinator;
    /** totalText (数量合计) and itemCountText (条目数量) under the names the goods pages use. */
    public final TextView quantityTotal;
    public final TextView itemCount;

    /**
     * Arguments are matched by position, so this parameter order and the argument list in bind
     * must change together. A shifted entry could put the amountView text view into labelView with
     * no compile error, because both are TextViews.
     */
    private FragmentDetailBinding(CoordinatorLayout rootView, LinearLayout bottomSheet, LinearLayout bottomContainer, LinearLayout contentContainer, LinearLayout container, LinearLayout bottomBar, ImageView arrow, RecyclerView recyclerView, RecyclerView list, RecyclerView listView, TextView emptyView, RelativeLayout relativeLayout, TextView button1, TextView button2, TextView button3, TextView button4, LinearLayout button5, LinearLayout importDdLayout, LinearLayout importLayout, TextView titleText, TextView importButton, TextView totalText, TextView countText, TextView countView, TextView itemCountText, TextView countLabel, TextView itemCountView, EditText preferentialInput, LinearLayout amountLayout, TextView labelView, TextView amountView, TextView amountText, LinearLayout hideView, TextView costView, LinearLayout fixedSection, LinearLayout secondSection, LinearLayout extraView, LinearLayout footer, LinearLayout headerContainer, LinearLayout tabHeader, TextView subjectLabel, LinearLayout actionView, LinearLayout bottomLayout) {
        this.rootView = rootView;
        this.bottomSheet = bottomSheet;
        this.bottomContainer = bottomContainer;
        this.contentContainer = contentContainer;
        this.container = container;
        this.bottomBar = bottomBar;
        this.arrow = arrow;
        this.recyclerView = recyclerView;
        this.list = list;
        this.listView = listView;
        this.emptyView = emptyView;
        this.relativeLayout = relativeLayout;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.importDdLayout = importDdLayout;
        this.importLayout = importLayout;
        this.titleText = titleText;
        this.importButton = importButton;
        this.totalText = totalText;
        this.countText = countText;
        this.countView = countView;
        this.itemCountText = itemCountText;
        this.countLabel = countLabel;
        this.itemCountView = itemCountView;
        this.preferentialInput = preferentialInput;
        this.amountLayout = amountLayout;
        this.labelView = labelView;
        this.amountView = amountView;
        this.amountText = amountText;
        this.hideView = hideView;
        this.costView = costView;
        this.fixedSection = fixedSection;
        this.secondSection = secondSection;
        this.extraView = extraView;
        this.footer = footer;
        this.headerContainer = headerContainer;
        this.tabHeader = tabHeader;
        this.subjectLabel = subjectLabel;
        this.actionView = actionView;
        this.bottomLayout = bottomLayout;
        // totalRow is looked up here instead of being checked in bind. It is null when the layout
        // lacks R.id.totalRow, and no exception is raised for it.
        this.totalRow = rootView.findViewById(R.id.totalRow);
        // These derived fields copy parameters that are already stored, so they share objects with
        // amountLayout, bottomSheet, totalText and itemCountText.
        this.amountRow = amountLayout;
        this.coordinator = bottomSheet;
        this.quantityTotal = totalText;
        this.itemCount = itemCountText;
    }

    /**
     * This returns the same CoordinatorLayout that bind received or that inflate created.
     */
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * The root is inflated without attaching so that it gets the parent's layout params. It is
     * added to the parent only when attachToParent is true, and a null parent then fails in
     * addView.
     */
    public static FragmentDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * bind checks thirty ids in the order below, and the first missing one decides the message.
     * For example, if both arrow and scan are absent, only arrow is named.
     */
    public static FragmentDetailBinding bind(View rootView) {
        // id holds the last id tried and is set before every break, so its initial 0 never reaches
        // getResourceName.
        int id = 0;
        missingId: {
            // bottomSheet is found once here and later passed for four constructor parameters.
            id = R.id.bottomSheet;
            View bottomSheet = rootView.findViewById(id);
            if (bottomSheet == null) {
                break missingId;
            }
            id = R.id.bottomBar;
            View bottomBar = rootView.findViewById(id);
            if (bottomBar == null) {
                break missingId;
            }
            id = R.id.arrow;
            View arrow = rootView.findViewById(id);
            if (arrow == null) {
                break missingId;
            }
            id = R.id.recyclerView;
            View recyclerView = rootView.findViewById(id);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.emptyView;
            View emptyView = rootView.findViewById(id);
            if (emptyView == null) {
                break missingId;
            }
            id = R.id.relativeLayout;
            View relativeLayout = rootView.findViewById(id);
            if (relativeLayout == null) {
                break missingId;
            }
            id = R.id.singleadd;
            View singleadd = rootView.findViewById(id);
            if (singleadd == null) {
                break missingId;
            }
            id = R.id.multadd;
            View multadd = rootView.findViewById(id);
            if (multadd == null) {
                break missingId;
            }
            id = R.id.scan;
            View scan = rootView.findViewById(id);
            if (scan == null) {
                break missingId;
            }
            // pointslayout is cast to TextView in the return below, so the view under that id must
            // be a TextView.
            id = R.id.pointslayout;
            View pointslayout = rootView.findViewById(id);
            if (pointslayout == null) {
                break missingId;
            }
            id = R.id.importDdLayout;
            View importDdLayout = rootView.findViewById(id);
            if (importDdLayout == null) {
                break missingId;
            }
            id = R.id.titleText;
            View titleText = rootView.findViewById(id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.importButton;
            View importButton = rootView.findViewById(id);
            if (importButton == null) {
                break missingId;
            }
            id = R.id.totalText;
            View totalText = rootView.findViewById(id);
            if (totalText == null) {
                break missingId;
            }
            id = R.id.itemCountText;
            View itemCountText = rootView.findViewById(id);
            if (itemCountText == null) {
                break missingId;
            }
            // preferentialInput is cast to EditText; it is the only editable view this binding
            // checks.
            id = R.id.preferentialInput;
            View preferentialInput = rootView.findViewById(id);
            if (preferentialInput == null) {
                break missingId;
            }
            id = R.id.amountLayout;
            View amountLayout = rootView.findViewById(id);
            if (amountLayout == null) {
                break missingId;
            }
            id = R.id.labelView;
            View labelView = rootView.findViewById(id);
            if (labelView == null) {
                break missingId;
            }
            // amountView feeds both amountView and amountText, so text set through either shows in
            // the one view.
            id = R.id.amountView;
            View amountView = rootView.findViewById(id);
            if (amountView == null) {
                break missingId;
            }
            id = R.id.hideView;
            View hideView = rootView.findViewById(id);
            if (hideView == null) {
                break missingId;
            }
            id = R.id.costView;
            View costView = rootView.findViewById(id);
            if (costView == null) {
                break missingId;
            }
            id = R.id.fixedSection;
            View fixedSection = rootView.findViewById(id);
            if (fixedSection == null) {
                break missingId;
            }
            id = R.id.secondSection;
            View secondSection = rootView.findViewById(id);
            if (secondSection == null) {
                break missingId;
            }
            id = R.id.extraView;
            View extraView = rootView.findViewById(id);
            if (extraView == null) {
                break missingId;
            }
            id = R.id.footer;
            View footer = rootView.findViewById(id);
            if (footer == null) {
                break missingId;
            }
            id = R.id.headerContainer;
            View headerContainer = rootView.findViewById(id);
            if (headerContainer == null) {
                break missingId;
            }
            id = R.id.tabHeader;
            View tabHeader = rootView.findViewById(id);
            if (tabHeader == null) {
                break missingId;
            }
            id = R.id.subjectLabel;
            View subjectLabel = rootView.findViewById(id);
            if (subjectLabel == null) {
                break missingId;
            }
            id = R.id.actionView;
            View actionView = rootView.findViewById(id);
            if (actionView == null) {
                break missingId;
            }
            // bottomLayout is the last id checked, so reaching the return means all thirty were
            // found.
            id = R.id.bottomLayout;
            View bottomLayout = rootView.findViewById(id);
            if (bottomLayout == null) {
                break missingId;
            }
            // Each lookup is cast to the type of its constructor parameter. A view of another
            // class under one of these ids fails here with ClassCastException instead of the
            // missing-view exception.
            return new FragmentDetailBinding((CoordinatorLayout) rootView,
                    (LinearLayout) bottomSheet,
                    (LinearLayout) bottomSheet,
                    (LinearLayout) bottomSheet,
                    (LinearLayout) bottomSheet,
                    (LinearLayout) bottomBar,
                    (ImageView) arrow,
                    (RecyclerView) recyclerView,
                    (RecyclerView) recyclerView,
                    (RecyclerView) recyclerView,
                    (TextView) emptyView,
                    (RelativeLayout) relativeLayout,
                    (TextView) singleadd,
                    (TextView) multadd,
                    (TextView) scan,
                    (TextView) pointslayout,
                    (LinearLayout) importDdLayout,
                    (LinearLayout) importDdLayout,
                    (LinearLayout) importDdLayout,
                    (TextView) titleText,
                    (TextView) importButton,
                    (TextView) totalText,
                    (TextView) totalText,
                    (TextView) totalText,
                    (TextView) itemCountText,
                    (TextView) itemCountText,
                    (TextView) itemCountText,
                    (EditText) preferentialInput,
                    (LinearLayout) amountLayout,
                    (TextView) labelView,
                    (TextView) amountView,
                    (TextView) amountView,
                    (LinearLayout) hideView,
                    (TextView) costView,
                    (LinearLayout) fixedSection,
                    (LinearLayout) secondSection,
                    (LinearLayout) extraView,
                    (LinearLayout) footer,
                    (LinearLayout) headerContainer,
                    (LinearLayout) tabHeader,
                    (TextView) subjectLabel,
                    (LinearLayout) actionView,
                    (LinearLayout) bottomLayout);
        }
        // getResourceName turns the saved id into its full package:type/name form for the message.
        // The caller receives an unchecked NullPointerException, not a checked one.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
