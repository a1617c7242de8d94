/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no package
 * registry serves. Only the members the app calls: onEvent(Context, String, Map),
 * onEvent(Context, String, String) and setFirstLaunchEvent(Context, List). Instead of sending
 * events to Umeng it records them in memory (readable through getEvents) and logs them.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        record(eventId + " " + params);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record(eventId + " " + label);
    }

    public static void setFirstLaunchEvent(Context context, List<String> eventIds) {
        record("firstLaunch " + eventIds);
    }

    /** The events recorded so far, oldest first, as "id params". */
    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private static void record(String event) {
        events.add(event);
        Log.i("MobclickAgent", event);
    }
}
