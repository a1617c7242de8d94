/*
 * Builds a tabbed screen on the business_detail layout. onCreate hands the toolbar to the base
 * class; onPostCreate then fills a ViewPager2 whose adapter asks the subclass's createFragment for
 * each page, one per entry in tabTitles, and links the pager to the sliding tab strip. Page
 * selection reaches onPageSelected, and the action button and two optional extra buttons share one
 * listener that routes to overridable hooks. A subclass must set tabTitles during onCreate; if it
 * is still null at onPostCreate, no pager, tabs or buttons are set up.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.pro.R;

import views.SlidingTabStrip;

abstract public class BaseTabActivity extends BaseActivity  {
    protected ViewPager2 viewPager;
    protected String[] tabTitles;
    /**
     * Hands each page to the activity's createFragment. The page count reads tabTitles each time,
     * so it follows whatever array the field holds.
     */
    private class TabPagerAdapter extends FragmentStateAdapter {
        TabPagerAdapter(FragmentActivity fa) {
            super(fa);
        }
        @Override
        public Fragment createFragment(int position) {
            return BaseTabActivity.this.createFragment(position);
        }
        @Override
        public int getItemCount() {
            return tabTitles.length;
        }
    }
    protected String actionButtonText = "";
    protected boolean actionButtonVisible = true;
    /**
     * Page shown first, selected without animation; the default 1 is the second tab.
     */
    protected int startPage = 1;
    protected TabPagerAdapter adapter;
    protected boolean showExtraButtons = false;
    /**
     * Built in the constructor from a method reference and shared by all three buttons.
     */
    private final View.OnClickListener tabClickListener;

    public BaseTabActivity() {
        tabClickListener = this::onTabButtonClick;
    }

    public void onButtonClick() {
    }
    public void onActionButtonClick() {
    }
    public void onDeleteClick() {
    }

    /**
     * Ids other than the three buttons are ignored.
     */
    private void onTabButtonClick(View sender) {
        int id = sender.getId();
        if (id == R.id.actionbtn) {
            this.onActionButtonClick();
        } else if (id == R.id.button) {
            this.onButtonClick();
        } else if (id == R.id.delbtn) {
            this.onDeleteClick();
        }
    }

    public abstract Fragment createFragment(int position);

    public void onPageSelected(int position) {
    }

    /**
     * Title provider for the tab strip; the position must lie within tabTitles.
     */
    private String getTabTitle(int position) {
        return this.tabTitles[position];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already run setupLayout, so the pager can be found here. Both
        // flags are set before onPostCreate reads them, which overrides any value a subclass gave
        // them earlier.
        super.onCreate(savedInstanceState);
        viewPager = findViewById(R.id.viewpage);
        showMoreButton = false;
        this.titleClickable = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.tabTitles != null) {
            SlidingTabStrip tabStrip = findViewById(R.id.tabLayout);
            // With a single title the strip is hidden, but the pager still shows the page.
            if (this.tabTitles.length <= 1) {
                tabStrip.setVisibility(View.GONE);
            }
            Button actionbtn = findViewById(R.id.actionbtn);
            actionbtn.setOnClickListener(this.tabClickListener);
            actionbtn.setText(this.actionButtonText);
            actionbtn.setVisibility(this.actionButtonVisible ? View.VISIBLE : View.GONE);
            if (this.showExtraButtons) {
                Button button1 = findViewById(R.id.button);
                button1.setVisibility(View.VISIBLE);
                button1.setOnClickListener(this.tabClickListener);
                Button button2 = findViewById(R.id.delbtn);
                button2.setVisibility(View.VISIBLE);
                button2.setOnClickListener(this.tabClickListener);
            }
            this.adapter = new TabPagerAdapter(this);
            // Sets the limit to the tab count (at least 1), which keeps every page's fragment
            // alive once created.
            viewPager.setOffscreenPageLimit(Math.max(1, this.tabTitles.length));
            viewPager.setAdapter(adapter);
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    BaseTabActivity.this.onPageSelected(position);
                }
                @Override
                public void onPageScrollStateChanged(int value) {

                }
            });
            tabStrip.setViewPager(viewPager, this::getTabTitle);
            viewPager.setCurrentItem(this.startPage, false);
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.business_detail);
    }
    @Override
    protected void setupToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
    }
}
