/*
 * Hosts the app's main screen: a bottom navigation bar tied to a ViewPager2 of report fragments,
 * plus a popup with scan and add-module actions. onCreate builds the views, then asks ConfigLoader
 * for the "model" permissions; its callback, setupFragments, fills the shared permission map,
 * builds the pages and then calls loadRemoteData. loadRemoteData joins several server requests,
 * each mapped to true, and sends any failure to an error dialog. The permission map is read again
 * later, when navigating, scanning and opening settings, so those checks depend on the callback
 * having run.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.FragmentListAdapter;

import app.report.AuditCategoryFragment;
import app.report.HomeFragment;
import app.report.OrderItemFragment;
import app.report.ScanDialogFragment;
import app.report.SettingsFragment2;
import app.report.ToolsFragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.JsonSyntaxException;
import com.fensatra.pro.R;

import com.google.gson.Gson;

import entry.Authorize;
import entry.CloudToken;
import entry.PatchInfo;
import entry.SqlDataResponse;

import scan.ScanResult;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;

import app.util.BottomNavUtil;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.AppUtils;
import app.util.ParcelableList;
import app.util.ParcelableMap;
import app.util.StringUtils;

import app.api.ApiClient;
import app.api.FormRequestBody;
import retrofit2.converter.gson.GsonConverterFactory;
import app.api.PrintApi;
import app.api.PrinterCloudApi;

import app.order.OrderDatabaseHelper;

import flow.Consumers;
import flow.CallAdapterFactory;
import flow.FlowWarp;

import broadcast.LocalBroadcast;

import parse.GsonProvider;

import cache.GlobalCache;

public class NewMainActivity extends BaseActivity implements NavigationBarView.OnItemSelectedListener, View.OnClickListener {

    private BottomNavigationView bottomNavigation;
    private ViewPager2 viewPager;
    private PopupWindow addPopupWindow;

    private int currentPage;
    /**
     * Filled only by setupFragments; until then every isAuthorized lookup finds no key and gives
     * whatever AppUtils.toBoolean returns for null.
     */
    private final ConfigLoader.PermissionMap permissions = new ConfigLoader.PermissionMap();

    public boolean isAuthorized(String key) {
        return permissions != null && AppUtils.toBoolean(permissions.get(key));
    }

    private void initBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation_bar);
        bottomNavigation.setOnItemSelectedListener(this);
        BottomNavUtil.setupBottomNav(bottomNavigation);
        // Non-local builds replace the default menu, so the menu item count and order must match
        // the page list built in setupFragments.
        if (!BuildFlags.isLocal()) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.light_main_menu);
        }
    }

    private void loadModel() {
        new ConfigLoader(this, "model").loadWithCallback(this::setupFragments);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_new_main);
    }


    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Must run before loadModel, because setupFragments uses bottomNavigation and viewPager.
     */
    private void setupViews() {
        initBottomNavigation();
        initViewPager();
        // The service is stopped again in onDestroy.
        startService(new Intent(this, MyService.class));
        moreIconRes = R.drawable.ic_add_white_36dp;
        View contentView = View.inflate(this, R.layout.popwindow_add, null);
        contentView.findViewById(R.id.qrsacn).setOnClickListener(this);
        contentView.findViewById(R.id.add_common_modules).setOnClickListener(this);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        // The popup is created focusable and then set non-focusable; outside touches are enabled
        // so a tap elsewhere can dismiss it.
        addPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        addPopupWindow.setFocusable(false);
        addPopupWindow.setOutsideTouchable(true);
        addPopupWindow.setContentView(contentView);
    }


    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
    }


    /**
     * Page order must follow the menu order, because onPageSelected and onNavigationItemSelected
     * map a page index straight to a menu index. In a local build the pages are audit, order,
     * home, tools and, when "sz" is granted, settings; other builds drop the audit page.
     */
    private void setupFragments(ConfigLoader.PermissionMap tm_permiss) {
        permissions.putAll(tm_permiss);
        List<Fragment> fragmentList = new ArrayList<>();
        Fragment homeFragment;
        Fragment orderFragment;
        Fragment mineFragment;
        Bundle bundle = new Bundle();
        homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);

        orderFragment = new OrderItemFragment();
        orderFragment.setArguments(bundle);

        bundle.putParcelable("permiss", new ParcelableMap<>(permissions));
        if (BuildFlags.isLocal()) {
            mineFragment = new AuditCategoryFragment();
            mineFragment.setArguments(bundle);
            fragmentList.add(mineFragment);
            fragmentList.add(orderFragment);
            fragmentList.add(homeFragment);
        } else {
            fragmentList.add(homeFragment);
            fragmentList.add(orderFragment);
        }
        BottomNavUtil.setupBottomNav(bottomNavigation);
        mineFragment = new ToolsFragment();
        mineFragment.setArguments(bundle);
        fragmentList.add(mineFragment);
        if (AppUtils.toBoolean(permissions.get("sz"))) {
            fragmentList.add(new SettingsFragment2());
        }
        // A limit equal to the page count keeps every page alive while swiping.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.setAdapter(new FragmentListAdapter(this, fragmentList));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // The page position is used as the menu index; for example, page 2 checks the
                // third menu item and takes its title.
                MenuItem menuItem = bottomNavigation.getMenu().getItem(position);
                menuItem.setChecked(true);
                String itemTitle = menuItem.getTitle().toString();
                setTitleText(itemTitle);
                // The add button shows only when the page title matches the home title string.
                setMoreButtonVisible("首页".endsWith(itemTitle));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // The start page is found by index because the home page is first in non-local builds and
        // third in local builds.
        viewPager.setCurrentItem(fragmentList.indexOf(homeFragment), false);
        setTitleText("首页");
        setMoreButtonVisible(true);
        // Remote data loads only after the pages exist, so any errors appear over a built screen.
        loadRemoteData();
    }

    private void showError(Throwable throwable) {
        DialogUtils.showThrowable(this, throwable);
    }


    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; only the confirm dialog's positive action calls
        // exitApp.
        DialogUtils.showConfirm(this, getString(R.string.logout_confirm), this::exitApp, null, false);
    }



    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * A negative day count means the authorization has expired: caches are cleared and the login
     * screen opens. From zero to seven days a warning is shown; for example, 3 days joins the text
     * pieces around the number 3. It returns true in every case that gets past requireSuccess.
     */
    private Boolean checkAuthorize(Authorize authorize) {
        authorize.requireSuccess();
        int days = authorize.getDay();
        if (days < 0) {
            DialogUtils.showMessage(this, "授权服务已到期！");
            ConfigLoader.clearCaches();
            startActivity(new Intent(this, Login.class));
        } else if (days <= 7) {
            DialogUtils.showDialog(this, StringUtils.join(new Serializable[]{"你的授权时间", days, "天后到期！"}), null);
        }
        return true;
    }

    /**
     * Stores the cloud print access token in the shared PrinterCloudApi factory for later print
     * calls.
     */
    private static Boolean saveToken(CloudToken token) {
        PrinterCloudApi.PrinterCloudApiFactory.INSTANCE.setAccessToken(token.getAccessToken());
        return true;
    }

    private static Boolean cacheSettings(final SqlDataResponse response) {
        for (Map<String, String> map : response.toMapList()) {
            // Each row's "content" becomes a key, normalized, with the full-width colon removed
            // and trimmed; for example, "A：" becomes "A". Its "ifallow" value is stored against
            // it, and a later row with the same key overwrites the earlier one.
            GlobalCache.allowFlags.put(StringUtils.normalize(map.get("content")).replace("：", "").trim(), StringUtils.normalize(map.get("ifallow")));
        }
        return true;
    }

    private Boolean initDatabase(SqlDataResponse response) {
        response.requireSuccess();
        // The database file name joins the first row's "key", the user's group name, the group id
        // and ".db"; for example, "k", "g" and 5 give "kg5.db". It is placed in the external files
        // directory, or in internal storage when that is null. An empty result fails at get(0).
        BaseApplication.setHelper(new OrderDatabaseHelper(getApplicationContext(), resolveInside(getExternalFilesDir("") == null ? getFilesDir() : getExternalFilesDir(""), response.toMapList().get(0).get("key") + BaseApplication.getUserInfo().getGroupName() + BaseApplication.getUserInfo().getGroupId() + ".db")));
        return true;
    }

    /**
     * Resolves both paths canonically and requires the file to sit under base plus a separator;
     * for example, a name like "../x.db" resolves outside base and throws
     * IllegalArgumentException. The separator check also rejects a sibling directory whose name
     * merely starts with the base name.
     */
    private static File resolveInside(File base, String name) {
        try {
            File file = new File(base, name);
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Invalid database name: " + name);
            }
            return file;
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    private static Boolean syncServerDate(final SqlDataResponse response) {
        try {
            response.requireSuccess();
            // Parse and request failures are rethrown unchecked so they reach the flow's error
            // handler rather than stopping the lambda.
            BaseApplication.setDate(StringUtils.dateFormat.parse(response.toMapList().get(0).get("服务器日期")));
            return true;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * 加载系统信息
     */
    public void loadRemoteData() {
        // A raw list is used because the requests return different element types; each request is
        // mapped to Boolean so a failure in any of them is reported through showError.
        List observables = new ArrayList<>();

        // 获取权限配置
        observables.add(new ConfigLoader(this, "System_Demail").getPermissions());
        // The print-token server host is read from preferences, with a default, and used to build
        // a one-off Retrofit client for this single request.
        observables.add(new Retrofit.Builder()
                .client(ApiClient.HTTP_CLIENT)
                .baseUrl("http://" + androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("printtokenserver", "203.0.113.10:7001") + "/")
                .addCallAdapterFactory(CallAdapterFactory.INSTANCE)
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.create()))
                .build()
                .create(PrintApi.class)
                .getCloudPrintToken().map(NewMainActivity::saveToken));
        observables.add(new ConfigLoader(this, "ordergoods").getPermissions());

        observables.add(presenter.fetchSqlData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 104,
                new FormRequestBody("", BaseApplication.getUserID()), false).map(NewMainActivity::cacheSettings));
        // In off mode the local database is not opened and the server date is not synced.
        if (!BaseApplication.isOffMode()) {
            observables.add(presenter.fetchSqlData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 103
                    , new FormRequestBody(BaseApplication.getUserID()),false).map(this::initDatabase));
            observables.add(presenter.fetchSqlData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 86,
                    new FormRequestBody(), false).map(NewMainActivity::syncServerDate));
        }
        if (BuildFlags.isLocal()) {
            // 授权信息
            observables.add(presenter.fetchAuthorize(BaseApplication.getUID())
                    .map(this::checkAuthorize));
        }
        // Subscribing with the activity lifecycle ties the requests to this screen; successes go
        // to the default consumer and errors to showError.
        FlowWarp.concat(observables).subscribe(getLifecycle(), Consumers.defaultConsumer(), t -> showError((Throwable) t));
        // A barcode-output broadcast with value 1 is sent each time remote data loads.
        Intent barcodeService = new Intent("android.intent.action.BARCODEOUTPUT");
        barcodeService.putExtra("android.intent.action.BARCODEOUTPUT", 1);
        sendBroadcast(barcodeService);
    }


    @Override
    protected void onDestroy() {
        stopService(new Intent(this, MyService.class));
        ConfigLoader.clearCaches();
        super.onDestroy();
    }


    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        // Only an OK result with extras is treated as a scan and routed to the goods search;
        // anything else goes to the base handling.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            setScannedText(data.getStringExtra("result"));
        } else {
            super.onActivityResultReceived(requestCode, resultCode, data);
        }
    }

    @Override
    protected void setScannedText(String result) {
        Intent intent = new Intent(this, GoodsManage.class);
        intent.putExtra("filter", result);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = false;
        titleClickable = false;
        setupViews();
        loadModel();
        if (Build.VERSION.SDK_INT < 33) {
            requestPermissions(false, () -> { }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Text wrapped in braces is tried as PatchInfo JSON and sent as a local broadcast; malformed
     * JSON, or any other text, opens the goods search filtered by that text. The scanner is
     * restarted after each result, and false is returned to the dialog.
     */
    private boolean handleScanResult(ScanDialogFragment dialog, ScanResult result) {
        String id = result.getText().trim();
        if (id.startsWith("{") && id.endsWith("}")) {
            try {
                PatchInfo patchInfo = new Gson().fromJson(id, PatchInfo.class);
                Intent itent = new Intent();
                itent.setAction("com.fensatra.pro.message");
                itent.putExtra("patch", patchInfo);
                LocalBroadcast.getInstance(this).sendBroadcast(itent);
            } catch(JsonSyntaxException ignored) {
                setScannedText(id);
            }
        } else {
            setScannedText(id);
        }
        dialog.restartScan();
        return false;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks are handled only while the popup is showing; it is dismissed before the chosen
        // action runs.
        if (addPopupWindow != null && addPopupWindow.isShowing()) {
            addPopupWindow.dismiss();
            if (id == R.id.qrsacn) {
                // Scanning needs the "sp" permission from the loaded map.
                if (isAuthorized("sp")) {
                    ScanDialogFragment dialogFragment = new ScanDialogFragment();
                    dialogFragment.setResultHandler(result -> handleScanResult(dialogFragment, result));
                    dialogFragment.show(getSupportFragmentManager(), "scanner");
                } else {
                    DialogUtils.showMessage(this, "未被授权执行该动作功能");
                }
            } else if (id == R.id.add_common_modules) {
                // Works only when the current page is a resumed HomeFragment. Its items are passed
                // as "picked", and the result comes back to the fragment with request code 1.
                Fragment fragment = ((FragmentListAdapter) viewPager.getAdapter()).getFragments().get(currentPage);
                if (fragment instanceof HomeFragment) {
                    if (fragment.isResumed()) {
                        Intent intent = new Intent();
                        HomeFragment items = (HomeFragment) fragment;
                        intent.putExtra("picked", new ParcelableList(items.getItems()));
                        intent.setClass(this, AddModelActivity.class);
                        items.startActivityForCode(intent, 1);
                    }
                }
            }
        }
    }


    @Override
    protected void onActionViewClick() {
       // Assumes setupViews has already created the popup.
       addPopupWindow.showAsDropDown(moreButton);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Menu menu = bottomNavigation.getMenu();
        int size = menu.size();
        // The index of the tapped item becomes the page index, so the menu and page order must
        // line up. The settings item is refused without "sz", which matches setupFragments adding
        // that page only when "sz" is granted. The quit item opens the exit confirmation instead
        // of changing page.
        for (int i = 0; i < size; i++) {
            if (permissions != null && (item.getItemId() == menu.getItem(i).getItemId())) {
                if (bottomNavigation.getMenu().getItem(i).getItemId() == R.id.menu_set && !AppUtils.toBoolean(permissions.get("sz"))) {
                    DialogUtils.showMessage(this, getString(R.string.author_forbidden));
                    return false;
                }
                if (bottomNavigation.getMenu().getItem(i).getItemId() == R.id.quit) {
                    onBackPressed();
                } else {
                    viewPager.setCurrentItem(i, false);
                }
                return true;
            }
        }
        return false;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so a checked exception passes
        // through without a throws clause. The method never returns normally; its return type only
        // lets callers write "throw".
        throw (T) thrown;
    }
}
