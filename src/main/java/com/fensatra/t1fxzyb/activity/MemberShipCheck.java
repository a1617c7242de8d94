package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * The member-card pick of a bill: the member search form (MemberShipSearch) whose result list
 * (MemberShipResult) opens in choose mode with the bill's order type, date and department, so the
 * card is checked for the bill (call 305) before it is taken. The picked card (extra membercard)
 * comes back with result 300, the code the bill's presenter reads it under.
 */
public class MemberShipCheck extends MemberShipSearch {

    private static final int REQUEST_PICK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "会员卡选择";
    }

    /** The search opens the result list in choose mode, for a result. */
    @Override
    public void startActivity(Intent intent) {
        if (intent.getComponent() != null && MemberShipResult.class.getName().equals(intent.getComponent().getClassName())) {
            intent.putExtra("ischoose", true);
            intent.putExtra("ordertypeid", getIntent().getIntExtra("ordertypeid", 1));
            intent.putExtra("orderdate", getIntent().getStringExtra("orderdate"));
            intent.putExtra("departid", getIntent().getIntExtra("departid", 0));
            launchForResult(intent, REQUEST_PICK);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK) {
            if (resultCode == RESULT_OK && data != null) {
                setResult(300, data);
                finish();
            }
        } else {
            super.onActivityResultReceived(requestCode, resultCode, data);
        }
    }
}
