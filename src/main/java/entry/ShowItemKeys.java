package entry;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CheckBox;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.CommonAuditList;
import com.fensatra.t1fxzyb.activity.HostActivity;

import fragments.PartnerCostList;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import screens.CkyhdFragment;
import screens.CustomerInactivityWarningFragment;
import screens.DdOrderFragment;
import screens.DeliveryDateWarningFragment;
import screens.DwysyfFragment;
import screens.EntryOrderFragment;
import screens.FlyhdFragment;
import screens.JgfhmxtjFragment;
import screens.JgfhphbFragment;
import screens.JgkcfbFragment;
import screens.JgshmxtjFragment;
import screens.JgwldzFragment;
import screens.JgxsfbFragment;
import screens.JgyhdcxFragment;
import screens.JgyhqrdclFragment;
import screens.JgyhqrdcxFragment;
import screens.JgyhqrdzxqkFragment;
import screens.JgyhzxqkFragment;
import screens.JgysyfcxFragment;
import screens.JgzdxshzbFragment;
import screens.LxFragment;
import screens.OrderFormFragment;
import screens.PdcjdFragment;
import screens.ScreenFragment;
import screens.SheetOrderFragment;
import screens.SpjgyhtjFragment;
import screens.TicketOrderFragment;
import screens.XlhztbFragment;
import screens.XsFragment;
import screens.XsddqcgzbFragment;
import screens.XsddzxqkFragment;
import screens.XsdyhFragment;
import screens.XsdzcxFragment;
import screens.XsskhzFragment;
import screens.ZycgjhFragment;

import support.Notifier;
import support.OrderTypes;
import support.SettingsRequest;
import support.Values;

/**
 * A menu entry (or a category title) that opens the matching screen when started.
 */
public class ShowItemKeys implements Parcelable, Serializable {
  public static final int AUDIT = 4;
  public static final int NEW_ORDER = 0;
  public static final int ORDER_QUERY = 1;
  public static final int REPORT = 2;
  public static final int TITLE = -1;
  public static final int WARNING = 3;
  public static final String[] CATEGORIES = {"\u5355\u636e\u65b0\u589e", "\u4e1a\u52a1\u67e5\u8be2",
      "\u5176\u5b83\u4fe1\u606f", "\u9884\u8b66", "\u5ba1\u6838"};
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

  private CheckBox box;
  private int childSize;
  private int count;
  private boolean isChoice;
  private String title;
  private ShowItemKeys parent = null;
  private int resId;
  private int type;
  private final String modelKey;
  private int index;

  /**
   * Fields must be read in the order writeToParcel writes them. Only type and modelKey cross the
   * parcel; the icon is looked up again, and title, parent and selection start empty.
   */
  public ShowItemKeys(final Parcel parcel) {
    type = parcel.readInt();
    modelKey = parcel.readString();
  }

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
    // Only WARNING and AUDIT items (types above 2) keep a list position, and only for picking
    // their raw icon. It is -1 when the key is absent from the list.
    if (type > 2) {
      index = list.indexOf(modelKey);
    }
  }

  private static void openNewOrderIfAllowed(final int orderTypeId, final ScreenFragment fragment, final String title,
      final SettingsRequest.Flags config) {
    // Order types 135 and 136 pass only when one of the two settings is on. Every other type
    // passes this gate unconditionally.
    if (orderTypeId != 136 && orderTypeId != 135
        || Values.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))
        || Values.toBoolean(config.get("\u8fdb\u8d27\u7acb\u8d26\u65b9\u5f0f"))) {
      // Type 14 is further blocked by either of two settings, each with its own message.
      if (orderTypeId == 14 && Values.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))) {
        Notifier.showMessage(fragment.getContext(),
            "\u5df2\u542f\u7528\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
      } else if (orderTypeId == 14 && Values.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u7c7b\u578b"))) {
        Notifier.showMessage(fragment.getContext(),
            "\u5df2\u542f\u7528\u53d1\u7968\u7acb\u8d26\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
      } else {
        SettingsRequest.openOrder((HostActivity) fragment.getContext(), orderTypeId, title, null);
      }
    } else {
      Notifier.showMessage(fragment.getContext(),
          "\u672a\u542f\u7528\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
    }
  }

  private static void openOrderQuery(final String modelKey, final Intent intent, final ScreenFragment fragment,
      final SettingsRequest.Flags permissions, final int orderTypeId, final SettingsRequest.Flags config) {
    try {
      final Class<?> activityClass = (Class<?>) Values.getActivityClasses().get(modelKey);
      // When no activity is registered for the key, the generic host is used. The fragment to show
      // is named through the className extra.
      intent.setClass(fragment.requireContext(), activityClass == null ? BaseFragmentActivity.class : activityClass);
      boolean allowed = Values.toBoolean(permissions.get(modelKey));
      switch (modelKey) {
        case "xsddqcgzb":
          intent.putExtra("className", XsddqcgzbFragment.class.getCanonicalName());
          break;
        case "lx":
          intent.putExtra("className", LxFragment.class.getCanonicalName());
          // This entry opens regardless of the permission flag.
          allowed = true;
          break;
        case "ckyhd":
          intent.putExtra("className", CkyhdFragment.class.getCanonicalName());
          break;
        case "flyhd":
          intent.putExtra("className", FlyhdFragment.class.getCanonicalName());
          break;
        case "pdcjd":
          intent.putExtra("className", PdcjdFragment.class.getCanonicalName());
          break;
        case "xsdyh":
          // This replaces the ordertypeid that startActivity already put on the intent. The choice
          // depends on one system setting.
          if (Values.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))) {
            intent.putExtra("ordertypeid", 136);
          } else {
            intent.putExtra("ordertypeid", 1);
          }
          intent.putExtra("className", XsdyhFragment.class.getCanonicalName());
          break;
        case "xsddzxqk":
          intent.putExtra("className", XsddzxqkFragment.class.getCanonicalName());
          break;
        default:
          // These throws replace opening the screen. The message travels with the exception, and
          // nothing is started.
          if (config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f") && orderTypeId == 14) {
            throw new IllegalAccessException("\u5df2\u542f\u7528\u9500\u552e\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
          }
          if (!Values.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))
              && !Values.toBoolean(config.get("\u8fdb\u8d27\u7acb\u8d26\u65b9\u5f0f")) && orderTypeId == 136) {
            throw new IllegalAccessException("\u672a\u542f\u7528\u9500\u552e\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
          }
          if (!Values.toBoolean(config.get("\u9500\u552e\u7acb\u8d26\u65b9\u5f0f"))
              && !Values.toBoolean(config.get("\u8fdb\u8d27\u7acb\u8d26\u65b9\u5f0f")) && orderTypeId == 135) {
            throw new IllegalAccessException("\u672a\u542f\u7528\u8fdb\u8d27\u4e1a\u52a1\u4e0e\u4ed3\u5e93\u5206\u5f00\u7ba1\u7406\uff0c\u4e0d\u80fd\u4f7f\u7528\u6b64\u5355\u636e");
          }
          // The order-family checks run in order and the first match wins. Types in no family open
          // OrderFormFragment.
          if (OrderTypes.isEntryOrderType(orderTypeId)) {
            intent.putExtra("className", EntryOrderFragment.class.getCanonicalName());
            break;
          }
          if (OrderTypes.isDdOrderType(orderTypeId)) {
            intent.putExtra("className", DdOrderFragment.class.getCanonicalName());
            break;
          }
          if (OrderTypes.isSheetOrderType(orderTypeId)) {
            intent.putExtra("className", SheetOrderFragment.class.getCanonicalName());
            break;
          }
          if (OrderTypes.isTicketOrderType(orderTypeId)) {
            intent.putExtra("className", TicketOrderFragment.class.getCanonicalName());
            break;
          }
          intent.putExtra("className", OrderFormFragment.class.getCanonicalName());
          break;
      }
      if (allowed) {
        fragment.startActivity(intent);
      } else {
        Notifier.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
      }
    } catch (Throwable e) {
      // passes the checked exceptions on to the caller's error handler unchanged
      throw sneakyThrow(e);
    }
  }

  private void openReport(final String modelKey, final Intent intent, final ScreenFragment fragment,
      final SettingsRequest.Flags permissions, final SettingsRequest.Flags config) {
    final Class<?> activityClass = (Class<?>) Values.getActivityClasses().get(modelKey);
    intent.putExtra("name", getTitleName());
    intent.setClass(fragment.requireContext(), activityClass == null ? BaseFragmentActivity.class : activityClass);
    boolean allowed = Values.toBoolean(permissions.get(modelKey));
    switch (modelKey) {
      case "spjgyhtj":
        intent.putExtra("className", SpjgyhtjFragment.class.getCanonicalName());
        break;
      case "jgfhphb":
        intent.putExtra("className", JgfhphbFragment.class.getCanonicalName());
        break;
      case "jgyhdcx":
        intent.putExtra("className", JgyhdcxFragment.class.getCanonicalName());
        break;
      case "dwysyf":
        intent.putExtra("className", DwysyfFragment.class.getCanonicalName());
        // These settings are combined with the permission, so both must be true.
        allowed &= config.get("\u5355\u4f4d\u5e94\u6536\u5e94\u4ed8");
        break;
      case "jgkcfb":
        intent.putExtra("className", JgkcfbFragment.class.getCanonicalName());
        break;
      case "jgwldz":
        intent.putExtra("className", JgwldzFragment.class.getCanonicalName());
        break;
      case "jgxsfb":
        intent.putExtra("className", JgxsfbFragment.class.getCanonicalName());
        break;
      case "xlhztb":
        intent.putExtra("className", XlhztbFragment.class.getCanonicalName());
        allowed &= config.get("\u5e8f\u5217\u53f7\u72b6\u6001\u8868");
        break;
      case "xsdzcx":
        intent.putExtra("className", XsdzcxFragment.class.getCanonicalName());
        intent.putExtra("title", getTitleName());
        allowed &= config.get("\u9500\u552e\u5bf9\u8d26\u67e5\u8be2");
        break;
      case "xsskhz":
        intent.putExtra("className", XsskhzFragment.class.getCanonicalName());
        break;
      case "zycgjh":
        intent.putExtra("className", ZycgjhFragment.class.getCanonicalName());
        allowed &= config.get("\u804c\u5458\u8fdb\u8d27\u7edf\u8ba1");
        break;
      case "jgyhqrdcl":
        intent.putExtra("className", JgyhqrdclFragment.class.getCanonicalName());
        break;
      case "jgyhqrdcx":
        intent.putExtra("className", JgyhqrdcxFragment.class.getCanonicalName());
        break;
      case "jgfhmxtj":
        intent.putExtra("className", JgfhmxtjFragment.class.getCanonicalName());
        break;
      // kc, kh, sp and vip set no className, so they depend on the activity class found for the
      // key.
      case "kc":
        allowed &= Values.toBoolean(config.get("\u5e93\u5b58\u72b6\u51b5\u8868"));
        break;
      case "kh":
        intent.putExtra("title", "\u5f80\u6765\u5355\u4f4d\u5217\u8868");
        allowed &= Values.toBoolean(config.get("\u5f80\u6765\u5355\u4f4d"));
        break;
      case "sp":
        intent.putExtra("title", "\u5546\u54c1\u4fe1\u606f\u5217\u8868");
        // The compound assignment applies to the whole right side, so this is allowed && (first
        // setting || second setting).
        allowed &= Values.toBoolean(config.get("\u5546\u54c1\u4fe1\u606f\u67e5\u770b"))
            || Values.toBoolean(config.get("\u5546\u54c1\u4fe1\u606f"));
        break;
      case "xs":
        intent.putExtra("className", XsFragment.class.getCanonicalName());
        intent.putExtra("title", "\u9500\u552e\u660e\u7ec6");
        intent.putExtra("name", "\u9500\u552e\u660e\u7ec6");
        allowed &= Values.toBoolean(config.get("\u9500\u552e\u660e\u7ec6\u7edf\u8ba1"));
        break;
      case "vip":
        allowed &= Values.toBoolean(config.get("\u4f1a\u5458\u5361\u4fe1\u606f"));
        break;
      case "jgshmxtj":
        intent.putExtra("className", JgshmxtjFragment.class.getCanonicalName());
        break;
      case "jgzdxshzb":
        intent.putExtra("className", JgzdxshzbFragment.class.getCanonicalName());
        break;
      case "jgyhzxqk":
        intent.putExtra("className", JgyhzxqkFragment.class.getCanonicalName());
        break;
      case "jgysyfcx":
        intent.putExtra("className", JgysyfcxFragment.class.getCanonicalName());
        break;
      case "wldwfytj":
        intent.putExtra("className", PartnerCostList.class.getCanonicalName());
        intent.putExtra("title", "\u5f80\u6765\u5355\u4f4d\u8d39\u7528\u7edf\u8ba1");
        allowed &= config.get("\u5f80\u6765\u5355\u4f4d\u8d39\u7528\u7edf\u8ba1");
        break;
      case "jgyhqrdzxqk":
        intent.putExtra("className", JgyhqrdzxqkFragment.class.getCanonicalName());
        break;
      default:
        break;
    }
    if (allowed) {
      fragment.startActivity(intent);
    } else {
      Notifier.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
    }
  }

  private static void openDeliveryWarning(final SettingsRequest.Flags config, final SettingsRequest.Flags permissions,
      final Intent intent, final ScreenFragment fragment, final SettingsRequest.Flags orderConfig) {
    // All three must hold: the warning setting, the order query setting from ordergoods, and the
    // yj permission.
    if (config.get("\u4ea4\u8d27\u65e5\u671f\u62a5\u8b66") && Values.toBoolean(orderConfig.get("\u8ba2\u5355\u67e5\u8be2"))
        && Values.toBoolean(permissions.get("yj"))) {
      intent.putExtra("className", DeliveryDateWarningFragment.class.getCanonicalName());
      fragment.startActivity(intent);
    } else {
      Notifier.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
    }
  }

  private static void openWarning(final String modelKey, final Intent intent, final ScreenFragment fragment,
      final String title, final SettingsRequest.Flags permissions, final SettingsRequest.Flags config) {
    final Class<?> activityClass = (Class<?>) Values.getActivityClasses().get(modelKey);
    intent.setClass(fragment.requireContext(), activityClass == null ? BaseFragmentActivity.class : activityClass);
    intent.putExtra("title", title);
    // Allowed starts false, so a key matching no case and no setting is refused.
    boolean allowed = false;
    switch (modelKey) {
      case "\u8fdb\u8d27\u8ba2\u5355\u62a5\u8b66":
        intent.putExtra("ordertypeid", 5);
        intent.putExtra("isorder", 2);
        intent.putExtra("callno", 5);
        allowed = config.get(modelKey);
        break;
      case "\u5ba2\u6237\u65e0\u4ea4\u6613\u9884\u8b66":
        intent.putExtra("className", CustomerInactivityWarningFragment.class.getCanonicalName());
        allowed = config.get("\u5ba2\u6237\u65e0\u4ea4\u6613\u63d0\u9192");
        break;
      case "\u4ea4\u8d27\u65e5\u671f\u62a5\u8b66":
        // Delivery-date warnings need a second settings fetch and return early.
        // openDeliveryWarning performs the final check instead of the code below.
        new SettingsRequest(fragment, "ordergoods")
            .fetch(orderConfig -> openDeliveryWarning(config, permissions, intent, fragment, orderConfig));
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
    // Every warning also needs the yj permission on top of its own setting.
    if (allowed && Values.toBoolean(permissions.get("yj"))) {
      fragment.startActivity(intent);
    } else {
      Notifier.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
    }
  }

  public void bindCheckBox(final CheckBox box) {
    this.box = box;
    // The box shows isChoice(), which also requires every child to be chosen, not just the raw
    // flag.
    box.setChecked(isChoice());
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof ShowItemKeys) {
      final ShowItemKeys keys = (ShowItemKeys) o;
      // Equality uses only type and modelKey. Title, icon and selection do not count.
      return keys.getType() == type && keys.getModelKey().equals(modelKey);
    }
    return false;
  }

  public int getDrawableId(final Context context) {
    // A resId of 0 means no lookup has happened yet. getIdentifier also returns 0 for a missing
    // resource, so a missing icon is looked up again on every call.
    if (resId == 0) {
      final int type = this.type;
      if (type < 3) {
        // Lower-casing with a fixed locale keeps the resource name independent of the device
        // language. Types below 3, including TITLE, use the key itself as the drawable name.
        resId = context.getResources()
            .getIdentifier(modelKey.toLowerCase(Locale.CHINA), "drawable", context.getPackageName());
      } else {
        final String prefix = type == 4 ? "audit" : "warn";
        if (type == 4) {
          // There is no break, so the last title entry whose value equals modelKey decides the
          // drawable.
          for (final Map.Entry<String, String> entry : OrderTypes.getTitles().entrySet()) {
            if (modelKey.equals(entry.getValue())) {
              resId = context.getResources()
                  .getIdentifier(entry.getKey(), "drawable", context.getPackageName());
            }
          }
          // Audit icons fall back to a raw resource built from the prefix and index + 1, while
          // warning icons use the index unshifted. For example, index 2 gives audit 3 but warn 2.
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
   * The title is computed once and cached. Types 0–2 take it from the title table; titles,
   * warnings and audits use modelKey as is. setTitle overrides the cache.
   */
  public String getTitleName() {
    if (title == null) {
      if (type < 3 && !isTitle()) {
        title = (String) OrderTypes.getTitles().get(modelKey);
      } else {
        title = modelKey;
      }
    }
    return title;
  }

  public int getType() {
    return type;
  }

  public boolean isChoice() {
    // An item counts as chosen only when its flag is set and every child is chosen. Leaf items
    // keep childSize and count at 0, so for them this is just the flag.
    return isChoice && count == childSize;
  }

  public boolean isTitle() {
    return type < 0;
  }

  public void setChildSize(final int childSize) {
    this.childSize = childSize;
  }

  public void setChoice(final boolean isChoice) {
    this.isChoice = isChoice;
    final ShowItemKeys parent = this.parent;
    if (parent != null) {
      final boolean parentWasChosen = parent.isChoice();
      // The compound assignment also stores the new count on the parent. Example: with childSize 3
      // and count 2, checking a third child makes it 3 and marks the parent chosen; unchecking one
      // drops it to 2 and clears the parent only if it was fully chosen.
      final int chosenCount = parent.count += isChoice ? 1 : -1;
      final int childSize = parent.childSize;
      // Clamping to childSize keeps repeated checks of the same child from pushing the count past
      // the number of children. Choosing the parent recurses into its own parent in turn.
      if (chosenCount >= childSize) {
        parent.count = childSize;
        parent.setChoice(true);
      } else if (parentWasChosen) {
        parent.setChoice(false);
      }
    }
    if (box != null) {
      box.setChecked(isChoice);
    }
  }

  /**
   * Returns this so construction and parent linking can be chained.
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

  public void startActivity(final ScreenFragment fragment, final SettingsRequest.Flags permissions) {
    // Category titles are not clickable targets.
    if (isTitle()) {
      return;
    }
    // Bad permissions stop every non-title entry with a sign-in-again message before any screen is
    // built.
    if (OrderTypes.isInvalid(permissions)) {
      Notifier.showMessage(fragment.getContext(), "\u6743\u9650\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u91cd\u767b\u9646");
      return;
    }
    final String modelKey = this.modelKey;
    final Intent intent = new Intent();
    final String title;
    // The order type id is looked up by this title, so types 0–2 resolve through their table title
    // and the others through modelKey.
    if (this.type < 3) {
      title = OrderTypes.asString(OrderTypes.getTitles().get(modelKey));
    } else {
      title = modelKey;
    }
    final int orderTypeId = Values.toInt(OrderTypes.getOrderTypeIds().get(title));
    switch (this.type) {
      case NEW_ORDER:
        // The entry's own permission is required, plus dd for dd order types or yw for all others.
        if (Values.toBoolean(permissions.get(modelKey))
            && (OrderTypes.isDdOrderType(orderTypeId) && Values.toBoolean(permissions.get("dd"))
                || !OrderTypes.isDdOrderType(orderTypeId) && Values.toBoolean(permissions.get("yw")))) {
          final SettingsRequest request = new SettingsRequest(fragment, "systemconfig");
          request.setOrderTypeId(orderTypeId);
          // The order opens only after the system settings arrive, inside the callback.
          request.fetch(config -> openNewOrderIfAllowed(orderTypeId, fragment, title, config));
          return;
        }
        Notifier.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
        break;
      case ORDER_QUERY: {
        intent.putExtra("name", title);
        intent.putExtra("ordertypeid", orderTypeId);
        // The inspector flag is true when the title contains the fixed marker string.
        intent.putExtra("inspector", title.contains("\u9a8c\u8d27"));
        final SettingsRequest request = new SettingsRequest(fragment, "order_type_conf");
        request.setOrderTypeId(orderTypeId);
        // merges the order type, system and order settings before opening the screen
        request.load()
            .flatMap(flags -> new SettingsRequest(fragment, "systemconfig").setOrderTypeId(orderTypeId).load()
                .map(config -> {
                  flags.putAll(config);
                  return flags;
                }))
            .flatMap(flags -> new SettingsRequest(fragment, "ordergoods").load()
                .map(config -> {
                  // Later putAll calls overwrite earlier keys, so on a shared name ordergoods wins
                  // over systemconfig, which wins over order_type_conf.
                  flags.putAll(config);
                  return flags;
                }))
            .subscribe(fragment.getLifecycle(),
                config -> openOrderQuery(modelKey, intent, fragment, permissions, orderTypeId, config),
                e -> Notifier.showError(fragment.getContext(), e));
        break;
      }
      case REPORT:
        new SettingsRequest(fragment, "ordergoods")
            .fetch(config -> openReport(modelKey, intent, fragment, permissions, config));
        break;
      case WARNING:
        new SettingsRequest(fragment, "ordergoods")
            .fetch(config -> openWarning(modelKey, intent, fragment, title, permissions, config));
        break;
      case AUDIT:
        if (Values.toBoolean(permissions.get("sh"))) {
          intent.setClass(fragment.requireContext(), CommonAuditList.class);
          intent.putExtra("title", title);
          intent.putExtra("ordertypeid", orderTypeId);
          // Audits open for a result with request code 0. They need the sh permission.
          fragment.launchForResult(intent, 0);
        } else {
          Notifier.showMessage(fragment.getContext(), fragment.getString(R.string.author_forbidden));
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

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    // This order must match the Parcel constructor: the int first, then the string.
    parcel.writeInt(type);
    parcel.writeString(modelKey);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
