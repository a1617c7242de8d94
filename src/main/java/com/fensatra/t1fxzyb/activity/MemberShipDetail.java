package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fensatra.pro.R;

import java.util.Map;

import app.report.MemberCardDetailFragment;
import app.util.ParcelableMap;

/**
 * The detail page of a member card (from the member card list): the card row of extra iteminfo
 * (a ParcelableMap of column -> value) shown by MemberCardDetailFragment (a dialog, as the list's
 * own card info); amounts show when the list's extra isShownPrice (its 查看金额权限) is set. Closing
 * it closes the page.
 */
public class MemberShipDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "会员卡详情";
        showMoreButton = false;
        if (savedInstanceState == null) {
            Bundle card = new Bundle();
            ParcelableMap<?, ?> item = getIntent().getParcelableExtra("iteminfo");
            if (item != null && item.getMap() != null) {
                for (Map.Entry<?, ?> entry : item.getMap().entrySet()) {
                    card.putString(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
            }
            card.putBoolean("isShownPrice", getIntent().getBooleanExtra("isShownPrice", false));
            DialogFragment fragment = MemberCardDetailFragment.newInstance(card);
            fragment.show(getSupportFragmentManager(), "vipcardinfo");
        }
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if ("vipcardinfo".equals(f.getTag()) && !isChangingConfigurations()) {
                    finish();
                }
            }
        }, false);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_with_fragment);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
