/*
 * Hosts one fragment container and keeps a single fragment shown at a time by hiding the others in
 * the fragment manager. Both the launch intent and later intents go through onNewIntent, which
 * builds a fragment from the "className" extra and passes the whole extras bundle to showFragment
 * as its arguments. A back press pops the shown fragment and reveals the one below it. Toolbar
 * events (filter, title, action view, scanned text) go to the last resumed SearchFragment in
 * manager order, and that fragment's getters also set the toolbar title, buttons and icons.
 */
package com.fensatra.t1fxzyb.activity;

import app.report.OrderListFragment4;
import app.report.SearchFragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.fensatra.pro.R;

import app.util.StringUtils;

/**
 * 基础Fragment页面
 * 销毁活动时，如果没有可见View，则执行super.onBackPressed()销毁活动
 */
public class BaseFragmentActivity extends BaseActivity {

    /**
     * 没有Fragment页面返回销毁活动
     */
    private void finishIfNoFragments() {
        // Counts only fragments that are still added. Calling super.onBackPressed here goes
        // straight to the parent behaviour and skips the override below.
        int count = 0;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) count++;
        }
        if (count == 0) super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // When StringUtils.isEmpty reports no fragments, nothing is popped and the press goes
        // straight to the parent behaviour.
        var fragments = getSupportFragmentManager().getFragments();
        var isFinishing = StringUtils.isEmpty(fragments);

        if (!isFinishing) {
            var transaction = getSupportFragmentManager().beginTransaction();
            int shownCount = 0;
            // Walks backwards from the most recently added fragment and counts only fragments that
            // have a view. Example: with [A, B], both with views and B user-visible, B is popped
            // (finishing), then A is shown (not finishing), so the activity stays open on A. Any
            // further fragments are hidden. A top fragment that is not user-visible is hidden
            // rather than popped.
            for (int i = fragments.size() - 1; i >= 0; i--) {
                var fragment = fragments.get(i);
                if (fragment == null) continue;
                if (fragment.getView() == null) continue;
                if (fragment.getUserVisibleHint() && shownCount == 0) {
                    //弹出已显示的Fragment
                    getSupportFragmentManager().popBackStack();
                    isFinishing = true;
                } else if (shownCount == 1) {
                    //显示上一个Fragment
                    transaction.show(fragment);
                    isFinishing = false;

                    if (fragment instanceof SearchFragment) {
                        applyFragmentStyle((SearchFragment) fragment);
                    }
                } else {
                    transaction.hide(fragment);
                }
                shownCount++;
            }
            // No fragment had a view, so there is nothing to reveal and the press falls through to
            // the parent behaviour.
            if (shownCount == 0) isFinishing = true;
            transaction.commit();
        }

        if (isFinishing) {
            super.onBackPressed();
        } else {
            // popBackStack is asynchronous, so the count of added fragments is checked after a
            // short delay, once the pop has run. This needs toolbar to have been set by
            // setupToolbar.
            toolbar.postDelayed(this::finishIfNoFragments, 200);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the launch intent down the same path as later intents, so the first fragment is
        // created the same way as the ones that follow.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        var bundle = intent.getExtras();

        if (!StringUtils.isEmpty(bundle)) {
            //读取fragment对象
            Fragment fragment = getSupportFragmentManager()
                    .getFragmentFactory()
                    .instantiate(getClassLoader(), bundle.getString("className", ""));
            //设置fragment参数
            fragment.setArguments(bundle);
            //显示fragment
            showFragment(fragment);
        }
    }

    /**
     * 显示fragment
     *
     * @param fragment fragment
     */
    public void showFragment(Fragment fragment) {
        var fragments = getSupportFragmentManager().getFragments();
        var isAdd = StringUtils.isEmpty(fragments);
        var transaction = getSupportFragmentManager().beginTransaction();

        // Example: with [SearchA, OrderB] in the manager and a new OrderListFragment4 C requested,
        // A is hidden and B is shown. B reads C's arguments and refreshes, and C is not added.
        if (!isAdd) {
            isAdd = true;
            for (var f : fragments) {
                if (f == null) continue;

                if (fragment == f) {
                    transaction.show(f);
                    isAdd = false;
                } else if (fragment.getClass().getCanonicalName()
                        .equals(f.getClass().getCanonicalName())
                        && f.isAdded() && !f.isDetached()) {
                    //Fragment相同，且Fragment未卸载
                    transaction.show(f);

                    if (f instanceof OrderListFragment4) {
                        ((OrderListFragment4) f).readArguments(fragment.getArguments());
                        ((OrderListFragment4) f).refresh();
                    }
                    // The existing instance replaces the requested one from here on, so the
                    // toolbar styling below reads from the fragment that is actually shown.
                    fragment = f;
                    isAdd = false;
                } else {
                    //Fragment不同或未添加，则隐藏
                    transaction.hide(f);
                }
            }
        }

        if (isAdd) {
            // The tag and the back stack entry both use the simple class name. onBackPressed pops
            // this back stack entry.
            transaction.add(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }

        if (fragment instanceof SearchFragment) {
            applyFragmentStyle((SearchFragment) fragment);
        }

        transaction.commit();
    }

    /**
     * Copies the fragment's title, button visibility, title clickability and icons onto the
     * toolbar. It runs whenever a SearchFragment becomes the shown one.
     */
    private void applyFragmentStyle(SearchFragment fragment) {
        setTitleText(fragment.getFragmentTitle());
        setMoreButtonVisible(fragment.getShowActionView());
        setTitleClickable(fragment.getShowVane());
        setFilterVisible(fragment.getShowSecAction());
        setMoreIcon(fragment.getActionResId());
        setFilterIcon(fragment.getSecActionResId());
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_fragmnet_container);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }

    @Override
    protected void onFilterClick() {
        var fragments = getSupportFragmentManager().getFragments();
        // Scans from the end of the manager's list and stops at the first SearchFragment that is
        // at least RESUMED, so only one fragment handles the tap. Title taps, action view taps and
        // scanned text use the same search.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            var f = fragments.get(i);
            if (!(f instanceof SearchFragment)) continue;
            if (!f.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) continue;
            ((SearchFragment) f).onSearchOpened();
            break;
        }
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        var fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            var f = fragments.get(i);
            if (!(f instanceof SearchFragment)) continue;
            if (!f.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) continue;
            ((SearchFragment) f).onSearchReset();
            break;
        }
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        var fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            var f = fragments.get(i);
            if (!(f instanceof SearchFragment)) continue;
            if (!f.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) continue;
            ((SearchFragment) f).onActionViewClick();
            break;
        }
    }

    @Override
    protected void setScannedText(String str) {
        var fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            var f = fragments.get(i);
            if (!(f instanceof SearchFragment)) continue;
            if (!f.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) continue;
            ((SearchFragment) f).setSearchQuery(str);
            break;
        }
    }
}
