/*
 * Lets the user photograph items grouped by photo type, choose a counterparty, capture a location
 * and then save a draft or submit everything. onCreate wires the views, loads the photo types
 * asynchronously and starts location. The type-load callback builds the PhotoFragment, restores
 * saved thumbnails from per-user preferences, and then restores the customer and remark draft.
 * Submitting sends one order request per type that has photos and uploads that type's files after
 * the order succeeds. On success all draft keys are cleared and the screen closes. photoTypes and
 * photoAdapter share indexes, so group i of the fragment always belongs to type i.
 */
package com.fensatra.t1fxzyb.activity;

import app.report.PhotoFragment;
import app.report.PopupBuilder;
import app.report.ThumbBuilder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fensatra.pro.R;

import entry.BaseResponse;
import entry.SqlDataResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.StringUtils;

import loader.DataCallback;

import app.api.FileRequestBody;
import app.api.FormRequestBody;

import app.order.KeyValue;

import flow.FlowWarp;
import flow.Consumers;

import flow.FlowWarp;

public class TakePicActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null until the photo types have loaded; saving and submitting return early until it is
     * set.
     */
    private PhotoFragment photoAdapter;
    /**
     * Filled in the same loop order as the fragment's groups, so an index into this list also
     * selects the matching photo group.
     */
    private List<KeyValue> photoTypes;
    private TextView customerText;
    private EditText remarkEdit;
    private ImageView relocationView;
    /**
     * Zero means no counterparty has been chosen: submitting is refused and saveDraft skips
     * storing the customer.
     */
    private int customerCompanyId = 0;
    private  LocationClient locationClient;
    private TextView locationText;
    /**
     * One listener instance is reused by every new LocationClient, so unregistering the old client
     * always finds it.
     */
    public LocationListener locationListener = new LocationListener();
    /**
     * Latest fix; submit reads the address, description and coordinates from it and refuses to run
     * while it is null.
     */
    private BDLocation lastLocation;

    private int getPhotoCount(int index) {
        return photoAdapter.getFilesFrom(index).size();
    }

    /**
     * Receives results from the location client started in startLocation.
     */
    public class LocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if(null == bdLocation)return;
            lastLocation = bdLocation;
            // Only a fix with an address updates the text and stops the client; otherwise the
            // client keeps running with its 3000 ms scan span so a later result can arrive.
            if(lastLocation.getAddress().address != null) {
                locationText.setText(String.format("%s%s", lastLocation.getAddress().address, lastLocation.getLocationDescribe()));
                DialogUtils.showToast(TakePicActivity.this, "已成功获取位置信息");
                locationClient.stop();
            }
        }

        @Override
        public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
            super.onLocDiagnosticMessage(locType, diagnosticType, diagnosticMessage);
            Log.e("message ", "i is "+locType + " i1 is "+ diagnosticType + " s is "+diagnosticMessage);
        }
    }

    /**
     * Creates one upload per file, all tied to the order ID from the first response row; files are
     * numbered from 1 in list order, so three files get indexes 1, 2 and 3.
     */
    private FlowWarp<BaseResponse> buildUploadTasks(List<Map<String, String>> data, List<File> files, int typeId) {
        List<FlowWarp<BaseResponse>> uploadTasks = new ArrayList<>();
        // An empty response list throws here, because get(0) needs at least one row.
        int orderId = AppUtils.toInt(data.get(0).get("单据ID"));
        int index = 1;
        for (File file : files) {
            FormRequestBody uploadDataParam = new FormRequestBody(0, orderId, typeId, index++);
            uploadTasks.add(ReportService.uploadFile(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), uploadDataParam.formatParams(false), new FileRequestBody(file)));
        }
        return FlowWarp.concat(uploadTasks);
    }

    /**
     * Sums photos over every type; submit uses it to require at least one photo.
     */
    private int getTotalPhotoCount() {
        int total = 0;
        for (int i = 0; i < photoTypes.size(); i++) {
            total += photoAdapter.getFilesFrom(i).size();
        }
        return total;
    }

    /**
     * Rebuilds the type list from the service result, then creates the photo fragment and restores
     * the draft; every step after the query runs inside the callback.
     */
    private void loadPhotoTypes() {
        this.photoTypes = new ArrayList<>();
        ReportService.queryPhotoTypes(this, new DataCallback() {
            @Override
            public void onDataLoaded(List<Map<String, String>> data, String[] headers, boolean fromCache) {
                scheduleHideLoading();
                int length = data.size();
                PopupBuilder builder = new PopupBuilder(TakePicActivity.this, 10);
                for (int i = 0; i < length; i++) {
                    String id = data.get(i).get("\u7167\u7247\u7c7b\u578bID");
                    String name = StringUtils.normalize(data.get(i).get("\u7167\u7247\u7c7b\u578b"));
                    KeyValue keyValue = new KeyValue(id, name);
                    ThumbBuilder thumbBuilder = builder.addTitle(name, false);
                    photoTypes.add(keyValue);
                    // Preference key is the type key joined to its name, so key "3" and name
                    // "Front" give "3Front"; saveDraft and onUploadSuccess build the same key.
                    String key = photoTypes.get(i).getKey() + photoTypes.get(i).getValue();
                    String paths = PrefsHelper.getUserValue(getApplicationContext(), key, "");
                    if (!paths.isEmpty()) {
                        // Paths are stored with a trailing comma; split drops trailing empty
                        // strings, so "a.jpg,b.jpg," yields two paths.
                        String[] array = paths.split(",");
                        for (String path : array) {
                            thumbBuilder.addThumb(new File(path));
                        }
                    }
                    thumbBuilder.build();
                }
                photoAdapter = builder.build();
                getSupportFragmentManager().beginTransaction().replace(R.id.parent_ll, photoAdapter).commit();
                // The draft is restored only here, after the views exist and the types have
                // loaded, not directly in onCreate.
                restoreDraft();
            }

            @Override
            public void onLoadError(String command, Exception e) {
                scheduleHideLoading();
                DialogUtils.showError(TakePicActivity.this, e);
            }
        }, 167, 1000, 1, BaseApplication.getUserID());
    }

    /**
     * Returns true and starts location only when GPS is on (or no LocationManager is returned) and
     * fine-location permission is granted. With GPS off it asks the user to open settings or leave
     * the screen.
     */
    private boolean ensureLocationReady() {
        LocationManager locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps) {
                DialogUtils.showConfirm(this, "请打开GPS", this::openGpsSettings, this::exitOnGpsCancel, false);
                return false;
            }
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permissions are requested only while the activity is not yet STARTED, with
            // startLocation passed as the callback; either way false is returned.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                requestPermissions(false, this::startLocation, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            return false;
        }
        startLocation();
        return true;
    }

    /**
     * Any exception is printed and swallowed, so a location failure leaves lastLocation unchanged
     * instead of closing the screen.
     */
    private void startLocation() {
        // 启动定位
        try {
            // Every call stops the previous client, creates a new one and replaces the field.
            if (locationClient != null) {
                locationClient.unRegisterLocationListener(locationListener);
                locationClient.stop();
            }
            locationClient = new LocationClient(getApplicationContext());
            locationClient.registerLocationListener(locationListener);
            LocationClientOption option = new LocationClientOption();//创建LocationClientOption对象
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");//设置定位结果的坐标系类型
            option.setScanSpan(3000);//设置发起定位请求的间隔，单位ms
            option.setIsNeedAddress(true);//设置是否需要地址信息
            option.setIsNeedLocationDescribe(true);
            option.setNeedDeviceDirect(false);//设置是否需要设备方向结果
            option.setLocationNotify(false);//设置是否当gps有效时按照1S/1次频率输出GPS结果
            option.setIgnoreKillProcess(true);//设置是否在stop的时候不杀死定位SDK的服务进程
            option.setIsNeedLocationDescribe(true);//设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
            option.setIsNeedLocationPoiList(true);//设置是否需要POI结果，可以在BDLocation.getPoiList里得到
            option.SetIgnoreCacheException(false);//设置是否收集CRASH信息
            option.setOpenGps(true);//设置是否开启Gps定位
            option.setIsNeedAltitude(false);//设置定位时是否需要海拔信息
            locationClient.setLocOption(option);
            Log.e("baidu version",locationClient.getVersion());
            locationClient.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        loadPhotoTypes();
    }

    private void initViews() {
        TextView choseText = (TextView) findViewById(R.id.choose_tv);
        choseText.setOnClickListener(this);
        relocationView = findViewById(R.id.relocation_iv);
        relocationView.setOnClickListener(this);
        remarkEdit = findViewById(R.id.remark_et);
        remarkEdit.setOnClickListener(this);
        View addressView = findViewById(R.id.adress_tv);
        addressView.setOnClickListener(this);
        locationText = findViewById(R.id.loaction_tv);
        locationText.setOnClickListener(this);
        customerText = findViewById(R.id.customer_tv);
        customerText.setOnClickListener(this);
    }

    /**
     * Opens the system location settings; GPS is checked again only when ensureLocationReady runs
     * next, for example from the relocate button.
     */
    private void openGpsSettings(DialogInterface i, int which) {
        Intent locationSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        launchForResult(locationSettingIntent, 0);
    }

    /**
     * Declining to enable GPS closes the screen.
     */
    private void exitOnGpsCancel(DialogInterface i, int which) {
        i.dismiss();
        finish();
    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Opens the counterparty list in choice mode; the selection comes back through
        // onActivityResultReceived with request code 1001.
        if (id == R.id.choose_tv) {
            Intent intent = new Intent(this, CustomerManage.class);
            intent.putExtra("choice", true);
            intent.putExtra("title", "往来单位列表");
            intent.putExtra("custtype",3 );
            intent.putExtra("includestop", 0);
            intent.putExtra("custtype", 0);
            launchForResult(intent, 1001);
        } else if (id == R.id.relocation_iv) {
            if(ensureLocationReady()) {
                // 1440 degrees is four full turns over 800 ms, shown while the client restarts.
                relocationView.animate().rotation(view.getRotation()+1440)
                        .setDuration(800).setStartDelay(20) .start();
                if(locationClient != null){
                    locationClient.restart();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Toolbar flags and icons are set before the views are wired, then the type load and the
        // location check start.
        super.onCreate(savedInstanceState);
        this.showMoreButton = true;
        this.showFilterButton = true;
        this.moreIconRes = R.drawable.ic_baseline_done_24;
        setFilterIcon(R.drawable.ic_baseline_save_24);
        initViews();
        initData();
        ensureLocationReady();
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener and stops the client so no results arrive after the activity is
        // gone.
        super.onDestroy();
        if (locationClient != null){
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * The save icon stores the draft and closes the screen; nothing happens before the photo types
     * have loaded.
     */
    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        if (photoAdapter == null) {
            return;
        }
        saveDraft();
        DialogUtils.showToast(this, "保存成功");
        finish();
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        // Only result code 1 with extras for request 1001 changes the chosen counterparty.
        if (resultCode == 1 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                if (requestCode == 1001) {
                    int id = AppUtils.toInt(bundle.getString("往来单位ID"));
                    String name = bundle.getString("名称");
                    customerText.setText(name);
                    this.customerCompanyId = id;
                }
            }
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_take_pic);
    }

    @Override
    protected void setupToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * The done icon requires a counterparty and a loaded fragment before submit runs its own photo
     * and location checks.
     */
    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        if (customerCompanyId == 0) {
            DialogUtils.showToast(this, "请选择往来单位");
            return;
        }
        if (photoAdapter == null) {
            return;
        }
        submit();
    }

    /**
     * The customer is written only when one is chosen, so an earlier saved customer survives; each
     * type stores its paths comma-joined with a trailing comma, e.g. "/a.jpg,/b.jpg,", and an
     * empty type stores "" to clear its old list.
     */
    private void saveDraft() {
        if (photoAdapter == null) {
            return;
        }
        if (customerCompanyId > 0) {
            PrefsHelper.putUserValue(getApplicationContext(), "CustomerName", this.customerText.getText().toString());
            PrefsHelper.putUserValue(getApplicationContext(), "CustomerCompannyId", customerCompanyId);
        }
        PrefsHelper.putUserValue(getApplicationContext(), "takePhotoRemark", remarkEdit.getText().toString().trim());
        for (int i = 0; i < photoTypes.size(); i++) {
            StringBuilder pathStringBuilder = new StringBuilder();
            List<File> files = photoAdapter.getFilesFrom(i);
            for (File file : files) {
                pathStringBuilder.append(file.getAbsolutePath()).append(",");
            }

            String key = photoTypes.get(i).getKey() + photoTypes.get(i).getValue();
            PrefsHelper.putUserValue(getApplicationContext(), key, pathStringBuilder.toString());
        }
    }

    /**
     * Overwrites the customer text even with an empty stored name; a missing id defaults to 0,
     * which means nothing chosen.
     */
    private void restoreDraft() {
        String custname = PrefsHelper.getUserValue(getApplicationContext(), "CustomerName", "");
        customerText.setText(custname);
        int custid = PrefsHelper.getUserValue(getApplicationContext(), "CustomerCompannyId", 0).intValue();
        customerCompanyId = custid;
        String remark = PrefsHelper.getUserValue(getApplicationContext(), "takePhotoRemark", "");
        remarkEdit.setText(remark);
    }

    private void onUploadError(Throwable throwable) {
        DialogUtils.showError(this,throwable);
        scheduleHideLoading();
    }

    /**
     * Clears the same keys saveDraft writes, so the next visit starts without a draft.
     */
    private void onUploadSuccess() {
        PrefsHelper.putUserValue(getApplicationContext(), "CustomerName", "");
        PrefsHelper.putUserValue(getApplicationContext(), "CustomerCompannyId", 0);
        PrefsHelper.putUserValue(getApplicationContext(), "takePhotoRemark", "");
        for (KeyValue type : photoTypes) {
            PrefsHelper.putUserValue(getApplicationContext(), type.getKey() + type.getValue(), "");
        }
        DialogUtils.showToast(this, "提交并上传图片成功");
        scheduleHideLoading();
        finish();
    }

    private FlowWarp<BaseResponse> checkResponseAndBuild(List<File> files, int typeId, SqlDataResponse response) {
        // The first row's "Re" value must equal "1"; otherwise the row's result text becomes the
        // exception message and no files are uploaded.
        boolean success = "1".equals(response.toMapList().get(0).get("Re"));
        if (!success) {
            throw new IllegalStateException(response.toMapList().get(0).get("结果"));
        }
       return buildUploadTasks(response.toMapList(), files, typeId);
    }

    private FlowWarp<BaseResponse> buildSubmitRequest(int index) {
        // The file list and type id are captured now, before the request runs asynchronously.
        List<File> filePaths = photoAdapter.getFilesFrom(index);
        int typeId = AppUtils.toInt(photoTypes.get(index).getKey());
        int photoCount = getPhotoCount(index);
        String remark = remarkEdit.getText().toString().trim();

        FormRequestBody param = new FormRequestBody
                (0, customerCompanyId, BaseApplication.getID()
                        , StringUtils.dateFormat.format(new Date())
                        , lastLocation.getAddress().address + lastLocation.getLocationDescribe()
                        , lastLocation.getLongitude() + "," + lastLocation.getLatitude()
                        , photoCount, AppUtils.getDeviceUid(getApplicationContext()), remark, BaseApplication.getUserID()
                        , photoTypes.get(index).getKey());

        // The file uploads are chained after the order response through concatMap, so each type's
        // files go up only after its order is accepted.
        return ReportService.submitOrder(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 166, param).concatMap(response -> checkResponseAndBuild(filePaths, typeId, response));
    }

    private void submit() {
        // Both checks run before showLoading, so a refused submit shows only a toast.
        if (getTotalPhotoCount() == 0) {
            DialogUtils.showToast(this, "请拍摄照片");
            return;
        }

        if (lastLocation == null || lastLocation.getAddress().address == null || lastLocation.getLocationDescribe() == null) {
            DialogUtils.showToast(this, "请先定位位置信息");
            return;
        }

        showLoading(false);
        List<FlowWarp<BaseResponse>> submitTasks = new ArrayList<>();
        // Walks the types from last to first and skips empty ones, so the last type with photos is
        // submitted first.
        for (int i = photoTypes.size() - 1; i >= 0; i--) {
            if (getPhotoCount(i) == 0) {
                continue;
            }
            FlowWarp<BaseResponse> uploadTask = buildSubmitRequest(i);
            submitTasks.add(uploadTask);
        }
        // Every response must pass requireSuccess; onUploadError and onUploadSuccess both hide the
        // loading indicator shown above.
        FlowWarp.concat(submitTasks).map(BaseResponse::requireSuccess)
                .subscribe(getLifecycle(), Consumers.empty(), this::onUploadError, this::onUploadSuccess);
    }
}
