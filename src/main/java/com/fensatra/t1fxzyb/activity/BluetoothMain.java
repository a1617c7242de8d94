/*
 * Lets the user pick a printer from one of three fragments, switched by a radio group, and then
 * either records it as the default printer or prints with it. onCreate builds the fragment list in
 * radio-button order and routes each fragment's selection to onPrint. It also restores the last
 * chosen tab, which onPause saves back. onPrint either updates the saved default or builds a
 * printer from the extras and subscribes to its print result, which shows a message and hides the
 * loading indicator. The screen closes with result code 6 and a boolean "Ok" extra.
 */
package com.fensatra.t1fxzyb.activity;

import app.report.BluetoothDeviceListFragment;
import app.report.PrinterListFragment;
import app.report.PrinterSettingsFragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fensatra.pro.R;

import kotlin.Pair;

import print.Printer;
import print.PrinterFactory;
import print.ReportPrinter;

import java.util.ArrayList;
import java.util.List;

import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.StringUtils;

public class BluetoothMain extends BaseActivity {

    /**
     * Address of the saved default printer, read from the "default_print" preference with "" when
     * none is stored.
     */
    private String defaultPrintName;

    /**
     * True when the caller opened this screen to choose the default printer; onPrint then only
     * saves or clears the default and never prints.
     */
    private boolean defaultPrintSet;
    /**
     * Holds StringUtils.tempBundle when present, otherwise the intent extras; it is passed to the
     * printer and forwarded to the settings screen.
     */
    private Bundle extras;
    /**
     * Positions must match the radio buttons, because showFragment and the printer factory both
     * use the checked button's child index.
     */
    private List<Fragment> fragments;

    private void finishWithResult(boolean ok) {
        Intent intent = new Intent();
        setResult(6, intent);
        intent.putExtra("Ok", ok);
        finish();
    }

    private void onPrintTypeChanged(RadioGroup radioGroup, int checkedId) {
        // Child position of the checked button, e.g. the third button gives 2, which selects the
        // settings fragment.
        int index = radioGroup.indexOfChild(findViewById(checkedId));
        showFragment(index);
    }

    /**
     * The message (second) is always shown, but the screen closes only when the first value (success) is true.
     * Loading is hidden on both paths.
     */
    private void onPrintResult(Pair<Boolean, String> p) {
        DialogUtils.showMessage(this, p.getSecond());
        if (p.getFirst()) {
            finishWithResult(true);
        }
        scheduleHideLoading();
    }

    private void onPrintError(Throwable error) {
        DialogUtils.showMessage(this, "打印失败" + (error != null ? error.getMessage() : ""));
        scheduleHideLoading();
    }

    private void onPrint(String address) {
        // In default-printer mode, picking the current default clears it; otherwise it becomes the default
        if (defaultPrintSet) {
            // Tapping the address that is already the default clears it, and any other address
            // replaces it; both paths close the screen with Ok true.
            if (defaultPrintName.equals(address)) {
                defaultPrintName = "";
                saveDefaultPrint("", true);
            } else {
                DialogUtils.showMessage(this, "默认打印机已设置");
                saveDefaultPrint(address, true);
            }
            // Returning here keeps default-printer mode from starting a print.
            return;
        }
        RadioGroup radioGroup = findViewById(R.id.radios);
        int selectId = radioGroup.getCheckedRadioButtonId();
        Printer billEntry;
        // Report mode with a non-empty address uses ReportPrinter, and the leading-brace check
        // becomes its second argument; an empty address falls through to the factory even in
        // report mode.
        if (extras.getBoolean("report", false) && !address.isEmpty()) {
            billEntry = new ReportPrinter(address, address.startsWith("{"));
        } else {
            // The factory also receives the checked tab's index and the modelKey extra, default
            // "".
            billEntry = PrinterFactory.createPrinterForAddress(this, radioGroup.indexOfChild(findViewById(selectId)), address, 6, extras.getString("modelKey", ""));
        }
        showLoading(false);
        // A print starts only when a printer object was produced; else the loading closes again.
        if (billEntry != null) {
            billEntry.print(this, extras).subscribe(getLifecycle(), this::onPrintResult, this::onPrintError);
        } else {
            scheduleHideLoading();
        }
    }

    /**
     * The preference is written before closing, so the next time this screen opens, onCreate reads
     * the new value.
     */
    private void saveDefaultPrint(String address, boolean finish) {
        PrefsHelper.putUserValue(this, "default_print", address);
        if (finish) {
            finishWithResult(true);
        }
    }

    private void showFragment(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // An index outside 0..2 matches no fragment, so the transaction commits with no change.
        for (int i = 0; i < fragments.size(); i++) {
            if (index == i) {
                transaction.replace(R.id.fragment_container, fragments.get(i));
                break;
            }
        }
        // commitAllowingStateLoss lets the swap proceed even if the activity state was already
        // saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back never calls super and always closes with Ok false.
        finishWithResult(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "默认打印机设置";
        // tempBundle takes priority over the intent and is cleared in onDestroy, so it serves only
        // this screen instance.
        extras = StringUtils.tempBundle != null ? StringUtils.tempBundle : getIntent().getExtras();
        moreIconRes = R.drawable.ic_baseline_settings_24;
        defaultPrintName = PrefsHelper.getUserValue(this, "default_print", "");
        defaultPrintSet = extras.getBoolean("default_print_set", false);
        showMoreButton = true;
        fragments = new ArrayList<>();
        BluetoothDeviceListFragment deviceListFragment = new BluetoothDeviceListFragment();
        PrinterSettingsFragment settingsFragment = new PrinterSettingsFragment();
        RadioGroup radios = findViewById(R.id.radios);
        // The listener is attached before the saved tab is checked.
        radios.setOnCheckedChangeListener(this::onPrintTypeChanged);
        deviceListFragment.setPrinter(this::onPrint);
        PrinterListFragment printerListFragment = new PrinterListFragment();
        printerListFragment.setListener(this::onPrint);
        settingsFragment.setListener(this::onPrint);
        fragments.add(deviceListFragment);
        fragments.add(printerListFragment);
        fragments.add(settingsFragment);

        // Last tab index saved by onPause, defaulting to 0, the device list.
        int lastSelection = PrefsHelper.getUserValue(this, "printType", 0);
        showFragment(lastSelection);
        RadioButton defaultSelection = (RadioButton) radios.getChildAt(lastSelection);
        defaultSelection.setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StringUtils.tempBundle = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        RadioGroup radios = findViewById(R.id.radios);
        // Stores the checked button's position so onCreate can reopen the same tab; if no button
        // is checked, nothing is written.
        for (int i = 0; i < radios.getChildCount(); i++) {
            RadioButton child = (RadioButton) radios.getChildAt(i);
            if (child.isChecked()) {
                PrefsHelper.putUserValue(this, "printType", i);
            }
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_printer_set);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        // Opens the printer settings screen and forwards order type id (default 1), order type
        // name and modelKey from the current extras.
        Intent intent = new Intent(this, BlueToothPrinterSet.class);
        intent.putExtra("ordertypeid", extras.getInt("ordertypeid", 1));
        intent.putExtra("ordertypename", extras.getString("ordertypename"));
        intent.putExtra("modelKey", extras.getString("modelKey", ""));
        startActivity(intent);
    }
}
