/*
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient), which no
 * package registry serves. Only the members the app calls: LocationClient(Context),
 * registerLocationListener, unRegisterLocationListener, setLocOption, getVersion, start, stop,
 * restart. Instead of Baidu's service it reports the platform LocationManager's last known
 * location (GPS if the option allows, then network), with the address Geocoder finds for it when
 * one is wanted; under Robolectric that is whatever the LocationManager shadow was given. With no
 * location (or no permission) listeners get onLocDiagnosticMessage instead. Reports repeat every
 * scan span while started.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    /** locType of a location that could not be had. */
    public static final int TYPE_SERVER_ERROR = 167;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final Runnable report = this::report;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public String getVersion() {
        return "stand-in";
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public void restart() {
        stop();
        start();
    }

    private void report() {
        if (!started) return;
        Location location = lastKnownLocation();
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            if (location == null) {
                listener.onLocDiagnosticMessage(TYPE_SERVER_ERROR, 0, "no location available");
            } else {
                listener.onReceiveLocation(toBDLocation(location));
            }
        }
        if (started && option.scanSpan >= 1000) handler.postDelayed(report, option.scanSpan);
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        try {
            Location gps = option.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private BDLocation toBDLocation(Location location) {
        String address = null;
        String describe = null;
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<android.location.Address> found = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    android.location.Address a = found.get(0);
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) line.append(a.getAddressLine(i));
                    address = line.toString();
                    if (option.needLocationDescribe) describe = a.getFeatureName();
                }
            } catch (Exception ignored) {
                // no address for this location
            }
        }
        return new BDLocation(location.getLatitude(), location.getLongitude(), address, describe);
    }
}
