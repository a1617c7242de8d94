/*
 * Runs the login screen. Every click is blocked behind a policy dialog until it is accepted. The
 * screen restores the last account set, user name and, if remembered, the password from default
 * preferences. The user picks an account set from a server lookup or from downloaded offline
 * database files. A login runs as one chained flow: prepareLogin, loginWithCredentials,
 * checkLoginAndAuthorize and onLoginSuccess, ending in onLoginComplete or onLoginFailed. The
 * presenter is rebuilt by refreshDataService whenever the offline checkbox changes, and the base
 * URL, UID, book name, database helper and user are published on BaseApplication along the way.
 */
package com.fensatra.t1fxzyb.activity;

import app.report.PolicyDialogFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.api.FormRequestBody;
import app.api.LoaderFactory;
import app.order.OrderDatabaseHelper;
import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DataSyncManager;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.ServerApi;
import app.util.StringUtils;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.umeng.analytics.MobclickAgent;
import com.fensatra.pro.R;

import com.google.gson.Gson;

import kotlin.Unit;

import entry.AddressInfo;
import entry.Authorize;
import entry.BaseResponse;
import entry.SqlDataResponse;
import entry.Token;
import entry.User;

import flow.FlowWarp;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity implements View.OnClickListener {

    /**
     * ztname shows the chosen account set's display value, or the typed phone or customer number
     * on staging builds; on other builds it is a click target that opens the account picker.
     */
    private EditText ztname, username, password;
    private CheckBox checkBox, offline_mode;
    private TextView offadd;
    /**
     * accountName is what gets sent as the book name and saved under "Ztname"; accountCode is the
     * display value written into ztname. Both are set to null on reset and when switching to
     * offline mode.
     */
    private String accountName = "";
    private String accountCode = "";
    /**
     * telnumber is the authorization code or login name given to prepareLogin and saved with the
     * login; initData replaces the initial value with the stored one.
     */
    private String Uid, telnumber = "119";
    private PolicyDialogFragment policyDialog;
    /**
     * While false, onClick does nothing but reopen the policy dialog.
     */
    private boolean policy = false;
    /**
     * Server address at the last initData or successful login; unchecking offline mode restores
     * the online fields only if the current address still equals it.
     */
    private String lastNetAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PrefsHelper.getDefaultPreferences(Login.this);
        policy = prefs.getBoolean("policy", false);
        // Without acceptance, the views are bound so clicks can reopen the dialog, but initData
        // waits for the dialog's callback.
        if (!policy) {
            policyDialog = new PolicyDialogFragment();
            // initData runs whatever the answer is; policy takes that answer, so a refusal keeps
            // every later click gated.
            policyDialog.setConfirmListener(accepted -> {
                policy = accepted;
                initData();
                return Unit.INSTANCE;
            });
            policyDialog.setArguments(new Bundle());
            policyDialog.show(getSupportFragmentManager(), "policy");
            bindViews();
        } else {
            initData();
        }

    }

    private void initData() {
        // Uid must be set before restoreOfflineState, because restoreSavedCredentials decrypts the
        // stored password with it.
        Uid = AppUtils.getDeviceUid(Login.this);
        String netUrl = prefs.getString("neturladd", "");
        telnumber = prefs.getString("telnumber", "");
        BaseApplication.setBaseHttp(netUrl);
        bindViews();
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            TextView vers = (TextView) findViewById(R.id.version);
            vers.setText(String.format("%s ver:%s", "示例应用", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // refreshDataService and restoreOfflineState read the offline checkbox, so they must
        // follow bindViews, which sets its state.
        refreshDataService();
        restoreOfflineState();
        lastNetAddress = prefs.getString("neturladd", "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A "reset" intent snapshots the current fields into the saved* fields, forces online mode
        // in prefs and app state, rebuilds the presenter and clears the form so an account set
        // must be picked again.
        if (intent.getBooleanExtra("reset", false)) {
            savedAccountName = accountName;
            savedUsername = username.getText().toString();
            savedAccountNumber = ztname.getText().toString();
            savedPassword = password.getText().toString();
            telnumber = prefs.getString("telnumber", "");
            offline_mode.setChecked(false);// 切换到在线模式
            prefs.edit().putBoolean("offlinemode", false).apply();
            BaseApplication.setOffline_mode(false);
            refreshDataService();
            accountName = null;
            ztname.setText("");
            username.setText("");
            password.setText("");
            accountCode = null;
            String netUrl = prefs.getString("neturladd", "");
            BaseApplication.setBaseHttp(netUrl);
        }
    }

    private void bindViews() {
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        ztname = findViewById(R.id.ztname);
        checkBox = findViewById(R.id.checkBox);
        offline_mode = findViewById(R.id.offline_mode);
        offadd = findViewById(R.id.offadd);
        findViewById(R.id.login).setOnClickListener(this);
        checkBox.setOnClickListener(this);
        offline_mode.setOnClickListener(this);
        // Staging builds make ztname a typed signed-number field; other builds open the account
        // picker when it is clicked.
        if (BuildFlags.isStaging()) {
            ztname.setEditableFactory(Editable.Factory.getInstance());
            ztname.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            ztname.setHint("请录入手机号或客户号");
        } else {
            ztname.setOnClickListener(this);
        }
        findViewById(R.id.netset).setOnClickListener(this);
        findViewById(R.id.demo).setOnClickListener(this);
        findViewById(R.id.usernamedel).setOnClickListener(this);
        findViewById(R.id.psddel).setOnClickListener(this);
        // The visibility check reads the layout's state, because the hide for non-local builds
        // only happens at the end of this method. The box is checked only if offline mode was
        // saved and a database helper already exists.
        offline_mode.setChecked(offline_mode.getVisibility() == View.VISIBLE
                && prefs.getBoolean("offlinemode", false) && BaseApplication.getHelper() != null);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setImeActionLabel("登陆", EditorInfo.IME_ACTION_DONE);
        // Returning false leaves the editor action unconsumed, so default handling still follows
        // the login attempt.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
                attemptLogin();
            return false;
        });
        // Each watcher shows its clear button only while its field has text; emptying the user
        // name also empties the password.
        username.addTextChangedListener(new ClearButtonWatcher(findViewById(R.id.usernamedel)));
        password.addTextChangedListener(new ClearButtonWatcher(findViewById(R.id.psddel)));
        // One shared listener recolors whichever of the two checkboxes changed.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
                (buttonView, isChecked) -> updateButtonTextColor(buttonView, isChecked);
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        offline_mode.setOnCheckedChangeListener(onCheckedChangeListener);
        if (!BuildFlags.isLocal())
            offline_mode.setVisibility(View.GONE);
    }

    /**
     * 验证所有的参数，然后登陆平台。 如果信息存在错误，会显示错误信息并且取消登陆；否则会弹出进度条，同时处理登陆过程。
     */
    private void attemptLogin() {
        // The checks run in order and the first one that fails shows a toast and stops. An empty
        // ztname uses its own hint as the message.
        if (ztname.getText().toString().trim().isEmpty()) {
            DialogUtils.showToast(this, ztname.getHint().toString());
        } else if (!BuildFlags.isStaging() && StringUtils.isEmpty(accountName)) {
            // 请选择账套信息
            DialogUtils.showToast(this, "请选择账套信息");
        } else if (username.length() == 0) {
            // 用户名不能够为空
            DialogUtils.showToast(this, "用户名不能够为空");
        } else if (password.length() == 0) {
            // 密码不能够为空
            DialogUtils.showToast(this, "密码不能够为空");
        } else
        if (!BuildFlags.isBeta() && StringUtils.isEmpty(prefs.getString("neturladd", ""))) {
            DialogUtils.showConfirm(Login.this, "请先设置服务器地址", (dialog, which) -> {
                startActivity(new Intent(Login.this, ConnectSet.class));
            });
        } else {
            if (!offline_mode.isChecked())
                BaseApplication.setBaseHttp(prefs.getString("neturladd", ""));
            performLogin();
        }

    }

    private void performLogin() {
        // Online logins use the saved server address. Offline logins need a local database file
        // matching the user name and make it the app's database helper.
        if (!offline_mode.isChecked()) {
            String netUrl = prefs.getString("neturladd", "");
            BaseApplication.setBaseHttp(netUrl);
        } else {
            File file = OrderDatabaseHelper.findExistingDatabase(username.getText().toString(), getResources());
            if (StringUtils.isEmpty(file)) {
                DialogUtils.showToast(this, "用户不存在！");
                return;
            }
            BaseApplication.setHelper(new OrderDatabaseHelper(getApplication(), file));
            // the account set is the downloaded one: its key is the file name before "{"
            if (StringUtils.isEmpty(accountName))
                accountName = file.getName().substring(0, Math.max(0, file.getName().indexOf('{')));
            // The presenter is rebuilt after the helper swap so the offline data source uses the
            // new database.
            refreshDataService();
        }
        // Both terminal handlers call scheduleHideLoading, so the indicator is cleared on success
        // and on failure.
        showLoading(false);
        // Each step starts only after the previous one emits; an exception thrown in any step ends
        // the chain in onLoginFailed.
        prepareLogin(telnumber)
                .concatMap(prepared -> loginWithCredentials(prepared))
                .concatMap(sqlDataResponse -> checkLoginAndAuthorize(sqlDataResponse))
                .concatMap(response -> onLoginSuccess(response))
                .subscribe(getLifecycle(), loggedIn -> onLoginComplete(loggedIn),
                        throwable -> onLoginFailed(throwable));
    }

    /**
     * Chooses how to prepare a login. Beta builds resolve the server and account set from the
     * typed number. Local builds with no code fail at once. Local online builds exchange the code
     * and the stored session key for a token. All other cases pass straight through with true.
     */
    private FlowWarp<Boolean> prepareLogin(String authorCode) {
        if (BuildFlags.isBeta()) {
            // The stored "serverAddress" is passed as the instance id to fetchAddressByCode;
            // queryUserInfo then fills telnumber, the account set and the UID.
            return FlowWarp.just(prefs.getString("serverAddress", "service.example/"))
                    .concatMap(serverAddress -> fetchAddressByCode(serverAddress))
                    .concatMap(response -> queryUserInfo(response));
        }
        if (authorCode.isEmpty() && BuildFlags.isLocal()) {
            // requireAuthCode always throws, so this flow fails with the "enter authorization
            // code" message.
            return FlowWarp.just(Boolean.FALSE).map(newAuth -> requireAuthCode(newAuth));
        }
        if (!offline_mode.isChecked() && BuildFlags.isLocal()) {
            // The session key saved by handleSessionToken after an earlier success is reused here;
            // "a" is used when none is stored.
            String sessionKey = PrefsHelper.getDefaultValue(this, "sessionKey", "a");
            return presenter.fetchSessionToken(authorCode, sessionKey)
                    .concatMap(token -> handleSessionToken(token));
        }
        return FlowWarp.just(Boolean.TRUE);
    }

    private void onLoginFailed(Throwable throwable) {
        throwable.printStackTrace();
        scheduleHideLoading();
        DialogUtils.showError(this, throwable);
    }

    private void onLoginComplete(Boolean logined) {
        // Records an analytics first-launch event carrying the authorization code, base URL and
        // stored device id.
        MobclickAgent.setFirstLaunchEvent(this, Arrays.asList(telnumber, BaseApplication.getBaseHttp(), PrefsHelper.getDefaultValue(this, "deviceId", "")));
        // onLoginSuccess stored the encrypted password only with remember on. This only clears
        // what is on screen.
        if (!checkBox.isChecked())
            password.setText("");
        scheduleHideLoading();
        // onActivityResultReceived ends the app when this screen returns RESULT_OK.
        launchForResult(new Intent(this, NewMainActivity.class), 0);
    }

    private FlowWarp<Boolean> onLoginSuccess(SqlDataResponse sqlDataResponse) {
        // Only the first row is read, and its "登录信息" text decides between success, a version
        // problem and a plain failure.
        Map<String, String> info = sqlDataResponse.toMapList().get(0);
        // String.valueOf turns a missing column into "null" instead of throwing, so such a row
        // falls through to the failure branches.
        if (String.valueOf(info.get("登录信息")).contains("登录成功")) {
            SharedPreferences.Editor editor = prefs.edit();
            String psd = password.getText().toString();
            // With remember on, the password is stored AES-encrypted with the Uid bytes as key, then
            // Base64-encoded; else an empty one. restoreSavedCredentials decrypts with the same
            // Uid, so Uid must be set before either runs.
            byte[] logPass = AppUtils.aesEncrypt(psd.getBytes(), Uid.getBytes());
            editor.putString("password", checkBox.isChecked() ? Base64.encodeToString(logPass, Base64.DEFAULT) : "");
            editor.apply();
            saveLoginPrefs();
            BaseApplication.setDemoMode(false);
            BaseApplication.setBookName(accountName);
            User user = new User(info);
            BaseApplication.setUser(user);
            // Recording the address here lets a later switch back from offline mode restore the
            // fields of this login.
            lastNetAddress = prefs.getString("neturladd", "");
            user.saveToPreference(Login.this);
            ConfigLoader configLoader = new ConfigLoader(Login.this, "model");
            JSONObject object = new JSONObject();
            try {
                object.put("name", username.getText().toString());
                object.put("http", BaseApplication.getBaseHttp());
                object.put("authorCode", telnumber);
                // The push service's device ids are added to the login analytics event.
                object.put("deviceId", PushServiceFactory.getCloudPushService().getDeviceId());
                object.put("UTDeviceId", PushServiceFactory.getCloudPushService().getUTDeviceId());
            } catch (JSONException jsonException) {
                // rethrow sends the checked JSONException on unchanged, without wrapping it.
                throw rethrow(jsonException);
            }
            MobclickAgent.onEvent(this, "login", object.toString());
            // Login finishes only after permissions load; loginIfOnline then does the extra server
            // login on non-local builds.
            return configLoader.getPermissions().concatMap(this::loginIfOnline);
        }
        // A failure message that does not mention "版本" is thrown as-is. Otherwise checkAppVersion
        // runs after an authorization query, and it always throws too.
        if (!StringUtils.nullToEmpty(info.get("登录信息")).contains("版本"))
            throw new IllegalArgumentException(info.get("登录信息"));
        return presenter.queryAuthorize(BaseApplication.getUID())
                .map(authorize -> checkAppVersion(info, authorize));
    }


    /**
     * 保存登陆信息
     */
    private void saveLoginPrefs() {
        // Called after a successful login, after applyAccountInfo and after an online account
        // lookup, so the last known code and account set persist between launches.
        SharedPreferences.Editor editor = PrefsHelper.getDefaultPreferences(this).edit();
        editor.putString("telnumber", telnumber);
        editor.putString("Ztname", accountName);
        editor.putString("ZtNumber", ztname.getText().toString());
        editor.putString("Ztcode", accountCode);
        // The key is spelled "remamber", and restoreSavedCredentials reads the same spelling; both
        // must match.
        editor.putBoolean("remamber", checkBox.isChecked());
        editor.putString("username", username.getText().toString());
        editor.putString("Uid", Uid);
        editor.putBoolean("offlinemode", offline_mode.isChecked());
        // In offline mode the database path is stored for restoreOfflineState. This needs a helper
        // to be set, or getHelper() returns null here.
        if (offline_mode.isChecked()) {
            editor.putBoolean("goodspicmode", false);
            editor.putString("DataBaseFile", BaseApplication.getHelper().getDatabaseFile().getAbsolutePath());
        }
        editor.apply();
    }

    /**
     * Loads the class by name, creates it with its no-argument constructor and calls its private
     * serverLogin(Context, String) with the typed password. The result is cast to
     * FlowWarp<Boolean>; any reflection failure is rethrown unwrapped.
     */
    private FlowWarp<Boolean> loginViaBreathManager() {
        try {
            Class<?> clazz = Class.forName("com.fensatra.breath.BreathManager");
            Object object = clazz.newInstance();
            Method method = clazz.getDeclaredMethod("serverLogin", Context.class, String.class);
            method.setAccessible(true);
            return (FlowWarp<Boolean>) method.invoke(object, this, password.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw rethrow(e);
        }
    }

    private List<FlowWarp<Map<String, String>>> loadOfflineDatabases() {
        List<FlowWarp<Map<String, String>>> observables = new ArrayList<>();
        // The app's external files directory is scanned, or internal storage if that is
        // unavailable.
        File dir = getExternalFilesDir("");
        if (dir == null)
            dir = getFilesDir();
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (StringUtils.isEmpty(files))
                return observables;
            // Matches a 36-character tag in braces made of word characters, '-' or a literal '|'.
            // Example: "DB{12345678-1234-1234-1234-123456789012}.db" yields the group
            // "{12345678-…}".
            Pattern pattern = Pattern.compile("\\{[\\w|-]{36}\\}");
            Set<String> exists = new HashSet<>();
            for (File file : files) {
                String fileName = file.getName();
                Matcher matcher = pattern.matcher(fileName);
                // Names containing "journal" are skipped. The exists set keeps only the first file
                // seen per tag, in listFiles order.
                if (matcher.find() && !fileName.contains("journal"))
                    try {
                        if (exists.add(matcher.group())) {
                            // Creation failures for a file are swallowed, so that file is left
                            // out. The flows are returned unsubscribed for the caller to run.
                            FlowWarp<Map<String, String>> dbInfo = DataSyncManager.loadDbInfo(this, file);
                            observables.add(dbInfo);
                        }

                    } catch (Exception throwable) {
                    }
            }
        }
        return observables;
    }


    /**
     * Online-mode fields saved before switching to offline mode or on a reset intent, and restored
     * when switching back to online with an unchanged address.
     */
    private String savedAccountName;
    private String savedUsername;
    private String savedAccountNumber;
    private String savedPassword;


    private void restoreOfflineState() {
        accountName = prefs.getString("Ztname", "");
        accountCode = prefs.getString("Ztcode", "");
        ztname.setText(prefs.getString("ZtNumber", ""));
        // Credentials are restored only when an account set was saved.
        if (!TextUtils.isEmpty(accountName))
            restoreSavedCredentials();
        BaseApplication.setBookName(accountName);
        // In offline mode the stored database file is reopened; the helper, base URL and address
        // label are set only once its info loads.
        if (offline_mode.isChecked()) {
            File file = new File(prefs.getString("DataBaseFile", ""));
            if (!StringUtils.isEmpty(file))
                DataSyncManager.loadDbInfo(this, file)
                        .subscribe(getLifecycle(), dbInfo -> {
                            BaseApplication.setHelper(new OrderDatabaseHelper(getApplication(), file));
                            BaseApplication.setBaseHttp(dbInfo.get("httpurl"));
                            offadd.setText(StringUtils.join("账套使用地址", ':', dbInfo.get("httpurl")));

                        }, throwable -> onOfflineDbError(throwable));
        }
        refreshDataService();
    }

    private void restoreSavedCredentials() {
        username.setText(prefs.getString("username", ""));
        boolean remamber = prefs.getBoolean("remamber", false);
        checkBox.setChecked(remamber);

        accountCode = prefs.getString("Ztcode", "");
        ztname.setText(prefs.getString("ZtNumber", ""));
        // If decryption returns null, the password field is left unchanged.
        if (remamber) {
            String psd = prefs.getString("password", "");
            byte[] bytes = AppUtils.aesDecrypt(Base64.decode(psd, Base64.DEFAULT), Uid.getBytes());
            String decrypted = bytes != null ? new String(bytes) : null;
            if (decrypted != null)
                password.setText(decrypted);
        }
    }

    private void doLogin(String loginName) {
        // Used by the ztname click and promptAuthCode. The login name goes through prepareLogin,
        // then becomes telnumber and is looked up to list account sets.
        prepareLogin(loginName).concatMap(auth -> queryTelAccount(loginName, auth))
                .subscribe(getLifecycle(), response -> onOfflineAccountsLoaded(response),
                        throwable -> showLoadError(throwable));
    }

    private void showAccountPicker(List<Map<String, String>> accounts, String pwd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("请选择");
        String oldAccount = accountName;
        String oldCode = accountCode;
        // With an empty list, the dialog shows only a message and no choices.
        if (accounts.isEmpty())
            builder.setMessage("没有找到可用的账套");
        else {
            List<Map<String, String>> dbInfos = new ArrayList<>();
            for (Map<String, String> dbInfo : accounts) {
                String savedPwd = StringUtils.nullToEmpty(dbInfo.get("密码"));
                // Entries with no stored password always show; entries with one show only when pwd
                // matches. Example: "x1" is listed only after "x1" is typed in the password
                // prompt. Empty maps are dropped.
                if (("".equals(savedPwd) || pwd.equals(savedPwd)) && !dbInfo.isEmpty())
                    dbInfos.add(dbInfo);
            }
            String[] select = new String[dbInfos.size()];
            for (int i = 0; i < dbInfos.size(); i++) {
                Map<String, String> accountInfo = dbInfos.get(i);
                select[i] = StringUtils.nullToEmpty(accountInfo.get("帐套名称"));
            }
            // No item starts selected; confirming without a choice keeps the previous values.
            builder.setSingleChoiceItems(select, -1, (dialog, which) -> {
                accountCode = select[which];
                accountName = dbInfos.get(which).get("帐套标识");
                // 选择有效的数据源
                if (offline_mode.isChecked()) {
                    BaseApplication.setHelper(new OrderDatabaseHelper(getApplication(), new File(dbInfos.get(which).get("DataBaseFile"))));
                    BaseApplication.setBaseHttp(dbInfos.get(which).get("httpurl"));
                    offadd.setText(StringUtils.join("账套使用地址", ':', dbInfos.get(which).get("httpurl")));
                    refreshDataService();
                } else
                    offadd.setText("");
            });
        }
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            // Releasing volume-up dismisses the picker and asks for a password, then reopens the
            // picker filtered with it.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                DialogUtils.showPasswordDialog(this, "请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false
                        , (input, cancelled) -> {
                            if (!cancelled)
                                showAccountPicker(accounts, input);
                        });
            }
            // Every volume-up event, down or up, is consumed while the picker is open.
            return keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        });
        builder.setPositiveButton("确定", (dialog, which) -> {
            ztname.setText(accountCode);
            // Choosing a different account set clears the credentials typed for the old one.
            if (accountName != null && !accountName.equals(oldAccount)) {
                username.setText("");
                password.setText("");
            }
        });
        // Cancel restores the values snapshotted when the dialog opened, undoing choices made in
        // the list.
        builder.setNegativeButton("取消", (dialog, which) -> {
            accountCode = oldCode;
            accountName = oldAccount;
        });
        AlertDialog accountDialog = builder.show();
        // A long press on cancel is wired 300 ms after the dialog shows, and opens the same
        // password prompt as volume-up.
        username.postDelayed(() -> {
            accountDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnLongClickListener(v -> {
                accountDialog.dismiss();
                DialogUtils.showPasswordDialog(this, "请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false
                        , (input, cancelled) -> {
                            if (!cancelled)
                                showAccountPicker(accounts, input);
                        });
                return true;
            });

        }, 300);
    }

    private FlowWarp<SqlDataResponse> loginWithCredentials(Boolean prepared) {
        BaseApplication.setBookName(accountName);
        BaseApplication.setDemoMode(false);
        // The request path is UID plus '/' plus the book name just set; the prepared flag is
        // ignored.
        return presenter
                .submitForm(BaseApplication.getUID() + '/' + BaseApplication.getBookName(),
                        71, new FormRequestBody(username.getText().toString(),
                                password.getText().toString(), "164000"));
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private FlowWarp<SqlDataResponse> queryTelAccount(String loginName, Boolean aBoolean) {
        // The lookup name becomes telnumber before the request, so a later saveLoginPrefs stores
        // it.
        telnumber = loginName;
        return presenter.lookupAccount(BaseApplication.getUID(), loginName);
    }

    private FlowWarp<Boolean> fetchAddressByCode(String instanceId) {
        try {
            String address = prefs.getString("neturladd","");
            // The address lookup runs only when no server address is saved; otherwise the flow
            // emits true at once.
            if (StringUtils.isEmpty(address)) {
                // Creates the class by reflection with (Context, instanceId) and calls its private
                // queryAddFromCode with the typed number; the resulting JSON goes to queryServer.
                Class<?> clazz = Class.forName("com.fensatra.breath.BreathNet");
                Constructor<?> constructor = clazz.getConstructor(Context.class, String.class);
                Object instance = constructor.newInstance(this, instanceId);
                Method method = clazz.getDeclaredMethod("queryAddFromCode", String.class);
                method.setAccessible(true);
                return ((FlowWarp<String>) method.invoke(instance, ztname.getText().toString()))
                        .concatMap(response -> queryServer(instanceId, response));
            }
            return FlowWarp.just(Boolean.TRUE);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private FlowWarp<Boolean> queryServer(String instanceId, String response) {
        // requireSuccess rejects a failed lookup before its fields are read.
        AddressInfo addressInfo = new Gson().fromJson(response, AddressInfo.class);
        addressInfo.requireSuccess();
        // The outer address is preferred; it falls back to getAddress only when getOuternet is
        // null. The result is joined with the port as "host:port".
        String serverAddress = addressInfo.getOuternet() != null
                ? addressInfo.getOuternet()
                : addressInfo.getAddress();
        String port = addressInfo.getPort();
        return ServerApi.INSTANCE.loadServerAddress(this, String.format("%s:%s", serverAddress, port), instanceId)
                .map(serverResponse -> returnTrue(serverResponse));
    }

    private FlowWarp<Boolean> queryUserInfo(Boolean add) {
        // Looks up the typed phone or customer number; applyAccountInfo fails when no row comes
        // back.
        return presenter
                .submitForm(BaseApplication.getUID() + '/' + BaseApplication.getBookName(),
                        1001, new FormRequestBody(ztname.getText().toString()))
                .map(this::applyAccountInfo);
    }

    private Boolean applyAccountInfo(SqlDataResponse response) {
        if (response.isEmpty())
            throw new IllegalStateException("客户号或手机号不存在，请重新录入！");
        Map<String, String> dbInfo = response.toMapList().get(0);
        // The typed number becomes the authorization code, and the first row supplies the account
        // set.
        telnumber = ztname.getText().toString();
        accountCode = dbInfo.get("帐套名称");
        accountName = dbInfo.get("帐套标识");
        // The flag is enabled only when fVersion converts to 1.
        BuildFlags.INSTANCE.setEnabled(AppUtils.toInt(dbInfo.get("fVersion")) == 1);
        saveLoginPrefs();
        // The UID is set after saveLoginPrefs, so the next request path uses the typed number.
        BaseApplication.setUID(ztname.getText().toString());
        return true;
    }

    // 不声明即可抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private FlowWarp<Boolean> loginIfOnline(ConfigLoader.PermissionMap map) {
        // Local builds finish here; other builds need the reflective BreathManager login. The
        // permission map is not read.
        if (BuildFlags.isLocal())
            return FlowWarp.just(Boolean.TRUE);
        return loginViaBreathManager();
    }

    private class ClearButtonWatcher implements TextWatcher {
        View del;

        ClearButtonWatcher(View view) {
            del = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // del is compared by identity with the user-name clear button. Emptying the user name
            // also empties the password, which in turn hides the password's clear button.
            if (StringUtils.isEmpty(s)) {
                del.setVisibility(View.GONE);
                if (del == findViewById(R.id.usernamedel))
                    password.setText("");
            } else
                del.setVisibility(View.VISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Until the policy is accepted, any click only reopens the dialog, this time with
        // formatted policy text.
        if (!policy) {
            policyDialog = new PolicyDialogFragment();
            policyDialog.setConfirmListener(accepted -> {
                policy = accepted;
                initData();
                return Unit.INSTANCE;
            });
            Bundle args = new Bundle();
            args.putString("content", String.format(getString(R.string.policyConfirm), "示例应用"
                    , "示例应用"));
            policyDialog.setArguments(args);
            policyDialog.show(getSupportFragmentManager(), "policy");
        } else {
            if (id == R.id.netset) {

                Intent intent = new Intent(Login.this, ConnectSet.class);
                startActivity(intent);

            } else if (id == R.id.ztname) {
                // Listing account sets needs a saved server address.
                if (StringUtils.isEmpty(prefs.getString("neturladd", ""))) {
                    DialogUtils.showConfirm(Login.this, "请先设置服务器地址", (dialog, which) -> {
                        startActivity(new Intent(Login.this, ConnectSet.class));
                    });
                    return;
                }
                // Local builds ask for an authorization code first when none is stored.
                if (BuildFlags.isLocal() && StringUtils.nullToEmpty(telnumber).isEmpty()) {
                    promptAuthCode();
                    return;
                }
                if (offline_mode.isChecked()) {
                    // 查找数据库
                    FlowWarp.concat(loadOfflineDatabases())
                            .collectInto(new ArrayList<>())
                            .subscribe(getLifecycle(), accounts -> showOfflineAccounts(accounts), throwable -> {
                                offline_mode.setChecked(false);
                                loadAccountName();
                                DialogUtils.showToast(this,
                                        "没有找到离线数据库，请先下载！");
                                refreshDataService();
                            });
                } else {
                    String httpurl = prefs.getString("neturladd", "");
                    BaseApplication.setBaseHttp(httpurl);
                    // Non-local builds look up account sets with the fixed name "119".
                    doLogin(BuildFlags.isLocal() ? telnumber : "119");

                }
            } else if (id == R.id.checkBox) {
                // The checkbox has already toggled when the click arrives, so unchecking
                // "remember" erases the stored password at once.
                if (!checkBox.isChecked()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("password", "");
                    editor.apply();
                }
            } else if (id == R.id.offline_mode) {
                if (offline_mode.isChecked()) {
                    // Going offline snapshots and clears the online fields only when database
                    // files exist; otherwise the box is unchecked again.
                    List<FlowWarp<Map<String, String>>> offlineDbs = loadOfflineDatabases();
                    if (!offlineDbs.isEmpty()) {
                        savedAccountName = accountName;
                        savedUsername = username.getText().toString();
                        savedAccountNumber = ztname.getText().toString();
                        savedPassword = password.getText().toString();
                        accountName = null;
                        ztname.setText("请选择账套");
                        username.setText("");
                        password.setText("");
                    } else {
                        offline_mode.setChecked(false);// 切换到在线模式
                        refreshDataService();
                        DialogUtils.showToast(this,
                                "没有找到离线数据库，请先下载！");
                    }
                } else if (!StringUtils.isEmpty(prefs.getString("neturladd", "")) && prefs.getString("neturladd", "").equals(lastNetAddress)) {
                    if (!StringUtils.isEmpty(savedAccountName)) {
                        accountName = savedAccountName;
                        ztname.setText(savedAccountNumber);
                        username.setText(savedUsername);
                        password.setText(savedPassword);
                    } else {// 恢复包含密码在内的账号数据
                        loadAccountName();
                        restoreSavedCredentials();
                    }
                    offadd.setText("");
                }
                // The mode is persisted and published after every toggle, whichever branch ran.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("offlinemode", offline_mode.isChecked());
                editor.apply();
                BaseApplication.setOffline_mode(offline_mode.isChecked());
                refreshDataService();
            } else if (id == R.id.demo) {

                // Demo needs the "demo" pref, which defaults to true, and online mode. It sets a
                // fixed UID, server, book and a two-field user, then opens the main screen once
                // permissions load.
                if (prefs.getBoolean("demo", true) && !offline_mode.isChecked()) {
                    BaseApplication.setUID("119");
                    BaseApplication.setBaseHttp("203.0.113.10:32021");
                    BaseApplication.setBookName("DBZX_164000");
                    BaseApplication.setDemoMode(true);
                    Map<String, String> map = new LinkedHashMap<>(2);
                    map.put("UserID", "1");
                    map.put("职员名称", "admin");
                    User user = new User(map);
                    BaseApplication.setUser(user);
                    new ConfigLoader(Login.this, "model").loadWithCallback(permissions -> {
                        launchForResult(new Intent(Login.this, NewMainActivity.class), 0);
                    });

                } else {
                    if (!offline_mode.isChecked())
                        DialogUtils.showToast(this, "设置未启用演示功能");
                    else
                        DialogUtils.showToast(this, "演示请在在线模式下体验!");
                }
            } else if (id == R.id.login) {
                attemptLogin();
            } else if (id == R.id.usernamedel) {
                username.setText("");
            } else if (id == R.id.psddel) {
                password.setText("");
            }
        }

    }

    private void loadAccountName() {
        accountName = prefs.getString("Ztname", "");
    }

    private SharedPreferences prefs;

    private void refreshDataService() {
        // The loader type follows the offline checkbox, so this must run after every change to
        // that box or to the database helper.
        presenter = LoaderFactory.create(this, offline_mode.isChecked() ? 2 : 3);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void setupToolbar() {
    }

    private FlowWarp<Boolean> handleSessionToken(Token token) {
        // An empty key shows a dialog and keeps the login flow pending until a button is pressed.
        // Confirm fails the flow; refresh sends request 1000, and a failure of that request is
        // passed to the flow.
        if (StringUtils.nullToEmpty(token.getKey()).isEmpty()) {
            return FlowWarp.create(emitter -> {
                new AlertDialog.Builder(this)
                        .setTitle(token.Result)
                        .setMessage(getString(R.string.authorityInfo))
                        .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                            emitter.onError(new IllegalStateException("请检查授权码录入或授权状态后重试"));
                        })
                        .setNegativeButton(getString(R.string.refreshAuthority), (dialog, which) -> {
                            presenter.submitForm(BaseApplication.getUID() + '/' + BaseApplication.getBookName(),
                                            1000, new FormRequestBody())
                                    .subscribe(getLifecycle(), response -> {
                                        throw new IllegalStateException("刷新授权成功，请过2分钟后再重试");
                                    }, emitter::onError);
                        }).show();
                // Unit is returned because the emitter callback is a Kotlin function.
                return Unit.INSTANCE;
            });
        }
        // A non-empty key is saved as the next session key and used as the UID for later request
        // paths.
        PrefsHelper.putDefaultValue(this, "sessionKey", token.getKey());
        BaseApplication.setUID(token.getKey());
        return FlowWarp.just(Boolean.TRUE);
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        // Only RESULT_OK from the main screen ends the app; other results keep the login screen.
        if (resultCode == RESULT_OK) {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The background is removed while stopped and set again in onResume, only when night mode
        // is off.
        findViewById(R.id.container).setBackgroundResource(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppUtils.hasFlag(getResources().getConfiguration().uiMode, Configuration.UI_MODE_NIGHT_YES))
            findViewById(R.id.container).setBackgroundResource(R.drawable.login_bg);
    }

    @Override
    public void onBackPressed() {
        DialogUtils.showConfirm(Login.this, "是否退出应用?", this::exitApp);
    }

    public void promptAuthCode() {
        // The input starts with the current telnumber. Empty input shows a toast, and cancel does
        // nothing.
        DialogUtils.showInputDialog(this, "输入手机授权码或识别码", telnumber, InputType.TYPE_CLASS_TEXT, true,
                (input, cancelled) -> {
                    if (!cancelled) {
                        if (TextUtils.isEmpty(input)) {
                            DialogUtils.showToast(this, "输入不能为空");
                        } else {
                            doLogin(input);
                        }
                    }
                });
    }

    private FlowWarp<SqlDataResponse> checkLoginAndAuthorize(SqlDataResponse item) {
        String loggedIn = String.valueOf(item.toMapList().get(0).get("登录信息"));
        // Only a successful local online login is checked against the authorization service; every
        // other response passes through unchanged.
        if (loggedIn.contains("登录成功") && BuildFlags.isLocal() && !offline_mode.isChecked()) {
            return presenter.queryAuthorize(BaseApplication.getUID())
                    .map(authorize -> checkAuthorizeValid(item, authorize));
        }
        return FlowWarp.just(item);

    }

    private static void updateButtonTextColor(CompoundButton buttonView, boolean isChecked) {

        // ARGB colors: the first when checked, the second when unchecked.
        buttonView.setTextColor(isChecked ? 0xFF237EFD : 0xFF424242);
    }

    private void showLoadError(Throwable throwable) {
        DialogUtils.showError(this, throwable);
    }

    private void onOfflineAccountsLoaded(SqlDataResponse accountList) {
        // Only rows whose isBS converts to 22 are kept. The picker opens with no password, and
        // prefs are saved before any choice, which stores the new telnumber.
        if (!accountList.isEmpty()) {
            List<Map<String, String>> accounts = accountList.toMapList();
            Iterator<Map<String, String>> iterator = accounts.listIterator();
            while (iterator.hasNext()) {
                Map<String, String> account = iterator.next();
                if (AppUtils.toInt(account.get("isBS")) != 22)
                    iterator.remove();
            }
            showAccountPicker(accounts, "");
            saveLoginPrefs();
        } else
            DialogUtils.showToast(Login.this, "没有找到可用的账套");
    }

    private void showOfflineAccounts(List<Map<String, String>> accounts) {
        showAccountPicker(accounts, "");
    }

    private void onOfflineDbError(Throwable throwable) {
        DialogUtils.showError(this, throwable);
    }

    private static SqlDataResponse checkAuthorizeValid(SqlDataResponse sqlDataResponse, Authorize authorize) {
        authorize.requireSuccess();
        int powerList = authorize.getDay();
        // A negative day count means expired. The version must equal "16.4000.0" exactly, or the
        // login fails.
        if (powerList < 0)
            throw new IllegalStateException("授权服务已到期");
        else if (!authorize.getVersion().equals("16.4000.0"))
            throw new IllegalStateException("app与手机服务器版本不匹配，请更新");
        return sqlDataResponse;
    }

    private static Boolean requireAuthCode(Boolean newAuth) {
        // Always throws, so the map step turns the flow into an error.
        throw new IllegalStateException("请先录入授权码");
    }

    private static Boolean returnTrue(BaseResponse baseResponse) {
        // The server response is discarded; only completion matters.
        return true;
    }

    private Boolean checkAppVersion(Map<String, String> info, Authorize authorize) {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
            // Always throws. A version mismatch shows the update dialog and fails with a version
            // message; a match fails with the server's own login message.
            if (!packageInfo.versionName.equals(authorize.getBSVersion())) {
                AppUtils.showUpdateDialog(this, authorize.getCSVersion(), false);
                throw new IllegalArgumentException("需要同步更新应用版本");
            }
            throw new IllegalArgumentException(info.get("登录信息"));
        } catch (PackageManager.NameNotFoundException e) {
            throw rethrow(e);
        }
    }

}
