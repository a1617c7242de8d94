/*
 * Builds the settings screen. Three display switches are bound to per-user preferences, a demo
 * switch is bound to the default preferences, and taps on the setting rows open the matching
 * screens. initViews runs from onViewCreated: it wires each row to onClick, hides rows by build
 * type and restores the switches. restoreSwitches runs again when the page becomes visible while
 * resumed, so the switches follow the stored values. The logout row asks for confirmation, then
 * clears ConfigLoader caches and finishes the host activity.
 */
package app.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.AboutMe;
import com.fensatra.t1fxzyb.activity.ActivityOfflineManage;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BluetoothMain;
import com.fensatra.t1fxzyb.activity.ConnectSet;
import com.fensatra.t1fxzyb.activity.DefultOrderSet;
import com.fensatra.t1fxzyb.activity.Feedback;
import com.fensatra.t1fxzyb.activity.PreferencesActivity;
import com.fensatra.t1fxzyb.activity.TrafficStatistics;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.PrefsHelper;

public class SettingsFragment2 extends BaseContract implements View.OnClickListener {

    private SwitchCompat stockSwitch, availableSwitch, demoSwitch, imgSwitch;
    /**
     * Per-user preferences holding showstock, isshowvail and goodspicmode; assigned in initViews
     * before restoreSwitches reads it.
     */
    private SharedPreferences prefs;

    private void initViews(View view) {
        availableSwitch = view.findViewById(R.id.available_btn);
        stockSwitch = view.findViewById(R.id.stock_btn);
        demoSwitch = view.findViewById(R.id.showDemo);
        Button searchButton = view.findViewById(R.id.search_button);
        imgSwitch = view.findViewById(R.id.showImg);
        searchButton.setOnClickListener(this);

        prefs = PrefsHelper.getUserPreferences(requireContext());

        // The demo flag is kept in the default preferences, not the per-user ones, and defaults to
        // true.
        SharedPreferences defaultPrefs = PrefsHelper.getDefaultPreferences(getActivity());
        demoSwitch.setChecked(defaultPrefs.getBoolean("demo", true));
        demoSwitch.setOnCheckedChangeListener(this::onDemoChanged);

        view.findViewById(R.id.connectset).setOnClickListener(this);
        view.findViewById(R.id.floodset).setOnClickListener(this);
        view.findViewById(R.id.stock_btn).setOnClickListener(this);
        view.findViewById(R.id.aboutuplus).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.order_defult).setOnClickListener(this);
        view.findViewById(R.id.offine).setOnClickListener(this);
        view.findViewById(R.id.default_print_set).setOnClickListener(this);
        view.findViewById(R.id.scanset).setOnClickListener(this);
        view.findViewById(R.id.shareSoft).setOnClickListener(this);
        view.findViewById(R.id.showImg).setOnClickListener(this);
        view.findViewById(R.id.qcset).setOnClickListener(this);
        view.findViewById(R.id.update).setOnClickListener(this);

        // Staging builds hide the inspection settings row, and non-local builds hide the offline
        // management row.
        if (BuildFlags.isStaging()) view.findViewById(R.id.qcset).setVisibility(View.GONE);
        if (!BuildFlags.isLocal()) view.findViewById(R.id.offine).setVisibility(View.GONE);
        restoreSwitches();
    }

    private void onDemoChanged(CompoundButton button, boolean checked) {
        // Saved at once on every toggle.
        PrefsHelper.putDefaultValue(requireContext(), "demo", checked);
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        ConfigLoader.clearCaches();
        getActivity().finish();
    }

    private void onStockChanged(CompoundButton button, boolean checked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showstock", checked);
        // apply writes to disk in the background, while readers of the same preferences see the
        // new value immediately.
        editor.apply();
    }

    private void onAvailableChanged(CompoundButton button, boolean checked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isshowvail", checked);
        editor.apply();
    }

    private void onGoodsPicChanged(CompoundButton button, boolean checked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("goodspicmode", checked);
        editor.apply();
    }

    private void restoreSwitches() {
        // Each state is set before its listener is attached, so the first restore writes nothing;
        // on later calls the existing listener fires only on a real change and writes back the
        // value just read. Defaults: stock on, available off, goods pictures on.
        stockSwitch.setChecked(prefs.getBoolean("showstock", true));
        stockSwitch.setOnCheckedChangeListener(this::onStockChanged);

        availableSwitch.setChecked(prefs.getBoolean("isshowvail", false));
        availableSwitch.setOnCheckedChangeListener(this::onAvailableChanged);

        imgSwitch.setChecked(prefs.getBoolean("goodspicmode", true));
        imgSwitch.setOnCheckedChangeListener(this::onGoodsPicChanged);
    }

    @Override
    public void onClick(View v) {
        // One blank Intent is filled in by whichever branch matches the tapped row.
        Intent intent = new Intent();
        int id = v.getId();
        if (id == R.id.qcset) {
            intent.setClass(v.getContext(), PreferencesActivity.class);
            // The same PreferencesActivity serves both inspection settings and camera scan
            // settings, told apart by the scan extra.
            intent.putExtra("title", "验货设置");
            intent.putExtra("scan", false);
            startActivity(intent);
        } else if (id == R.id.shareSoft) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://share.example/s/app"));
            // Opens the share page through a chooser so the user picks the browser.
            startActivity(Intent.createChooser(intent, "选择浏览器"));
        } else if (id == R.id.connectset) {
            intent.setClass(v.getContext(), ConnectSet.class);
            startActivity(intent);
        } else if (id == R.id.floodset) {
            intent.setClass(v.getContext(), TrafficStatistics.class);
            startActivity(intent);
        } else if (id == R.id.default_print_set) {
            intent.setClass(v.getContext(), BluetoothMain.class);
            intent.putExtra("default_print_set", true);
            startActivity(intent);
        } else if (id == R.id.offine) {
            intent.setClass(v.getContext(), ActivityOfflineManage.class);
            startActivity(intent);
        } else if (id == R.id.demo) {
            boolean checked = PrefsHelper.getDefaultPreferences(requireContext())
                    .getBoolean("demo", true);
            // Changing the switch fires onDemoChanged, which saves the inverted value.
            demoSwitch.setChecked(!checked);

        } else if (id == R.id.scanset) {
            intent.setClass(v.getContext(), PreferencesActivity.class);
            intent.putExtra("title", "摄像头扫描设置");
            intent.putExtra("scan", true);
            startActivity(intent);

        } else if (id == R.id.order_defult) {
            intent.setClass(v.getContext(), DefultOrderSet.class);
            startActivity(intent);
        } else if (id == R.id.update) {
            String versionName;
            try {
                // Reads the installed version name and passes it to the update dialog, with the
                // host activity cast to BaseActivity.
                versionName = requireContext().getPackageManager()
                        .getPackageInfo(requireContext().getPackageName(), 0).versionName;
                AppUtils.showUpdateDialog((BaseActivity) requireActivity(), versionName, false);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.search_button) {
            // Only the confirm action of this dialog clears caches and finishes the activity.
            DialogUtils.showConfirm(getActivity(), getString(R.string.logout_confirm),
                    this::onLogoutConfirmed);
        } else if (id == R.id.aboutuplus) {
            intent.setClass(v.getContext(), AboutMe.class);
            startActivity(intent);

        } else if (id == R.id.feedback) {
            intent.setClass(v.getContext(), Feedback.class);
            startActivity(intent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_frag_set, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isResumed check keeps this from running before initViews has bound the switches and
        // prefs.
        if (isVisibleToUser && isResumed()) {
            restoreSwitches();
        }
    }
}
