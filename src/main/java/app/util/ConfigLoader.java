/*
 * Loads permission and configuration maps by key from a remote query service, caches them
 * statically, and drives the flow that opens the bill screen. A ConfigLoader holds a key, an
 * optional type id and a DataLoader. fetchData picks the query and the row parser by key, and
 * every parser except parseDecimalPlaces stores its result in permissionCache, so a later loader
 * with the same key gets a copy without a query. openBill chains the System_Demail load, the
 * order-type config and the default-set lookup before starting BillActivity.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;

import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BillActivity;

import loader.DataLoader;

import app.api.FormRequestBody;
import app.api.LoaderFactory;

import entry.SqlDataResponse;

import flow.ApiProvider;
import flow.FlowWarp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {

    /**
     * Static, so it is shared by all loaders. It maps a loader key, type id included, to the
     * permissions parsed for that key. fetchData answers from here before querying, and only
     * clearCaches empties it.
     */
    private static final Map<String, Map<String, Boolean>> permissionCache = new HashMap<>();
    /**
     * Holds numeric config values keyed by item name plus type id. For example, item "X" with
     * value 2.5 loaded for type 3 is stored under "X3". Only values above zero are put.
     * getValueCache, getSystemConfig and getSyncTables all return this same map.
     */
    public static final Map<String, Double> valueCache = new HashMap<>();

    private final ApiProvider host;
    private DataLoader repository;
    private String key;
    /**
     * Stays 0 unless withTypeId or the three-argument constructor sets it. It is sent in the
     * order_type_conf and systemconfig request bodies and appended to valueCache keys.
     */
    private int typeId;

    public ConfigLoader(ApiProvider host, String conf) {
        this.host = host;
        this.key = conf;
        this.repository = LoaderFactory.create(host, 1);
    }

    public void setRepository(DataLoader repository) {
        this.repository = repository;
    }

    public ConfigLoader withTypeId(int typeId) {
        // Appends the id to the key so that each type gets its own cache entry: "order_type_conf"
        // with typeId 3 becomes "order_type_conf3". A second call appends again, which is why
        // fetchData matches these keys with contains rather than equals.
        this.typeId = typeId;
        if (this.key != null)
            this.key += typeId;
        return this;
    }

    public FlowWarp<PermissionMap> getPermissions() {
        return fetchData();
    }

    public void loadWithCallback(ResultCallback callback) {
        // The subscription is tied to host.lifecycle(), and errors go to reportError. An
        // unsupported key, however, throws from fetchData before subscribe is reached.
        fetchData().subscribe(host.lifecycle(), callback::onResult, ConfigLoader::reportError);
    }

    private FlowWarp<PermissionMap> fetchData() {
        // A hit returns a new PermissionMap built from the cached one, so a caller that changes it
        // leaves the cache as it was. System_Demail never hits, because parseDecimalPlaces does
        // not cache.
        if (permissionCache.get(key) != null) {
            return FlowWarp.just(new PermissionMap(permissionCache.get(key)));
        }
        // Each branch queries the path UID + "/" + book name with its own query number and body,
        // then maps the rows through the matching parser. The exact-match keys are tested before
        // the two contains tests.
        if ("model".equals(key)) {
            return repository
                    .query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 85, new FormRequestBody(BaseApplication.getUserID()))
                    .map(this::parseQxPermissions);
        } else if ("ordergoods".equals(key)) {
            return repository
                    .query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 81, new FormRequestBody(BaseApplication.getUserID()))
                    .map(this::parseItemPermissions);
        } else if ("price_tracked".equals(key)) {
            // Runs the same query twice with different code arguments and merges the two responses
            // before parsing. Rows from both therefore end up in one PermissionMap under this key.
            return FlowWarp.zip(
                    repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 140, new FormRequestBody(20, 0, "", "00010", BaseApplication.getUserID())),
                    repository.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 140, new FormRequestBody(20, 0, "", "00017", BaseApplication.getUserID())),
                    ConfigLoader::mergeResponses
            ).map(this::parsePermissions);
        } else if (this.key.contains("order_type_conf")) {
            return repository
                    .query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 95, new FormRequestBody(typeId, BaseApplication.getUserID()))
                    .map(this::parseOrderTypeConfig);
        } else if (this.key.contains("systemconfig")) {
            return repository
                    .query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 97, new FormRequestBody(BaseApplication.getUserID(), typeId))
                    .map(this::parseSystemConfig);
        } else if ("System_Demail".equals(key)) {
            return repository
                    .query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 78, new FormRequestBody(BaseApplication.getUserID()))
                    .map(ConfigLoader::parseDecimalPlaces);
        }

        // Thrown synchronously from the call, not delivered through the returned flow.
        throw new IllegalArgumentException("not support key " + key);
    }

    public static void clearCaches() {
        permissionCache.clear();
        valueCache.clear();
    }

    /** The cached values by name plus type id (same map as getValueCache). */
    public static Map<String, Double> getSystemConfig() {
        return valueCache;
    }

    /** Same as getPermissions. */
    public FlowWarp<PermissionMap> load() {
        return getPermissions();
    }

    /** The cached values by name plus type id (same map as getValueCache). */
    public static Map<String, Double> getSyncTables() {
        return valueCache;
    }

    public static Map<String, Double> getValueCache() {
        return valueCache;
    }

    public static void openBill(BaseActivity activity, int ordertypeid, String ordertypename, Bundle bundle) {
        // The System_Demail load sets the decimal settings in StringUtils and yields an empty map,
        // which is then merged with the order-type config. The permission check and the
        // default-set lookup follow, and any error in the chain is shown on the activity.
        new ConfigLoader(activity, "System_Demail")
                .getPermissions()
                .flatMap(permissions -> loadOrderTypeConfig(activity, ordertypeid, permissions))
                .flatMap(permission -> loadDefaultSetIfPermitted(activity, permission))
                .subscribe(activity.getLifecycle(), orderIds -> startBillActivity(activity, ordertypeid, ordertypename, bundle, orderIds),
                        e -> showError(activity, e));
    }

    private static FlowWarp<? extends List<Map<String, String>>> loadDefaultSetIfPermitted(BaseActivity activity, PermissionMap permissionMap) {
        // Reads through PermissionMap.get, so the stored value passes through AppUtils.toBoolean.
        // When it is false, this step throws instead of returning a flow.
        if (permissionMap.get("录入")) {
            String defultset = PrefsHelper.getUserValue(activity, "defultset", "");
            // An empty saved default set gives an empty list, which makes startBillActivity skip
            // the defultset extra.
            if (!defultset.isEmpty()) {
                return FlowWarp.just(defultset)
                        .flatMap(s -> buildOrderIdList(activity, s));
            }
            return FlowWarp.just(Collections.emptyList());
        }
        throw new IllegalArgumentException("你没有权限执行该行为");
    }

    private static FlowWarp<List<Map<String, String>>> buildOrderIdList(BaseActivity activity, String defultset) {
        try {
            JSONObject jo = new JSONObject(defultset);
            List<Object> paramList = new ArrayList<>();
            String[] idNames = {"handin", "depart", "customer", "purchase", "outstore", "instore", "payaccount", "inaccount"};
            for (String name : idNames) {
                // Each of the eight names contributes its id only when both name and name + "id"
                // exist and the id is above zero; otherwise it contributes -1. For example,
                // {"customer":"A","customerid":"12"} gives 12 at index 2 and -1 everywhere else.
                // The user id is then added as the ninth parameter.
                paramList.add(jo.has(name) && jo.has(name + "id") && AppUtils.toInt(jo.getString(name + "id")) > 0 ? jo.getInt(name + "id") : -1);
            }
            paramList.add(BaseApplication.getUserID());
            return LoaderFactory.create(activity, 0)
                    .query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 99, new FormRequestBody(paramList))
                    .map(SqlDataResponse::toMapList);
        } catch (Throwable throwable) {
            // Lets a JSONException from parsing the saved set leave this method without being
            // declared or wrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows the original exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it does nothing at run time. The
        // RuntimeException return type only exists so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

    private static void showError(BaseActivity activity, Throwable throwable) {
        DialogUtils.showError(activity, throwable);
    }

    private static void reportError(Throwable t) {
        DialogUtils.showError(null, t);
    }

    private static void startBillActivity(BaseActivity activity, int ordertypeid, String ordertypename, Bundle bundle, List<Map<String, String>> orderIds) {
        Intent intent = new Intent(activity, BillActivity.class);
        intent.putExtra("ordertypeid", ordertypeid);
        intent.putExtra("ordertypename", ordertypename);
        // Rows are read by index as if they follow the idNames order: 0 handin, 2 customer, 3
        // purchase, 4 outstore, 5 instore. A non-empty list therefore needs at least six rows. A
        // JSONException stops the copying partway, but the rows already filled are still attached
        // as the extra.
        if (!orderIds.isEmpty()) {
            Map<String, String> handInMap = orderIds.get(0);
            String defultset = PrefsHelper.getUserValue(activity, "defultset", "");
            try {
                JSONObject defultjo = new JSONObject(defultset);
                handInMap.put("phone", defultjo.getString("phone"));
                handInMap.put("tel", defultjo.getString("tel"));

                Map<String, String> customermap = orderIds.get(2);
                customermap.put("add", defultjo.getString("customeradd"));
                customermap.put("code", defultjo.getString("customercode"));

                Map<String, String> purchasemap = orderIds.get(3);
                purchasemap.put("add", defultjo.getString("purchaseadd"));
                purchasemap.put("code", defultjo.getString("purchasecode"));

                Map<String, String> ckmap = orderIds.get(4);
                ckmap.put("outTray", defultjo.getString("out_hw"));

                Map<String, String> rkmap = orderIds.get(5);
                rkmap.put("inTray", defultjo.getString("in_hw"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("defultset", new ParcelableList<Map<String, String>>(orderIds));
        }
        // The caller's bundle is added last, so its entries replace same-named extras set above.
        if (bundle != null) intent.putExtras(bundle);
        StringUtils.lastExtras = intent.getExtras();
        activity.startActivity(intent);
    }

    private PermissionMap parsePermissions(SqlDataResponse response) {
        PermissionMap map = new PermissionMap();
        for (java.util.Map<String, String> row : response.toMapList()) {
            // Maps each row's 权限名称 to its 权限值 as a Boolean. If a name repeats, the last row's
            // value is kept.
            map.put(row.get("权限名称"), AppUtils.toBoolean(row.get("权限值")));
        }
        permissionCache.put(key, map);
        return map;
    }

    private PermissionMap parseOrderTypeConfig(SqlDataResponse response) {
        PermissionMap map = new PermissionMap();
        for (java.util.Map<String, String> row : response.toMapList()) {
            // The permission key joins 权限项 and Direction, while the value key joins 权限项 and
            // typeId. For item "X", Direction "1", typeId 3 and 值 2, this gives permission key
            // "X1" and valueCache entry "X3" = 2.0.
            map.put(row.get("权限项") + row.get("Direction"), AppUtils.toBoolean(row.get("权限")));
            // 保持单据项的配置值
            if (AppUtils.toDouble(row.get("值")) > 0)
                valueCache.put(row.get("权限项") + typeId, AppUtils.toDouble(row.get("值")));
        }
        permissionCache.put(key, map);
        return map;
    }

    private PermissionMap parseSystemConfig(SqlDataResponse response) {
        PermissionMap map = new PermissionMap();
        for (java.util.Map<String, String> row : response.toMapList()) {
            map.put(row.get("内容"), AppUtils.toBoolean(row.get("值")));
            // 保持系统项的配置值
            if (AppUtils.toDouble(row.get("值")) > 0)
                valueCache.put(row.get("内容") + typeId, AppUtils.toDouble(row.get("值")));
        }
        permissionCache.put(key, map);
        return map;
    }

    private static PermissionMap parseDecimalPlaces(SqlDataResponse response) {
        // Reads 小数位数 by row position, so the response needs at least six rows. totalDecimals comes
        // from the last row whatever the count. applyDecimals runs once all fields are set, and
        // the empty result is not cached.
        List<Map<String, String>> mapList = response.toMapList();
        StringUtils.qtyDecimals = AppUtils.toInt(mapList.get(0).get("小数位数"));
        StringUtils.priceDecimals = AppUtils.toInt(mapList.get(1).get("小数位数"));
        StringUtils.amountDecimals = AppUtils.toInt(mapList.get(2).get("小数位数"));
        StringUtils.costDecimals = AppUtils.toInt(mapList.get(3).get("小数位数"));
        StringUtils.taxDecimals = AppUtils.toInt(mapList.get(4).get("小数位数"));
        StringUtils.amountDecimals = AppUtils.toInt(mapList.get(5).get("小数位数"));
        StringUtils.totalDecimals = AppUtils.toInt(mapList.get(mapList.size() - 1).get("小数位数"));
        StringUtils.applyDecimals();
        return new PermissionMap();
    }

    private PermissionMap parseQxPermissions(SqlDataResponse response) {
        PermissionMap map = new PermissionMap();
        for (java.util.Map<String, String> row : response.toMapList()) {
            map.put(row.get("QXCode"), AppUtils.toBoolean(row.get("QXValue")));
        }
        permissionCache.put(key, map);
        return map;
    }

    private PermissionMap parseItemPermissions(SqlDataResponse response) {
        PermissionMap map = new PermissionMap();
        for (java.util.Map<String, String> row : response.toMapList()) {
            map.put(row.get("权限项"), AppUtils.toBoolean(row.get("权限")));
        }
        permissionCache.put(key, map);
        return map;
    }

    private static FlowWarp<? extends PermissionMap> loadOrderTypeConfig(BaseActivity activity, int ordertypeid, PermissionMap permissionMap) {
        // withTypeId makes the key "order_type_conf" + ordertypeid, so each bill type is cached
        // separately.
        ConfigLoader configLoader = new ConfigLoader(activity, "order_type_conf");
        configLoader.withTypeId(ordertypeid);
        return configLoader.getPermissions()
                .map(next -> mergeMaps(permissionMap, next));
    }

    private static SqlDataResponse mergeResponses(SqlDataResponse r1, SqlDataResponse r2) {
        // Adds r2's rows to the list r1.toMapList() returns and passes r1 on.
        r1.toMapList().addAll(r2.toMapList());
        return r1;
    }

    private static PermissionMap mergeMaps(PermissionMap m1, PermissionMap m2) {
        // m2 is changed in place. Because m1 is put last, m1 wins on any shared key.
        m2.putAll(m1);
        return m2;
    }

    public ConfigLoader(ApiProvider host, String conf, int typeId) {
        // Builds the key as conf + typeId up front: ("systemconfig", 2) gives "systemconfig2", the
        // same key withTypeId would produce.
        this(host, conf + typeId);
        this.typeId = typeId;
    }

    public interface ResultCallback {
        void onResult(PermissionMap value);
    }

    /**
     * get is overridden to pass stored values through AppUtils.toBoolean. Other reads, such as
     * entrySet, still return the raw stored Booleans.
     */
    public static final class PermissionMap extends HashMap<String, Boolean> {

        public PermissionMap(Map<? extends String, ? extends Boolean> m) {
            super(m);
        }

        public PermissionMap() {
        }

        @Override
        public Boolean get(Object key) {
            return AppUtils.toBoolean(super.get(key));
        }
    }
}
