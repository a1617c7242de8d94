/*
 * Represents one menu entry, or a category header when its type is negative, and turns starting it
 * into a permission-checked screen launch. startActivity works out a title and an order type id
 * from modelKey, then branches on the type code. New orders, order queries, reports and warnings
 * first load a named settings map through ConfigLoader and finish in a callback helper, while
 * audits open at once. Each helper picks the activity from a key-to-class map, sets a className
 * extra naming the fragment to host, and either starts the intent or shows the forbidden message.
 * Items also form a parent-child tree, where setChoice keeps each parent's chosen-child count and
 * check box in step.
 */
package entry;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CheckBox;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.CommonAuditList;
import com.fensatra.t1fxzyb.activity.BaseActivity;

import fragments.PartnerCostList;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.report.BillQueryFragment;
import app.report.DayOutTimeFragment;
import app.report.BillFilterFragment4;
import app.report.DeliveryDateStatFragment;
import app.report.ReceivablePayableFilterFragment;
import app.report.StockSearchFragment;
import app.report.BillSearchFragment;
import app.report.BillFilterFragment;
import app.report.BillFilterFragment7;
import app.report.BranchStockFragment;
import app.report.BillTypeFilterFragment;
import app.report.BranchReconcileFragment;
import app.report.GoodsStatisticFragment2;
import app.report.BillListFragment2;
import app.report.BranchOrderFragment;
import app.report.ConfirmOrderQueryFragment;
import app.report.GoodsReceiptStatFragment;
import app.report.StockExecutionFragment;
import app.report.BillFilterFragment6;
import app.report.SalesSummaryFilterFragment;
import app.report.OrderUploadFragment;
import app.report.BillFragment;
import app.report.OrderFilterFragment;
import app.report.BaseScanFragment;
import app.report.GoodsOrganizeStatFragment;
import app.report.OrderSearchFragment2;
import app.report.SerialStateFragment;
import app.report.BillFilterFragment3;
import app.report.OrderTrackingFragment;
import app.report.SalesExecFragment;
import app.report.OrderSearchFragment;
import app.report.OrderStatisticFragment;
import app.report.SalesReceiptSummaryFragment;
import app.report.StaffPurchaseStatFragment2;

import app.util.DialogUtils;
import support.OrderTypes;
import app.util.ConfigLoader;
import app.util.AppUtils;

/**
 * A menu entry (or a category title) that opens the matching screen when started.
 */
public class ShowItemKeys implements Parcelable, Serializable {
  /**
   * Type codes that startActivity switches on. TITLE is the only negative one, which is what
   * isTitle tests. Codes below 3 take their title from the titles map, while WARNING and AUDIT use
   * modelKey itself as the title.
   */
  public static final int AUDIT = 4;
  public static final int NEW_ORDER = 0;
  public static final int ORDER_QUERY = 1;
  public static final int REPORT = 2;
  public static final int TITLE = -1;
  public static final int WARNING = 3;
  /**
   * Holds five labels, kept as escaped literals.
   */
  public static final String[] CATEGORIES = {"\u5355\u636e\u65b0\u589e", "\u4e1a\u52a1\u67e5\u8be2",
      "\u5176\u5b83\u4fe1\u606f", "\u9884\u8b66", "\u5ba1\u6838"};
  /**
   * Android looks up this static field by name to rebuild instances from a Parcel. Only type and
   * modelKey come back, so resId, title, index, parent and the choice counters start at their
   * defaults.
   */
  public static final Parcelable.Creator<ShowItemKeys> CREATOR = new Parcelable.Creator<ShowItemKeys>() {
    @Override
    public ShowItemKeys createFromParcel(final Parcel parcel) {
      return new ShowItemKeys(parcel);
    }

    @Override
    public ShowItemKeys[] newArray(final int size) {
      return new ShowItemKeys[size];
    }
  };

  /**
   * Check box currently showing this item's state. setChoice updates it, and bindCheckBox replaces
   * it.
   */
  private CheckBox box;
  /**
   * Number of children under this item. A parent counts as chosen only once count reaches this
   * value.
   */
  private int childSize;
  /**
   * Number of chosen children. setChoice on a child changes it by one and clamps it at childSize.
   */
  private int count;
  private boolean isChoice;
  private String title;
  private ShowItemKeys parent = null;
  /**
   * Cached icon id, where 0 means not yet resolved. If a lookup finds nothing it stays 0, so
   * getDrawableId tries again on the next call.
   */
  private int resId;
  private int type;
  private final String modelKey;
  /**
   * Position of modelKey in the list given to the list constructor. It is set only for types above
   * 2 and is -1 when the key is absent.
   */
  private int index;

  /**
   * Reads the fields in the same order writeToParcel writes them (type, then modelKey). Changing
   * one side without the other corrupts the item.
   */
  public ShowItemKeys(final Parcel parcel) {
    type = parcel.readInt();
    modelKey = parcel.readString();
  }

  /**
   * Presets the icon id, so getDrawableId returns it without a lookup whenever it is non-zero.
   */
  public ShowItemKeys(final int resId, final int type, final String modelKey) {
    this.resId = resId;
    this.type = type;
    this.modelKey = modelKey;
  }

  public ShowItemKeys(final int type, final String modelKey) {
    this.type = type;
    this.modelKey = modelKey;
  }

  public ShowItemKeys(final List<String> list, final int type, final String modelKey) {
    this.type = type;
    this.modelKey = modelKey;
    // Only warning and audit items (types 3 and 4) need a list position, because getDrawableId
    // builds their raw resource name from index.
    if (type > 2) {
      index = list.indexOf(modelKey);
    }
  }

  /**
   * Runs once the "systemconfig" settings for this order type have loaded. Order types 135 and 136
   * pass only when one of two config flags is set. Type 14 is then refused if either of two other
   * flags is set. Example: id 135 with both flags false reaches the final else branch and shows a
   * message. Id 20 passes the first test and opens the bill through ConfigLoader.openBill.
   */
  private static void openNewOrderIfAllowed(final int orderTypeId, final BaseScanFragment fragment, final String title,
      final ConfigLoader.PermissionMap config) {
    if (orderTypeId != 136 && orderTypeId != 135
        || AppUtils.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))
        || AppUtils.toBoolean(config.get("\u8fdb\u8d27\u7acb\u8d26\u65b9\u5f0f"))) {
      if (orderTypeId == 14 && AppUtils.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))) {
        DialogUtils.showMessage(fragment.getContext(),
            "\u5df2\u542f\u7528\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
      } else if (orderTypeId == 14 && AppUtils.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u7c7b\u578b"))) {
        DialogUtils.showMessage(fragment.getContext(),
            "\u5df2\u542f\u7528\u53d1\u7968\u7acb\u8d26\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
      } else {
        // Casts the fragment's context, so the hosting activity must be a BaseActivity.
        ConfigLoader.openBill((BaseActivity) fragment.getContext(), orderTypeId, title, null);
      }
    } else {
      DialogUtils.showMessage(fragment.getContext(),
          "\u672a\u542f\u7528\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
    }
  }

  /**
   * Receives the merged order-type, system and order settings built in startActivity. Permission
   * comes from permissions under modelKey, except "lx", which is always allowed. Known keys pick a
   * fixed fragment. Any other key falls to the order-type rules, which may throw
   * IllegalAccessException before anything is started.
   */
  private static void openOrderQuery(final String modelKey, final Intent intent, final BaseScanFragment fragment,
      final ConfigLoader.PermissionMap permissions, final int orderTypeId, final ConfigLoader.PermissionMap config) {
    try {
      final Class<?> activityClass = (Class<?>) AppUtils.getActivityClasses().get(modelKey);
      // Keys without their own activity in the map open the generic BaseFragmentActivity, which
      // hosts the fragment named by the className extra.
      intent.setClass(fragment.requireContext(), activityClass == null ? BaseFragmentActivity.class : activityClass);
      boolean allowed = AppUtils.toBoolean(permissions.get(modelKey));
      switch (modelKey) {
        case "xsddqcgzb":
          intent.putExtra("className", OrderTrackingFragment.class.getCanonicalName());
          break;
        case "lx":
          intent.putExtra("className", OrderUploadFragment.class.getCanonicalName());
          allowed = true;
          break;
        case "ckyhd":
          intent.putExtra("className", BillQueryFragment.class.getCanonicalName());
          break;
        case "flyhd":
          intent.putExtra("className", BillSearchFragment.class.getCanonicalName());
          break;
        case "pdcjd":
          intent.putExtra("className", OrderFilterFragment.class.getCanonicalName());
          break;
        case "xsdyh":
          if (AppUtils.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))) {
            // Replaces the ordertypeid extra that startActivity already put on this intent, so the
            // query runs with 136 or 1 instead of this item's own id.
            intent.putExtra("ordertypeid", 136);
          } else {
            intent.putExtra("ordertypeid", 1);
          }
          intent.putExtra("className", OrderSearchFragment.class.getCanonicalName());
          break;
        case "xsddzxqk":
          intent.putExtra("className", SalesExecFragment.class.getCanonicalName());
          break;
        default:
          // The three guards below throw a checked exception. The catch at the end rethrows it
          // through sneakyThrow, so this method needs no throws clause.
          if (config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f") && orderTypeId == 14) {
            throw new IllegalAccessException("\u5df2\u542f\u7528\u9500\u552e\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
          }
          // Types 136 and 135 are refused only when both flags are false. Setting either flag lets
          // both types through.
          if (!AppUtils.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))
              && !AppUtils.toBoolean(config.get("\u8fdb\u8d27\u7acb\u8d26\u65b9\u5f0f")) && orderTypeId == 136) {
            throw new IllegalAccessException("\u672a\u542f\u7528\u9500\u552e\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
          }
          if (!AppUtils.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))
              && !AppUtils.toBoolean(config.get("\u8fdb\u8d27\u7acb\u8d26\u65b9\u5f0f")) && orderTypeId == 135) {
            throw new IllegalAccessException("\u672a\u542f\u7528\u8fdb\u8d27\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
          }
          // The order-family checks run in order and the first match wins. Types in no family open
          // BillFragment.
          if (OrderTypes.isEntryOrderType(orderTypeId)) {
            intent.putExtra("className", BillFragment.class.getCanonicalName());
            break;
          }
          if (OrderTypes.isDdOrderType(orderTypeId)) {
            intent.putExtra("className", BillFilterFragment4.class.getCanonicalName());
            break;
          }
          if (OrderTypes.isSheetOrderType(orderTypeId)) {
            intent.putExtra("className", StockSearchFragment.class.getCanonicalName());
            break;
          }
          if (OrderTypes.isTicketOrderType(orderTypeId)) {
            intent.putExtra("className", OrderSearchFragment2.class.getCanonicalName());
            break;
          }
          intent.putExtra("className", BillFragment.class.getCanonicalName());
          break;
      }
      // Reached after every case that breaks. The throwing guards skip both the launch and this
      // message.
      if (allowed) {
        fragment.startActivity(intent);
      } else {
        DialogUtils.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
      }
    } catch (Throwable e) {
      // passes the checked exceptions on to the caller's error handler unchanged
      throw sneakyThrow(e);
    }
  }

  /**
   * Runs once the "ordergoods" settings have loaded. Each case names the fragment to host and, for
   * some keys, also requires a named config flag through &=, so both the user permission and the
   * flag must be true. Keys with no case, like "kc" and "vip" which set no className, rely on the
   * activity class from the map.
   */
  private void openReport(final String modelKey, final Intent intent, final BaseScanFragment fragment,
      final ConfigLoader.PermissionMap permissions, final ConfigLoader.PermissionMap config) {
    final Class<?> activityClass = (Class<?>) AppUtils.getActivityClasses().get(modelKey);
    // Set before the switch so the "xs" case can overwrite it with its own label.
    intent.putExtra("name", getTitleName());
    intent.setClass(fragment.requireContext(), activityClass == null ? BaseFragmentActivity.class : activityClass);
    boolean allowed = AppUtils.toBoolean(permissions.get(modelKey));
    switch (modelKey) {
      case "spjgyhtj":
        intent.putExtra("className", GoodsOrganizeStatFragment.class.getCanonicalName());
        break;
      case "jgfhphb":
        intent.putExtra("className", BillFilterFragment7.class.getCanonicalName());
        break;
      case "jgyhdcx":
        intent.putExtra("className", BillListFragment2.class.getCanonicalName());
        break;
      case "dwysyf":
        intent.putExtra("className", ReceivablePayableFilterFragment.class.getCanonicalName());
        // Here and in the other cases that call config.get directly, the Boolean is unboxed rather
        // than passed through AppUtils.toBoolean.
        allowed &= config.get("\u5355\u4f4d\u5e94\u6536\u5e94\u4ed8");
        break;
      case "jgkcfb":
        intent.putExtra("className", BranchStockFragment.class.getCanonicalName());
        break;
      case "jgwldz":
        intent.putExtra("className", BranchReconcileFragment.class.getCanonicalName());
        break;
      case "jgxsfb":
        intent.putExtra("className", GoodsStatisticFragment2.class.getCanonicalName());
        break;
      case "xlhztb":
        intent.putExtra("className", SerialStateFragment.class.getCanonicalName());
        allowed &= config.get("\u5e8f\u5217\u53f7\u72b6\u6001\u8868");
        break;
      case "xsdzcx":
        intent.putExtra("className", OrderStatisticFragment.class.getCanonicalName());
        intent.putExtra("title", getTitleName());
        allowed &= config.get("\u9500\u552e\u5bf9\u8d26\u67e5\u8be2");
        break;
      case "xsskhz":
        intent.putExtra("className", SalesReceiptSummaryFragment.class.getCanonicalName());
        break;
      case "zycgjh":
        intent.putExtra("className", StaffPurchaseStatFragment2.class.getCanonicalName());
        allowed &= config.get("\u804c\u5458\u8fdb\u8d27\u7edf\u8ba1");
        break;
      case "jgyhqrdcl":
        intent.putExtra("className", BranchOrderFragment.class.getCanonicalName());
        break;
      case "jgyhqrdcx":
        intent.putExtra("className", ConfirmOrderQueryFragment.class.getCanonicalName());
        break;
      case "jgfhmxtj":
        intent.putExtra("className", BillFilterFragment.class.getCanonicalName());
        break;
      case "kc":
        allowed &= AppUtils.toBoolean(config.get("\u5e93\u5b58\u72b6\u51b5\u8868"));
        break;
      case "kh":
        intent.putExtra("title", "\u5f80\u6765\u5355\u4f4d\u5217\u8868");
        allowed &= AppUtils.toBoolean(config.get("\u5f80\u6765\u5355\u4f4d"));
        break;
      case "sp":
        intent.putExtra("title", "\u5546\u54c1\u4fe1\u606f\u5217\u8868");
        // Because && binds tighter than ||, this is allowed &= (first flag || second flag). Either
        // flag is enough, but the user permission is still required.
        allowed &= AppUtils.toBoolean(config.get("\u5546\u54c1\u4fe1\u606f\u67e5\u770b"))
            || AppUtils.toBoolean(config.get("\u5546\u54c1\u4fe1\u606f"));
        break;
      case "xs":
        intent.putExtra("className", BillFilterFragment3.class.getCanonicalName());
        intent.putExtra("title", "\u9500\u552e\u660e\u7ec6");
        intent.putExtra("name", "\u9500\u552e\u660e\u7ec6");
        allowed &= AppUtils.toBoolean(config.get("\u9500\u552e\u660e\u7ec6\u7edf\u8ba1"));
        break;
      case "vip":
        allowed &= AppUtils.toBoolean(config.get("\u4f1a\u5458\u5361\u4fe1\u606f"));
        break;
      case "jgshmxtj":
        intent.putExtra("className", BillTypeFilterFragment.class.getCanonicalName());
        break;
      case "jgzdxshzb":
        intent.putExtra("className", SalesSummaryFilterFragment.class.getCanonicalName());
        break;
      case "jgyhzxqk":
        intent.putExtra("className", StockExecutionFragment.class.getCanonicalName());
        break;
      case "jgysyfcx":
        intent.putExtra("className", BillFilterFragment6.class.getCanonicalName());
        break;
      case "wldwfytj":
        intent.putExtra("className", PartnerCostList.class.getCanonicalName());
        intent.putExtra("title", "\u5f80\u6765\u5355\u4f4d\u8d39\u7528\u7edf\u8ba1");
        allowed &= config.get("\u5f80\u6765\u5355\u4f4d\u8d39\u7528\u7edf\u8ba1");
        break;
      case "jgyhqrdzxqk":
        intent.putExtra("className", GoodsReceiptStatFragment.class.getCanonicalName());
        break;
      default:
        break;
    }
    if (allowed) {
      fragment.startActivity(intent);
    } else {
      DialogUtils.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
    }
  }

  /**
   * Runs after a second "ordergoods" load started by openWarning. It needs three things: the
   * delivery-date flag in the earlier config, a flag in the newly loaded orderConfig, and the "yj"
   * permission. The intent already carries the class and title set in openWarning.
   */
  private static void openDeliveryWarning(final ConfigLoader.PermissionMap config, final ConfigLoader.PermissionMap permissions,
      final Intent intent, final BaseScanFragment fragment, final ConfigLoader.PermissionMap orderConfig) {
    if (config.get("\u4ea4\u8d27\u65e5\u671f\u62a5\u8b66") && AppUtils.toBoolean(orderConfig.get("\u8ba2\u5355\u67e5\u8be2"))
        && AppUtils.toBoolean(permissions.get("yj"))) {
      intent.putExtra("className", DeliveryDateStatFragment.class.getCanonicalName());
      fragment.startActivity(intent);
    } else {
      DialogUtils.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
    }
  }

  /**
   * Every warning starts as not allowed. Each case sets allowed from a config flag, and all of
   * them also need the "yj" permission checked at the end. The delivery-date case hands off to
   * openDeliveryWarning and returns early, so the final check here does not run for it.
   */
  private static void openWarning(final String modelKey, final Intent intent, final BaseScanFragment fragment,
      final String title, final ConfigLoader.PermissionMap permissions, final ConfigLoader.PermissionMap config) {
    final Class<?> activityClass = (Class<?>) AppUtils.getActivityClasses().get(modelKey);
    intent.setClass(fragment.requireContext(), activityClass == null ? BaseFragmentActivity.class : activityClass);
    intent.putExtra("title", title);
    boolean allowed = false;
    switch (modelKey) {
      case "\u8fdb\u8d27\u8ba2\u5355\u62a5\u8b66":
        // Fixed order type, isorder and callno extras for this warning. The sales-order case below
        // uses 6 instead of 5.
        intent.putExtra("ordertypeid", 5);
        intent.putExtra("isorder", 2);
        intent.putExtra("callno", 5);
        allowed = config.get(modelKey);
        break;
      case "\u5ba2\u6237\u65e0\u4ea4\u6613\u9884\u8b66":
        intent.putExtra("className", DayOutTimeFragment.class.getCanonicalName());
        allowed = config.get("\u5ba2\u6237\u65e0\u4ea4\u6613\u63d0\u9192");
        break;
      case "\u4ea4\u8d27\u65e5\u671f\u62a5\u8b66":
        new ConfigLoader(fragment, "ordergoods")
            .loadWithCallback(orderConfig -> openDeliveryWarning(config, permissions, intent, fragment, orderConfig));
        return;
      case "\u9500\u552e\u8ba2\u5355\u62a5\u8b66":
        intent.putExtra("ordertypeid", 6);
        intent.putExtra("isorder", 2);
        intent.putExtra("callno", 6);
        allowed = config.get(modelKey);
        break;
      default:
        // the first setting whose name contains the key decides
        for (final Map.Entry<String, Boolean> entry : config.entrySet()) {
          if (entry.getKey().contains(modelKey)) {
            allowed = entry.getValue().booleanValue();
            break;
          }
        }
        break;
    }
    if (allowed && AppUtils.toBoolean(permissions.get("yj"))) {
      fragment.startActivity(intent);
    } else {
      DialogUtils.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
    }
  }

  /**
   * Keeps a reference to the box so later setChoice calls update it. It is checked from
   * isChoice(), so a parent shows as checked only when all its children are chosen.
   */
  public void bindCheckBox(final CheckBox box) {
    this.box = box;
    box.setChecked(isChoice());
  }

  /**
   * Equality uses type and modelKey only, so an item read back from a Parcel equals the one
   * written.
   */
  @Override
  public boolean equals(final Object o) {
    if (o instanceof ShowItemKeys) {
      final ShowItemKeys keys = (ShowItemKeys) o;
      return keys.getType() == type && keys.getModelKey().equals(modelKey);
    }
    return false;
  }

  /**
   * Resolves the icon once and caches it in resId. Types below 3, titles included, use the
   * lower-cased modelKey as a drawable name. Audits (type 4) first look for a titles-map entry
   * whose value equals modelKey and use its key as the drawable name. Because the loop does not
   * stop, the last match wins. Otherwise they fall back to a raw resource built from "audit" and
   * index + 1 (index 2 gives join("audit", 3)). Warnings use "warn" and index unchanged.
   */
  public int getDrawableId(final Context context) {
    if (resId == 0) {
      final int type = this.type;
      if (type < 3) {
        resId = context.getResources()
            .getIdentifier(modelKey.toLowerCase(Locale.CHINA), "drawable", context.getPackageName());
      } else {
        final String prefix = type == 4 ? "audit" : "warn";
        if (type == 4) {
          for (final Map.Entry<String, String> entry : OrderTypes.getTitles().entrySet()) {
            if (modelKey.equals(entry.getValue())) {
              resId = context.getResources()
                  .getIdentifier(entry.getKey(), "drawable", context.getPackageName());
            }
          }
          // getIdentifier returns 0 when no resource has that name, so this fallback runs whenever
          // the title lookup found nothing.
          if (resId <= 0) {
            resId = context.getResources()
                .getIdentifier(OrderTypes.join(new Serializable[]{prefix, index + 1}), "raw",
                    context.getPackageName());
          }
        } else {
          resId = context.getResources()
              .getIdentifier(OrderTypes.join(new Serializable[]{prefix, index}), "raw", context.getPackageName());
        }
      }
    }
    return resId;
  }

  public String getModelKey() {
    return modelKey;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Computes the display title once and caches it. Menu entries of types 0–2 look it up by
   * modelKey in the titles map, while titles, warnings and audits show modelKey itself. A missing
   * map entry leaves title null, so the lookup repeats on the next call.
   */
  public String getTitleName() {
    if (title == null) {
      if (type < 3 && !isTitle()) {
        title = OrderTypes.getTitles().get(modelKey);
      } else {
        title = modelKey;
      }
    }
    return title;
  }

  public int getType() {
    return type;
  }

  /**
   * An item with no children has count and childSize both 0, so this reduces to its own flag. A
   * parent also needs every child chosen.
   */
  public boolean isChoice() {
    return isChoice && count == childSize;
  }

  public boolean isTitle() {
    return type < 0;
  }

  public void setChildSize(final int childSize) {
    this.childSize = childSize;
  }

  /**
   * Updates the parent's chosen-child count and may recurse upward. Example: parent childSize 3,
   * count 2. Choosing a third child gives count 3 >= 3, so the parent is chosen, and that in turn
   * counts toward its own parent. Unchoosing a child then drops count to 2, and since the parent
   * was chosen it is unchosen.
   */
  public void setChoice(final boolean isChoice) {
    this.isChoice = isChoice;
    final ShowItemKeys parent = this.parent;
    if (parent != null) {
      final boolean parentWasChosen = parent.isChoice();
      final int chosenCount = parent.count += isChoice ? 1 : -1;
      final int childSize = parent.childSize;
      if (chosenCount >= childSize) {
        // Clamps the count so repeated setChoice(true) calls on the same child cannot push it past
        // childSize.
        parent.count = childSize;
        parent.setChoice(true);
      } else if (parentWasChosen) {
        parent.setChoice(false);
      }
    }
    if (box != null) {
      // Shows the raw flag, whereas bindCheckBox uses isChoice(), which also requires all children
      // chosen.
      box.setChecked(isChoice);
    }
  }

  /**
   * Returns this so an item can be built and attached in one expression. The parent's childSize
   * must be set separately for its count to work.
   */
  public ShowItemKeys setParent(final ShowItemKeys parent) {
    this.parent = parent;
    return this;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public void setType(final int type) {
    this.type = type;
  }

  /**
   * Entry point for opening this item. Titles do nothing, and an invalid permission map shows a
   * re-login message instead. The title and orderTypeId come from OrderTypes maps before the
   * switch, and the Intent built here is captured by the callbacks that finish the launch once
   * settings arrive.
   */
  public void startActivity(final BaseScanFragment fragment, final ConfigLoader.PermissionMap permissions) {
    if (isTitle()) {
      return;
    }
    if (OrderTypes.isInvalid(permissions)) {
      DialogUtils.showMessage(fragment.getContext(), "\u6743\u9650\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u91cd\u767b\u9646");
      return;
    }
    final String modelKey = this.modelKey;
    final Intent intent = new Intent();
    final String title;
    if (this.type < 3) {
      title = OrderTypes.asString(OrderTypes.getTitles().get(modelKey));
    } else {
      title = modelKey;
    }
    final int orderTypeId = AppUtils.toInt(OrderTypes.getOrderTypeIds().get(title));
    switch (this.type) {
      case NEW_ORDER:
        // The item's own permission is required in every case. Order types in the DD family also
        // need "dd", and all others need "yw".
        if (AppUtils.toBoolean(permissions.get(modelKey))
            && (OrderTypes.isDdOrderType(orderTypeId) && AppUtils.toBoolean(permissions.get("dd"))
                || !OrderTypes.isDdOrderType(orderTypeId) && AppUtils.toBoolean(permissions.get("yw")))) {
          final ConfigLoader request = new ConfigLoader(fragment, "systemconfig");
          request.withTypeId(orderTypeId);
          request.loadWithCallback(config -> openNewOrderIfAllowed(orderTypeId, fragment, title, config));
          return;
        }
        DialogUtils.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
        break;
      case ORDER_QUERY: {
        intent.putExtra("name", title);
        intent.putExtra("ordertypeid", orderTypeId);
        intent.putExtra("inspector", title.contains("\u9a8c\u8d27"));
        // The three settings maps are loaded one after another with concatMap and merged with
        // putAll. On duplicate keys the later map wins, so "ordergoods" overrides "systemconfig",
        // which overrides "order_type_conf". Errors from the chain are shown with
        // DialogUtils.showError.
        final ConfigLoader request = new ConfigLoader(fragment, "order_type_conf");
        request.withTypeId(orderTypeId);
        // merges the order type, system and order settings before opening the screen
        request.getPermissions()
            .concatMap(flags -> new ConfigLoader(fragment, "systemconfig").withTypeId(orderTypeId).getPermissions()
                .map(config -> {
                  flags.putAll(config);
                  return flags;
                }))
            .concatMap(flags -> new ConfigLoader(fragment, "ordergoods").getPermissions()
                .map(config -> {
                  flags.putAll(config);
                  return flags;
                }))
            .subscribe(fragment.getLifecycle(),
                config -> openOrderQuery(modelKey, intent, fragment, permissions, orderTypeId, config),
                e -> DialogUtils.showError(fragment.getContext(), e));
        break;
      }
      case REPORT:
        new ConfigLoader(fragment, "ordergoods")
            .loadWithCallback(config -> openReport(modelKey, intent, fragment, permissions, config));
        break;
      case WARNING:
        new ConfigLoader(fragment, "ordergoods")
            .loadWithCallback(config -> openWarning(modelKey, intent, fragment, title, permissions, config));
        break;
      case AUDIT:
        // Audits skip the settings load and depend only on the "sh" permission. The list opens
        // with request code 0.
        if (AppUtils.toBoolean(permissions.get("sh"))) {
          intent.setClass(fragment.requireContext(), CommonAuditList.class);
          intent.putExtra("title", title);
          intent.putExtra("ordertypeid", orderTypeId);
          fragment.startActivityForCode(intent, 0);
        } else {
          DialogUtils.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
        }
        break;
      default:
        break;
    }
  }

  @Override
  public String toString() {
    return "ShowItemKeys{resId=" + resId + ", type=" + type + ", modelKey='" + modelKey + "'}";
  }

  /**
   * Writes only the two fields the Parcel constructor reads back, in the same order.
   */
  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    parcel.writeInt(type);
    parcel.writeString(modelKey);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The unchecked cast to T lets any Throwable, checked ones included, be thrown from a method
   * that declares none. The RuntimeException return type lets callers write "throw sneakyThrow(e)"
   * so the compiler treats that path as ending there. The method never actually returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
