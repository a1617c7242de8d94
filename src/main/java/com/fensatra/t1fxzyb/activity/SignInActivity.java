/*
 * Records a visit sign-in. The screen shows four rows and starts Baidu location, first asking for
 * the location permission if it is not yet granted. It lets the user pick a partner through
 * CustomerManage and submits Call 166 from the done button. The location listener and the pick
 * result both write shared fields (lastLocation, customerCompanyId, customerName) and then rebuild
 * the rows through showRows. A submit goes out only with a picked partner and a located street
 * address, and the first row of the reply decides whether the screen closes or shows the server's
 * message.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.api.FormRequestBody;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;
import entry.SqlDataResponse;

/**
 * The 签到 (visit sign-in) tile, key "ddqd" in AppUtils.getActivityClasses(); started with the
 * tile's "title". No sign-in request of its own exists in the tree, so a sign-in is recorded the
 * way TakePicActivity records a visit: Call 166 with the partner visited, the staff member, the
 * time, the address and coordinates of the location (Baidu location client) and no photos (count
 * 0, photo type 0). The rows list who signs in, when, where (tap: pick the partner) and the place.
 */
public class SignInActivity extends BaseActivity {

    /**
     * Backing list of the ArrayAdapter, rebuilt by showRows in a fixed order: staff, time,
     * partner, place. The click listener relies on the partner row being at index 2.
     */
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private LocationClient locationClient;
    /**
     * Latest fix from the listener, null until the first callback. hasAddress, address and the
     * submit all read it.
     */
    private BDLocation lastLocation;
    /**
     * Zero means no partner picked yet, and onActionViewClick refuses to submit while it is zero.
     */
    private int customerCompanyId = 0;
    private String customerName = "";

    private final BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null) return;
            // Every non-null fix is kept, even one without an address, so hasAddress always
            // reflects the newest result.
            lastLocation = bdLocation;
            // As in TakePicActivity: the client stops once a result carries a street address.
            if (bdLocation.getAddress().address != null) {
                locationClient.stop();
                // Redraws only once an address has arrived, replacing the "定位中" placeholder in the
                // place row.
                showRows();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The done icon is the submit button handled by onActionViewClick.
        showMoreButton = true;
        moreIconRes = R.drawable.ic_baseline_done_24;
        String title = getIntent().getStringExtra("title");
        titleText = title == null ? "签到" : title;
        ListView list = findViewById(R.id.field_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        // Index 2 is the "往来单位" row, the third row that showRows adds, so only a tap on it opens
        // the partner picker.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 2) pickCustomer();
        });
        // Draws the rows before any fix or pick, so they show "请选择" and "定位中".
        showRows();
        // Without fine location, both fine and coarse are requested and startLocation is passed as
        // the follow-up; otherwise location starts at once.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(false, this::startLocation, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            startLocation();
        }
    }

    private void showRows() {
        // The rows are cleared and rebuilt on each call, so the time row shows the time of the
        // latest redraw.
        rows.clear();
        rows.add(StringUtils.join("职员", ":", BaseApplication.getEmpName()));
        rows.add(StringUtils.join("时间", ":", StringUtils.DATE_FORMAT.format(new Date())));
        rows.add(StringUtils.join("往来单位", ":", customerCompanyId > 0 ? customerName : "请选择"));
        rows.add(StringUtils.join("位置", ":", hasAddress() ? address() : "定位中"));
        adapter.notifyDataSetChanged();
    }

    private boolean hasAddress() {
        return lastLocation != null && lastLocation.getAddress().address != null;
    }

    private String address() {
        // The location description is appended straight after the street address, and a null
        // description adds nothing.
        return lastLocation.getAddress().address + StringUtils.nullToEmpty(lastLocation.getLocationDescribe());
    }

    private void startLocation() {
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Asks for Baidu's bd09ll coordinate type, so the longitude and latitude submitted later
        // are in that system.
        option.setCoorType("bd09ll");
        // Asks for a new fix every 3000 ms until the listener stops the client on the first fix
        // that has an address.
        option.setScanSpan(3000);
        // Address and location description are both needed: hasAddress tests the address, and
        // address() joins it with the description.
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);
        option.setOpenGps(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    private void pickCustomer() {
        Intent intent = new Intent(this, CustomerManage.class);
        intent.putExtra("choice", true);
        intent.putExtra("title", "往来单位列表");
        intent.putExtra("includestop", 0);
        intent.putExtra("custtype", 0);
        // Request code 1001 is the one onActivityResultReceived matches.
        launchForResult(intent, 1001);
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        // CustomerManage answers a pick with result code 1 and the row's columns as extras.
        if (requestCode == 1001 && resultCode == 1 && data != null && data.getExtras() != null) {
            customerCompanyId = AppUtils.toInt(data.getExtras().getString("往来单位ID"));
            customerName = StringUtils.nullToEmpty(data.getExtras().getString("名称"));
            showRows();
        }
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        // The checks run in this order, so a missing partner is reported before a missing
        // location.
        if (customerCompanyId == 0) {
            DialogUtils.showToast(this, "请选择往来单位");
            return;
        }
        if (!hasAddress()) {
            DialogUtils.showToast(this, "请先定位位置信息");
            return;
        }
        // The loading dialog is hidden by whichever of onSubmitted or onSubmitError runs.
        showLoading(false);
        // The coordinates go as one "longitude,latitude" string, for example "116.4,39.9", taken
        // from the same fix whose address is sent.
        FormRequestBody param = new FormRequestBody(0, customerCompanyId, BaseApplication.getID(),
                StringUtils.dateFormat.format(new Date()), address(),
                lastLocation.getLongitude() + "," + lastLocation.getLatitude(), 0,
                AppUtils.getDeviceUid(getApplicationContext()), "签到", BaseApplication.getUserID(), 0);
        // The path is the UID and the book name joined by "/", the same form SerialNumChoose uses
        // for its call.
        ReportService.submitOrder(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 166, param)
                .subscribe(getLifecycle(), this::onSubmitted, this::onSubmitError);
    }

    private void onSubmitted(SqlDataResponse response) {
        hideLoading();
        // Re "1" in the first row means success. Any other value shows that row's 结果 text and
        // keeps the screen open so the user can retry.
        if (!"1".equals(response.toMapList().get(0).get("Re"))) {
            DialogUtils.showMessage(this, response.toMapList().get(0).get("结果"));
            return;
        }
        DialogUtils.showToast(this, "签到成功");
        finish();
    }

    private void onSubmitError(Throwable e) {
        hideLoading();
        DialogUtils.showError(this, e);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationClient stays null when startLocation never ran, for example if the permission
        // was never granted, so the null check is needed here.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }
    }

    @Override
    protected void setupLayout() {
        // Supplies the layout that holds the field_list and toolbar ids this screen looks up.
        setContentView(R.layout.activity_field_list);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }
}
