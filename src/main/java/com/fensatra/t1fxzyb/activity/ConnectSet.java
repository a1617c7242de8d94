/*
 * Lets the user set the phone server host and port and, in non-local builds, a separate platform
 * host and port, then checks them through ServerApi before sending the user back to Login. Phone
 * addresses used before are kept as a JSON array string in default preferences under
 * "neturladdlist". They are loaded into addressAdapter at creation and shown in a popup list under
 * dropAnchor; choosing one fills the edit fields, and deleting one rewrites the stored array. A
 * successful save clears the stored account fields and moves the saved address to the top of that
 * history.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.pro.R;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.ServerApi;
import app.util.StringUtils;


import entry.BaseResponse;
import entry.Token;

import flow.FlowWarp;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectSet extends BaseActivity implements View.OnClickListener {
    /**
     * Parsed from the stored history at creation, or set to an empty array when nothing parses;
     * later edits to the history go through addressAdapter and saveAddressList.
     */
    private JSONArray addressList;
    private EditText addressEdit, portEdit;
    private EditText platformAddressEdit, platformPortEdit;
    private LinearLayout dropAnchor;
    /**
     * Created lazily on the first dropdown click, so the row handlers that dismiss it are only
     * reached once it has been shown.
     */
    private PopupWindow popupWindow;
    private ListView dropList;

    private BaseListAdapter<String> addressAdapter;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.connectset);
    }

    @Override
    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showFilterButton = false;
        titleClickable = false;
        showMoreButton = false;
        titleText = "服务器设置";

        addressEdit = (EditText) findViewById(R.id.address);
        addressEdit.setHint("请录入手机服务器地址");
        portEdit = (EditText) findViewById(R.id.portnum);

        dropAnchor = (LinearLayout) findViewById(R.id.droplist);

        final SharedPreferences preferences = PrefsHelper.getDefaultPreferences(this);

        // Fills the fields from the last saved address; a blank stored value leaves the layout's
        // own contents.
        fillAddress(preferences.getString("neturladd", ""));

        String addresses = preferences.getString("neturladdlist", "");
        // Each row captures its position when it is bound. Deleting a row removes it, saves the
        // remaining items at once and closes the popup when none are left.
        addressAdapter = new BaseListAdapter<String>(this) {
            private void onItemClick(int position, View v) {
                onAddressSelected(position);
            }

            private void onDeleteClick(int position, View v) {
                removeItem(position);
                saveAddressList();
                if (getCount() == 0) {
                    popupWindow.dismiss();
                }
            }

            @Override
            public void bindHolder(ViewHolder holder, final int position) {
                TextView address = (TextView) holder.findView(R.id.address);
                ImageView del = (ImageView) holder.findView(R.id.delbtn);

                LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);
                address.setText(getItem(position));

                layout.setOnClickListener(v -> onItemClick(position, v));

                del.setOnClickListener(v -> onDeleteClick(position, v));
            }

            @Override
            public int getLayoutResId() {
                return R.layout.serversadditem;
            }
        };

        // A malformed stored string is only logged, so the history starts empty instead of the
        // screen failing.
        if (!TextUtils.isEmpty(addresses)) {
            try {
                addressList = new JSONArray(addresses);
                if (addressList.length() > 0) {
                    for (int i = 0; i < addressList.length(); i++) {
                        addressAdapter.add(addressList.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (addressList == null) {
            addressList = new JSONArray();
        }

        dropList = new ListView(this);
        dropList.setAdapter(addressAdapter);

        dropAnchor.setOnClickListener(this);
        findViewById(R.id.saveadd).setOnClickListener(this);

        dropList.setBackgroundResource(R.drawable.bg_system_color);

        TextView appListView = ((TextView) findViewById(R.id.appList));
        appListView.setVisibility(View.VISIBLE);
        appListView.setOnClickListener(this);

        findViewById(R.id.update).setOnClickListener(this);

        // Local builds show the authorization block and other builds show the platform fields.
        // platformAddressEdit and platformPortEdit therefore stay null in local builds, which the
        // save code checks for.
        if (BuildFlags.isLocal()) {
            findViewById(R.id.grandLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.platform_set).setVisibility(View.VISIBLE);
            platformAddressEdit = (EditText) findViewById(R.id.server_address);
            platformPortEdit = (EditText) findViewById(R.id.server_port);
            String serverAddress = PrefsHelper.getDefaultValue(ConnectSet.this, "serverAddress", "");

            if (!serverAddress.isEmpty()) {
                String[] data = serverAddress.split(":");
                if (data.length > 1) {
                    platformPortEdit.setText(data[1]);
                    platformAddressEdit.setText(data[0]);
                }
            } else {
                platformPortEdit.setText(String.valueOf(7001));
            }

            if (BuildFlags.isBeta()) {
                findViewById(R.id.appList).setVisibility(View.GONE);
            }
        }

        TextView cardNo = (TextView) findViewById(R.id.grandNo);
        cardNo.setText(String.format("授权码:%s", PrefsHelper.getDefaultValue(this, "telnumber", "")));

        findViewById(R.id.edit).setOnClickListener(this);
    }
    // 提交服务器设置
    private void onServerSaved(String url, final BaseResponse result) {
        // Runs after the server request succeeds. It blanks the stored account name, number, code
        // and user name, clears the remember flag and leaves offline mode so Login starts fresh.
        // With the phone address empty, only neturladd is blanked. Otherwise url is inserted as
        // the first history entry and the history is saved; insert-at-top is switched off again
        // right after so normal adds append.
        SharedPreferences.Editor editor = PrefsHelper.getDefaultPreferences(getApplicationContext()).edit();
        editor.putString("Ztname", "");
        editor.putString("ZtNumber", "");
        editor.putString("Ztcode", "");
        editor.putString("username", "");
        editor.putBoolean("remamber", false);
        editor.putBoolean("offlinemode", false);
        if (TextUtils.isEmpty(addressEdit.getText())) {
            editor.putString("neturladd", "");
        } else {
            if (addressAdapter != null) {
                addressAdapter.setInsertAtTop(true);
                addressAdapter.add(url);
                addressAdapter.setInsertAtTop(false);
                saveAddressList();
            }
        }
        BuildFlags.INSTANCE.setEnabled(false);
        editor.apply();
        hideLoading();
        DialogUtils.showMessage(ConnectSet.this, "已成功设置服务器地址");
        // Cached configuration is dropped before Login is started with reset set, and this screen
        // finishes so Back does not return to it.
        ConfigLoader.clearCaches();

        Intent intent = new Intent(ConnectSet.this, Login.class);
        intent.putExtra("reset", true);
        startActivity(intent);
        finish();
    }
    /**
     * On a failed request only the loading indicator is hidden.
     */
    private void onServerSaveError(Throwable t) {
        hideLoading();
    }
    private FlowWarp<BaseResponse> buildServerRequest(String url, String platformUrl) {
        // An empty phone address means a platform-only setup, so only the platform is requested;
        // otherwise both addresses are sent.
        if (TextUtils.isEmpty(addressEdit.getText())) {
            return ServerApi.INSTANCE.requestPlatform(this, platformUrl);
        } else {
            return ServerApi.INSTANCE.loadServerAddress(this, url, platformUrl);
        }
    }

    public void onAddressSelected(int position) {
        String address = addressAdapter.getItem(position);
        fillAddress(address);
        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }

    private void fillAddress(String address) {
        if (!StringUtils.isBlank(address)) {
            String[] data = address.split(":");
            addressEdit.setText(data[0]);
            if (data.length > 1)
                portEdit.setText(data[1]);
            else
                portEdit.setText("32021");
        }
    }

    private void showDropDown() {
        // The popup is built once with the anchor's width at the moment of the first click and is
        // reused on later clicks.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(dropList,
                    dropAnchor.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(true);
        }
        popupWindow.update();
        popupWindow.showAsDropDown(dropAnchor);
    }

    /**
     * Rebuilds the stored array from the adapter's current items in display order, so the saved
     * history matches the list as shown.
     */
    private void saveAddressList() {
        SharedPreferences preferences = PrefsHelper.getDefaultPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray array = new JSONArray(addressAdapter.getItems());
        editor.putString("neturladdlist", array.toString());
        editor.apply();
    }

    @Override
    public void showErrorMessage(String message) {
        // Ignores the passed message and shows a fixed connection-failure text after hiding the
        // loading indicator.
        hideLoading();
        DialogUtils.showMessage(ConnectSet.this, "连接服务器失败，请检查你的服务器和网络设置");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit) {
            // The authorization code can only be changed once a phone address has been saved; that
            // stored address is passed on to the new Login screen.
            String grand = PrefsHelper.getDefaultValue(this, "neturladd", "");
            if (!grand.isEmpty()) {
                DialogUtils.showInputDialog(this, "请录入新授权码", 1, true,
                        (text, isCancel) -> requestAuthorization(grand, text, isCancel));
            }
        } else if (v.getId() == R.id.saveadd) {
            // Ports above 65535 are rejected for the phone port and, outside local builds, also
            // for the platform port. The phone address is required in local builds and the
            // platform address in the others.
            if (AppUtils.toInt(portEdit.getText().toString()) > 65535 || (!BuildFlags.isLocal()
                    && AppUtils.toInt(platformPortEdit.getText().toString()) > 65535)) {
                DialogUtils.showMessage(ConnectSet.this, "端口号超出范围1000-65535！");
                return;
            }
            if (BuildFlags.isLocal() && TextUtils.isEmpty(addressEdit.getText())) {
                DialogUtils.showMessage(ConnectSet.this, "请录入手机服务器地址！");
                return;
            }
            if (!BuildFlags.isLocal() &&
                    TextUtils.isEmpty(platformAddressEdit.getText())) {
                DialogUtils.showMessage(ConnectSet.this, "请录入分销平台地址！");
                return;
            }
            showLoading();
            final String neturlAdd = StringUtils.join(new String[]{addressEdit.getText().toString(), ":",
                    TextUtils.isEmpty(portEdit.getText().toString()) ? "32021" : portEdit.getText().toString()});
            // The platform host falls back to the phone host when the platform field is absent or
            // empty. Its port goes through AppUtils.toInt, which receives the value 0 in local
            // builds because the field does not exist.
            String platformUrl = platformAddressEdit != null && !platformAddressEdit.getText().toString().isEmpty() ? platformAddressEdit.getText().toString() : addressEdit.getText().toString();
            platformUrl = new StringBuilder().append(platformUrl).append(":")
                    .append(AppUtils.toInt(platformPortEdit == null ? Integer.valueOf(0) : platformPortEdit.getText().toString()))
                    .toString();

            // The subscription is bound to getLifecycle(). The success handler gets neturlAdd
            // exactly as built above, which is the string later stored in the history.
            FlowWarp.just(platformUrl)
                    .concatMap(url -> buildServerRequest(neturlAdd, url))
                    .subscribe(getLifecycle(), result -> onServerSaved(neturlAdd, result), throwable -> onServerSaveError(throwable));
        } else if (v.getId() == R.id.droplist) {
            showDropDown();
        } else if (v.getId() == R.id.appList) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Opens the web address from the appList string resource through a browser chooser.
            intent.setData(Uri.parse(getString(R.string.appList)));
            Intent choser = Intent.createChooser(intent, "选择浏览器");
            if (choser != null)
                startActivity(choser);
        } else if (v.getId() == R.id.update) {
            // The update dialog is offered only once a phone address has been saved, and it is
            // given this package's installed versionName; a missing package entry is only logged.
            String value = PrefsHelper.getDefaultValue(this, "neturladd", "");
            if (!value.isEmpty()) {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    AppUtils.showUpdateDialog(this, packageInfo.versionName, false);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    private void applyAuthorization(String autoNo, String neturlAdd, Token token) {
        // A non-blank key means the new code was accepted: the key and code are stored, the user
        // ID is set to the code, and Login is restarted with the saved address, reset true and
        // authorized false. A blank key is handed to requireSuccess instead.
        if (!StringUtils.trim(token.getKey()).isEmpty()) {
            DialogUtils.showMessage(this, "授权码更换成功");
            PrefsHelper.putDefaultValue(this, "sessionKey", token.getKey());
            PrefsHelper.putDefaultValue(this, "telnumber", autoNo);

            BaseApplication.setUID(autoNo);

            Intent intent = new Intent(this, Login.class);
            intent.putExtra("neturladd", neturlAdd);
            intent.putExtra("reset", true);
            intent.putExtra("authorized", false);
            startActivity(intent);
            finish();
        } else {
            token.requireSuccess();
        }
    }

    private void onAuthError(Throwable ex) {
        DialogUtils.showError(this, ex);
    }

    private void requestAuthorization(String neturlAdd, String autoNo, boolean isCancel) {
        // Cancelling does nothing, and confirming with empty text shows a message without sending
        // a request.
        if (!isCancel && !autoNo.isEmpty()) {
            ReportService.authorize(autoNo, "a")
                    .subscribe(getLifecycle(), token -> applyAuthorization(autoNo, neturlAdd, token)
                            , ex -> onAuthError(ex));
        } else if (!isCancel) {
            DialogUtils.showMessage(this, "授权码不能为空");
        }
    }
}
