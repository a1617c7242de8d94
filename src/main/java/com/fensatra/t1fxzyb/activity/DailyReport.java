/*
 * Shows a daily report screen made of a side list of report modules, each a code, a label and an
 * icon name, and a frame that holds one fragment per module. Once the permission map has loaded,
 * the first permitted module is highlighted and shown, and later taps go through the same
 * permission check into showReport. showReport hides every fragment, reuses the one tagged with
 * the module's label or creates it, then sets its mode and puts its date in the title. Tapping the
 * title opens a date picker that pushes the new date into the current fragment, and the more
 * button opens a detail list chosen by reportType.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import report.CustomerReportFragment;
import app.report.IndexFragment;
import app.report.LedgerFragment;
import app.report.LineGraphFragment;
import app.report.ReportListFragment;
import report.SummaryFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fensatra.pro.R;

import common.Pair2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.StringUtils;

public class DailyReport extends BaseActivity {

    /**
     * List model for the side menu; its highlight index marks the module currently shown and
     * decides which rows bindHolder draws in the selected style.
     */
    private BaseListAdapter<Pair2<String, String, String>> reportAdapter;
    /**
     * Fragment now visible in the frame; the title-click, date-picked and more-button handlers
     * cast it by its runtime type or by reportType.
     */
    private Fragment currentFragment;
    /**
     * Stays null until the asynchronous load finishes, and taps on the list are ignored while it
     * is null.
     */
    private ConfigLoader.PermissionMap permissions;
    /**
     * Label of the module shown; it also serves as the fragment tag, so each label must be unique
     * or two modules would share one fragment.
     */
    private String currentTitle = "";
    /**
     * Mode passed to the report fragments and read by onActionViewClick; codes without a mode of
     * their own leave the previous value in place.
     */
    private int reportType;

    /**
     * Maps a module code to a report mode and decides whether the more button is visible. For
     * example rbcg gives mode 9 with the button shown, while rbzj, rbzb or brsx fall to the
     * default branch, which hides the button and keeps whatever mode was set before.
     */
    private void selectReport(String report) {
        switch (report) {
            case "rbsr":
                reportType = 3;
                showMoreButton = true;
                break;

            case "rbfy":
                reportType = 5;
                showMoreButton = true;
                break;

            case "rbys":
                reportType = 6;
                showMoreButton = true;
                break;

            case "rbyf":
                reportType = 7;
                showMoreButton = true;
                break;

            case "rbxx":
                reportType = 8;
                showMoreButton = true;
                break;

            case "rbcg":
                reportType = 9;
                showMoreButton = true;
                break;

            default:
                showMoreButton = false;
                break;
        }

        // Applies the showMoreButton value chosen above to the toolbar.
        updateMoreButton();
    }

    /**
     * Switches the frame to the given module. The plain label is set as the title first and
     * replaced at the end by the label plus the fragment's date, so a label with date d ends up as
     * label(d).
     */
    private void showReport(Pair2<String, String, String> pair) {
        setTitleText(pair.getLabel());
        reportAdapter.notifyDataSetChanged();
        selectReport(pair.getCode());

        // 先处理所有已添加的fragment
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // Hides every fragment already attached, so only the one chosen below is visible after the
        // commit.
        if (!StringUtils.isEmpty(getSupportFragmentManager().getFragments())) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                trans.hide(f);
            }
        }

        currentTitle = pair.getLabel();
        // Fragments are cached by their label tag, so returning to a module shows the existing
        // fragment with its state instead of creating a new one.
        currentFragment = getSupportFragmentManager().findFragmentByTag(currentTitle);

        if (currentFragment == null) {
            // rbsr and rbfy share the list fragment, the four customer-style codes share
            // CustomerReportFragment built through the fragment factory, and any other code, such
            // as brsx, gets a LedgerFragment with empty arguments.
            switch (pair.getCode()) {
                case "rbsr":
                case "rbfy":
                    currentFragment = new ReportListFragment();
                    break;

                case "rbxx":
                case "rbcg":
                case "rbyf":
                case "rbys":
                    currentFragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), CustomerReportFragment.class.getName());
                    break;

                case "rbzb":
                    currentFragment = new IndexFragment();
                    break;

                case "rbzj":
                    currentFragment = new SummaryFragment();
                    break;

                default:
                    currentFragment = new LedgerFragment();
                    currentFragment.setArguments(new Bundle());
                    break;
            }

            // Added under the label tag so the lookup above finds it on the next visit.
            trans.add(R.id.frame, currentFragment, currentTitle);
        } else {
            trans.show(currentFragment);
        }

        trans.commit();

        // 设置当前的报表类型
        if (currentFragment instanceof CustomerReportFragment) {
            ((CustomerReportFragment) currentFragment).setFilterEnabled("rbxx".equals(pair.getCode()));
            ((CustomerReportFragment) currentFragment).setMode(reportType);
        } else if (currentFragment instanceof ReportListFragment) {
            ((ReportListFragment) currentFragment).setMode(reportType);
        }

        // 设置标题
        String date;
        // Reads the date each fragment type exposes for the title; the line graph gives its month,
        // the ledger its start date, and any other type falls back to the server date.
        if (currentFragment instanceof SummaryFragment) {
            date = ((SummaryFragment) currentFragment).getDate();
        } else if (currentFragment instanceof CustomerReportFragment) {
            date = ((CustomerReportFragment) currentFragment).getDate();
        } else if (currentFragment instanceof ReportListFragment) {
            date = ((ReportListFragment) currentFragment).getDate();
        } else if (currentFragment instanceof IndexFragment) {
            date = ((IndexFragment) currentFragment).getDate();
        } else if (currentFragment instanceof LineGraphFragment) {
            date = ((LineGraphFragment) currentFragment).getCurrentMonth();
        } else if (currentFragment instanceof LedgerFragment) {
            date = ((LedgerFragment) currentFragment).getStartDate();
        } else {
            date = StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate());
        }

        setTitleText(StringUtils.join(currentTitle, "(", date, ")"));
    }

    /**
     * Sets the base-class toolbar flags before building the menu: the title is clickable and the
     * more button starts hidden until a module with a mode is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showMoreButton = false;
        titleClickable = true;
        currentTitle = "资金日报";
        moreIconRes = R.drawable.stock_capital_occupy_list;

        ListView listView = (ListView) findViewById(R.id.listView);

        // Row binder: the highlighted row gets a light background, black text and the icon whose
        // name carries a _selected suffix, and every other row gets a blue background, white text
        // and the plain icon.
        reportAdapter = new BaseListAdapter<Pair2<String, String, String>>(this) {
            @Override
            public void bindHolder(BaseListAdapter<Pair2<String, String, String>>.ViewHolder holder, int position) {
                // 获取模块
                final Pair2<String, String, String> pair = getItem(position);
                final ImageView im = (ImageView) holder.findView(R.id.imageView);
                LinearLayout mapLayout = (LinearLayout) holder.findView(R.id.layout);
                final TextView tv = (TextView) holder
                        .findView(R.id.comp);

                if (position == getHighlightIndex()) {
                    mapLayout.setBackgroundColor(0xffeeeeee);
                    tv.setTextColor(0xff000000);
                    // 选中了
                    //显示图标
                    int id = DailyReport.this.getResources().getIdentifier(pair.getImageName() + "_selected", "drawable", DailyReport.this.getPackageName());
                    // getIdentifier returns 0 when no drawable has that name, and then the image
                    // view keeps whatever image it already had.
                    if (id > 0) {
                        im.setImageResource(id);
                    }
                } else {
                    // 未选中
                    mapLayout.setBackgroundColor(0xff1ea1fd);
                    tv.setTextColor(0xffffffff);
                    //显示图标
                    int id = DailyReport.this.getResources().getIdentifier(pair.getImageName(), "drawable", DailyReport.this.getPackageName());
                    if (id > 0) {
                        im.setImageResource(id);
                    }

                }

                //显示模块标题
                tv.setText(pair.getLabel());

            }

            @Override
            public int getLayoutResId() {
                return R.layout.daily_item;
            }
        };

        // Labels come from resources and are paired by position with the code and icon arrays
        // below, so the resource array may hold at most nine entries for code[i] and imageName[i]
        // to stay in range.
        String[] labels = getResources().getStringArray(R.array.daily_reports);
        List<Pair2<String, String, String>> array = new ArrayList<>();
        // 代码
        String code[] = {"rbzj", "rbys", "rbyf", "rbxx", "rbcg", "rbfy", "rbsr", "rbzb", "brsx"};
        // 显示的图标
        String imageName[] = {"daily_money", "daily_in", "daily_pay",
                "daily_sales", "daily_purchase", "daily_cost", "daily_income", "daily_vanes", "daily_self"};

        for (int i = 0; i < labels.length; i++) {
            array.add(new Pair2<>(code[i], labels[i], imageName[i]));
        }

        // Removes the eighth item, which by position carries code rbzb, so staging builds have no
        // index module.
        if (BuildFlags.isStaging()) {
            array.remove(7);
        }

        reportAdapter.setItems(array);

        // Loads the permission map asynchronously; the callback selects the first permitted
        // module.
        if (permissions == null) {
            new ConfigLoader(this, "model").loadWithCallback((permissionMap) -> {
                onPermissionsLoaded(permissionMap);
            });
        }

        listView.setAdapter(reportAdapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            onReportClicked(adapterView, view, i, l);
        });
    }

    /**
     * Stores the map and shows the first module in list order whose code the map allows; if none
     * is allowed, nothing is highlighted or shown.
     */
    private void onPermissionsLoaded(ConfigLoader.PermissionMap permissions) {
        this.permissions = permissions;
        // 默认显示第一个有权限的界面
        for (Pair2<String, String, String> pair : reportAdapter.getItems()) {
            if (!this.permissions.get(pair.getCode())) {
                continue;
            }

            // indexOf finds this entry's position in the adapter list so that the highlight
            // matches the module shown.
            reportAdapter.setHighlightIndex(reportAdapter.getItems().indexOf(pair));

            reportAdapter.notifyDataSetChanged();

            showReport(pair);
            break;
        }
    }

    /**
     * Handles a menu tap: it is ignored before permissions load and rejected with a message when
     * the code is not permitted; otherwise the row is highlighted and the module shown.
     */
    private void onReportClicked(AdapterView<?> parent, View view, int position, long id) {
        Pair2<String, String, String> pair = reportAdapter.getItem(position);

        if (permissions == null) {
            return;
        }

        if (pair == null || !permissions.get(pair.getCode())) {
            DialogUtils.showMessage(this, "你没有权限执行该动作");
            return;
        }

        reportAdapter.setHighlightIndex(position);
        currentTitle = pair.getLabel();
        showReport(pair);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_daily_report);
    }

    @Override
    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }

    /**
     * Opens a date picker seeded with the current fragment's date, using the same per-type lookup
     * as showReport.
     */
    @Override
    protected void onTitleClick() {
        super.onTitleClick();

        // 获取当前日期
        String date;
        if (currentFragment instanceof SummaryFragment) {
            date = ((SummaryFragment) currentFragment).getDate();
        } else if (currentFragment instanceof CustomerReportFragment) {
            date = ((CustomerReportFragment) currentFragment).getDate();
        } else if (currentFragment instanceof ReportListFragment) {
            date = ((ReportListFragment) currentFragment).getDate();
        } else if (currentFragment instanceof IndexFragment) {
            date = ((IndexFragment) currentFragment).getDate();
        } else if (currentFragment instanceof LineGraphFragment) {
            date = ((LineGraphFragment) currentFragment).getCurrentMonth();
        } else if (currentFragment instanceof LedgerFragment) {
            date = ((LedgerFragment) currentFragment).getStartDate();
        } else {
            date = StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate());
        }

        // Keeps the starting date so onDatePicked can return early when the same day is picked
        // again.
        String oldDate = date;
        DialogUtils.showDatePicker(this, date, (calendar) -> {
            onDatePicked(oldDate, calendar);
        });
    }

    /**
     * Checks the picked date against the server date, then forwards it to the current fragment and
     * the title.
     */
    private void onDatePicked(String oldDate, Calendar calendar) {
        String newDate = StringUtils.DATE_FORMAT.format(calendar.getTime());

        // 获取当前的服务器时间
        Calendar currentCalendar = Calendar.getInstance(Locale.CHINA);
        currentCalendar.setTime(BaseApplication.getServerDate());
        // Rejects any date after the server's day: a later year always fails, and within the same
        // year a larger day-of-year fails. With the server on day 70, day 71 of that year is
        // refused, while day 70 and any day of an earlier year pass.
        if (calendar.get(Calendar.YEAR) >= currentCalendar.get(Calendar.YEAR)) {
            if (calendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)
                    || (calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                        && calendar.get(Calendar.DAY_OF_YEAR) > (currentCalendar.get(Calendar.DAY_OF_YEAR)))
            ) {

                DialogUtils.showMessage(DailyReport.this, "超过允许最大时间");
                return;
            }
        }

        // Only a changed date is forwarded, each fragment type through its own setter; an
        // unchanged date returns without touching the title.
        if (!oldDate.equals(newDate)) {
            if (currentFragment instanceof SummaryFragment) {
                ((SummaryFragment) currentFragment).setDate(newDate);
            } else if (currentFragment instanceof CustomerReportFragment) {
                ((CustomerReportFragment) currentFragment).setDate(newDate);
            } else if (currentFragment instanceof ReportListFragment) {
                ((ReportListFragment) currentFragment).setDate(newDate);
            } else if (currentFragment instanceof IndexFragment) {
                ((IndexFragment) currentFragment).setDate(newDate);
            } else if (currentFragment instanceof LineGraphFragment) {
                ((LineGraphFragment) currentFragment).setCurrentMonth(newDate);
            } else if (currentFragment instanceof LedgerFragment) {
                ((LedgerFragment) currentFragment).onStartDateChanged(newDate);
            }
        } else {
            return;
        }

        // The title shows the label with the new date in parentheses.
        setTitleText(StringUtils.join(currentTitle, "(", newDate, ")"));
    }

    /**
     * Opens the detail list for the current mode. The casts rely on the mapping in showReport:
     * modes 9, 8, 7 and 6 belong to CustomerReportFragment, and modes 3 and 5 to
     * ReportListFragment.
     */
    @Override
    public void onActionViewClick() {
        super.onActionViewClick();

        Intent intent;

        switch (reportType) {
            case 9:  // 采购
                // Each row's s_ID is converted to an int and sent as the sids extra along with the
                // fragment's date; nothing is started when the fragment returns no rows.
                List<Map<String, String>> rows = ((CustomerReportFragment) currentFragment).getCustomers();
                if (rows != null) {
                    intent = new Intent(this, PurchaseDaily.class);

                    int sids[] = new int[rows.size()];

                    for (int i = 0; i < rows.size(); i++) {
                        sids[i] = AppUtils.toInt(rows.get(i).get("s_ID"));
                    }

                    intent.putExtra("date", ((CustomerReportFragment) currentFragment).getDate());
                    intent.putExtra("sids", sids);
                    startActivity(intent);
                }
                break;

            case 3:  // 收入
                rows = ((ReportListFragment) currentFragment).getRows();

                if (rows != null) {
                    intent = new Intent(this, IncomeList.class);

                    int sids[] = new int[rows.size()];

                    for (int i = 0; i < rows.size(); i++) {
                        sids[i] = AppUtils.toInt(rows.get(i).get("s_ID"));
                    }

                    intent.putExtra("date", ((ReportListFragment) currentFragment).getDate());
                    intent.putExtra("sids", sids);
                    startActivity(intent);
                }
                break;

            case 8:  // 销售
                // The sales detail needs no rows: it gets mode 8, the fragment's type as GetType,
                // and the date.
                intent = new Intent(this, DailySalesList.class);
                intent.putExtra("type", 8);
                intent.putExtra("GetType", ((CustomerReportFragment) currentFragment).getType());
                intent.putExtra("date", ((CustomerReportFragment) currentFragment).getDate());
                startActivity(intent);
                break;

            case 7:  // 应付
                // The payable and receivable lists are keyed by the customer-name column instead
                // of ids, passed as the custs string array.
                rows = ((CustomerReportFragment) currentFragment).getCustomers();

                if (rows != null) {
                    intent = new Intent(this, DailyPayList.class);

                    String custs[] = new String[rows.size()];

                    for (int i = 0; i < rows.size(); i++) {
                        custs[i] = rows.get(i).get("客户名称");
                    }

                    intent.putExtra("date", ((CustomerReportFragment) currentFragment).getDate());
                    intent.putExtra("custs", custs);
                    startActivity(intent);
                }
                break;

            case 6:  // 应收
                rows = ((CustomerReportFragment) currentFragment).getCustomers();

                if (rows != null) {
                    intent = new Intent(this, DailyIncome.class);

                    String custs[] = new String[rows.size()];

                    for (int i = 0; i < rows.size(); i++) {
                        custs[i] = rows.get(i).get("客户名称");
                    }

                    intent.putExtra("date", ((CustomerReportFragment) currentFragment).getDate());
                    intent.putExtra("custs", custs);
                    startActivity(intent);
                }
                break;

            case 5:  // 成本
                rows = ((ReportListFragment) currentFragment).getRows();
                if (rows != null) {
                    intent = new Intent(this, CostDailyList.class);

                    int sids[] = new int[rows.size()];

                    for (int i = 0; i < rows.size(); i++) {
                        sids[i] = AppUtils.toInt(rows.get(i).get("s_ID"));
                    }

                    intent.putExtra("date", ((ReportListFragment) currentFragment).getDate());
                    intent.putExtra("sids", sids);
                    startActivity(intent);
                }
                break;
        }
    }
}
