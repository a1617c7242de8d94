/*
 * Shows data traffic for today, this week and this month, split into mobile, Wi-Fi and their sum.
 * The numbers come from a JSON string stored under traffic in the default preferences. The list is
 * built only once MyService is bound: onServiceConnected keeps the service and calls initView,
 * which sets up the adapter and loads the rows. loadTraffic asks the service to
 * reapplyNetworkState before it reads the preferences. The reset button overwrites the stored
 * counters with zeros and reloads, and the binding made in onCreate is released in onDestroy.
 */
package com.fensatra.t1fxzyb.activity;

import adapter.StatisticsAdapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.pro.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import app.util.PrefsHelper;
import app.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 流量统计
 */
public class TrafficStatistics extends BaseActivity {
    private StatisticsAdapter statisticsAdapter;
    private String[] headers;
    private ServiceConnection serviceConnection;
    /**
     * Set only when the binding connects; loadTraffic skips reapplyNetworkState while it is null.
     */
    private MyService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "流量统计";
        showMoreButton = false;
        showFilterButton = false;
        titleClickable = false;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((MyService.LocalBinder) binder).getService();
                // View setup waits for the service so that the first loadTraffic can call it.
                initView();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(new Intent(this, MyService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.traffic);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initView() {
        ListView listView = findViewById(R.id.listView);
        Button button = findViewById(R.id.button);
        statisticsAdapter = new StatisticsAdapter(this);
        statisticsAdapter.setCallNo(30);
        // headers supplies the four map keys used by loadTraffic, so the array needs at least four
        // entries.
        headers = getResources().getStringArray(R.array.traffichead);
        statisticsAdapter.setColumnGravity(3);
        statisticsAdapter.bindListView(listView, false);
        statisticsAdapter.setHeaderTitles(headers);
        statisticsAdapter.setFooterVisible(false);
        listView.setAdapter(statisticsAdapter);
        statisticsAdapter.setSortEnabled(true);
        loadTraffic();
        button.setOnClickListener((v)->resetTraffic(v));
    }

    private void resetTraffic(View v) {
        // Every counter is written as 0L and lastupdate as the current time in milliseconds. The
        // whole traffic JSON is replaced, so any key not listed here is dropped.
        SharedPreferences spf = PrefsHelper.getDefaultPreferences(this);
        Map<String, Object> traffic = new HashMap<>();
        Date date = new Date();
        traffic.put("todaywifi", 0L);
        traffic.put("todaymobile", 0L);
        traffic.put("weekmobile", 0L);
        traffic.put("weekwifi", 0L);
        traffic.put("monthwifi", 0L);
        traffic.put("monthmobile", 0L);
        traffic.put("lastupdate", date.getTime());
        traffic.put("total", 0L);
        JSONObject json = new JSONObject(traffic);
        SharedPreferences.Editor editor = spf.edit();
        editor.putString("traffic", json.toString());
        editor.apply();
        // Old rows are cleared before reloading so the three rows are not shown twice.
        statisticsAdapter.clear();
        loadTraffic();
    }

    private void loadTraffic() {
        if (service != null) {
            service.reapplyNetworkState();
        }
        SharedPreferences spf = PrefsHelper.getDefaultPreferences(this);
        String trafficData = spf.getString("traffic", null);
        // Nothing is shown when the key is absent or empty. A missing counter key makes getLong
        // throw, and the catch keeps any rows added before the failure.
        if (trafficData != null && !"".equals(trafficData)) {
            try {
                JSONTokener jsonTokener = new JSONTokener(trafficData);
                JSONObject json = new JSONObject(jsonTokener);
                Map<String, String> data = new HashMap<>();
                data.put(headers[0], "今日");
                data.put(headers[1], formatTraffic(json, "todaymobile"));
                data.put(headers[2], formatTraffic(json, "todaywifi"));
                data.put(headers[3], formatTraffic(json, "todaymobile","todaywifi"));
                statisticsAdapter.add(data);
                data = new HashMap<>();
                data.put(headers[0], "本周");
                data.put(headers[1], formatTraffic(json, "weekmobile"));
                data.put(headers[2], formatTraffic(json, "weekwifi"));
                data.put(headers[3], formatTraffic(json, "weekmobile","weekwifi"));
                statisticsAdapter.add(data);
                data = new HashMap<>();
                data.put(headers[0], "本月");
                data.put(headers[1], formatTraffic(json, "monthmobile"));
                data.put(headers[2], formatTraffic(json, "monthwifi"));
                data.put(headers[3], formatTraffic(json, "monthmobile","monthwifi"));
                statisticsAdapter.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the given byte counters as KB (bytes / 1024) in float and switches to MB above 1000 KB.
     * E.g. 2,048,000 bytes is 2000 KB, shown as about 1.95MB, while 512,000 bytes is 500 KB, shown
     * in KB at scale 2.
     */
    private String formatTraffic(JSONObject json, String ... keys) throws JSONException {
        float totalKb = 0.0f;
        for (String key : keys) {
            totalKb += json.getLong(key) / 1024.0f;
        }
        if (totalKb > 1000.0f) {
            return StringUtils.concat(AppUtils.formatWithScale((totalKb / 1024.0f), 2),"MB");
        } else {
            return StringUtils.concat(AppUtils.formatWithScale(totalKb, 2), "KB");
        }
    }
}
