/*
 * Start screen that, unless BuildFlags.isLocal() is true, calls cancelAll(Context) on a class
 * created by name through reflection, then waits two seconds, opens Login and finishes itself.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fensatra.pro.R;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import app.util.BuildFlags;

import flow.ValueHandler;
import flow.FlowWarp;

public class InitLogin extends BaseActivity {
    /**
     * The delivered value o is not used.
     */
    private void navigateToLogin(Intent intent, Object o) {
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!BuildFlags.isLocal()) {
            try {
                // looked up by reflection, the class may be absent
                final Object breathManager = Class.forName("com.fensatra.breath.BreathManager").newInstance();
                final Method cancelAll = breathManager.getClass().getDeclaredMethod("cancelAll", Context.class);
                cancelAll.setAccessible(true);
                cancelAll.invoke(breathManager, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final Intent intent = new Intent(this, Login.class);
        final ValueHandler handler = new ValueHandler() {
            @Override
            public void consume(Object param) {
                navigateToLogin(intent, param);
            }
        };
        // The same handler is passed as both value and error callback, so Login opens on either
        // outcome.
        FlowWarp.just(0).delay(2L, TimeUnit.SECONDS).subscribe(getLifecycle(), handler, handler);
    }

    @Override
    protected void setupToolbar() {
        //ignore
    }

    @Override
    protected void setupLayout() {
        this.setContentView(R.layout.activity_init_login);
    }
}
