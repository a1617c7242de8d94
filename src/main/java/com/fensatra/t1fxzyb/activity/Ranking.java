/*
 * Shows a tab screen of up to three ranking fragments, chosen by the permissions in the model
 * config. onCreate sets the title and portrait orientation and asks ConfigLoader for permissions.
 * initTabs then builds the fragment list and the matching tab titles and calls onPostCreate, after
 * which createFragment hands out fragments by tab index.
 */
package com.fensatra.t1fxzyb.activity;

import app.report.GoodsRankFragment;
import app.report.RankingGoodsFragment;
import app.report.StaffRankFragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;

import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;

public class Ranking extends BaseTabActivity {

    private List<Fragment> fragments;

    private void initTabs(Bundle savedInstanceState, ConfigLoader.PermissionMap permissions)
    {
        this.fragments = new ArrayList<>();
        String[] tabTitles = getResources().getStringArray(R.array.ranking_tabs);
        // Sized for all three tabs; only the first ftitleIndex entries get filled, in fragment
        // order. Example: with phsp and phyw granted outside staging, the fragments are the goods
        // and staff ranks and the titles are tabTitles[0] and tabTitles[2].
        String[] finalTitles = new String[3];

        int ftitleIndex = 0;
        if (permissions.get("phsp")) {
            this.fragments.add(new GoodsRankFragment());
            finalTitles[ftitleIndex++] = tabTitles[0];
        }

        // In a staging build only the first tab can appear.
        if (permissions.get("phkh") && !BuildFlags.isStaging()) {
            this.fragments.add(new RankingGoodsFragment());
            finalTitles[ftitleIndex++] = tabTitles[1];
        }

        if (permissions.get("phyw") && !BuildFlags.isStaging()) {
            this.fragments.add(new StaffRankFragment());
            finalTitles[ftitleIndex++] = tabTitles[2];
        }

        this.tabTitles = new String[this.fragments.size()];

        // With no permitted tab the screen shows a message and closes, returning before
        // onPostCreate.
        if (this.tabTitles.length == 0) {
            DialogUtils.showMessage(this, "没有任何子模块权限");
            this.finish();
            return;
        }

        System.arraycopy(finalTitles, 0, this.tabTitles, 0, ftitleIndex);
        this.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.startPage = 0;

        this.titleText = getResources().getString(R.string.ranking);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ConfigLoader config = new ConfigLoader(this, "model");
        config.loadWithCallback((permissions) -> initTabs(savedInstanceState, permissions));
        this.actionButtonVisible = false;
    }

    @Override
    public Fragment createFragment(int index) {
        // The index maps straight into fragments, which line up with tabTitles because both were
        // filled in the same order.
        return this.fragments.get(index);
    }
}
