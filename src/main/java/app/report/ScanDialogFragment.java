/*
 * Shows a camera barcode scanner in a bottom sheet and passes decoded results to a handler the
 * caller supplies. The camera permission is requested once the view exists, and the scan listener
 * is installed only if it is granted. If it is refused, a prompt offers to ask again or open the
 * app's system settings; declining the prompt closes the sheet. A configuration change closes the
 * sheet, and a caller's dismiss listener is told when it closes.
 */
package app.report;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baijunty.scanner.ScannerView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fensatra.pro.R;

import scan.ResultHandler;
import scan.ScanResult;

import app.util.DialogUtils;

/**
 * 摄像头扫描
 */

public class ScanDialogFragment extends BottomSheetDialogFragment {

    private ScannerView capture;
    /**
     * Registered in onAttach so it exists before the fragment starts, as registerForActivityResult
     * requires.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    private ResultHandler resultTemp;
    private DialogInterface.OnDismissListener onDismissListener;

    private void requestCameraPermission() {
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private void openPermissionSettings(DialogInterface dialog, int which) {
        // If the system will still show a rationale, the permission is asked for again; otherwise
        // the app details settings page opens so it can be granted there.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            requestCameraPermission();
        } else {
            //获取权限失败,跳转到应用详情页面
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    private void onPermissionDismissed(DialogInterface dialog, int which) {
        dismiss();
    }

    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            // Scan results reach onScanResult only after the permission is granted.
            capture.setResultFoundListener(this::onScanResult);
        } else {
            // Choosing the negative action runs onPermissionDismissed, which closes the sheet.
            DialogUtils.showDualConfirm(requireContext(), getString(R.string.permissWarning),
                    this::openPermissionSettings, this::onPermissionDismissed, false);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                this::onPermissionResult);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_capture, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        capture = view.findViewById(R.id.scannerView);
        capture.bindToLifecycle(getLifecycle());
        // Asked each time the view is created; the answer arrives in onPermissionResult.
        requestCameraPermission();
    }

    protected boolean onScanResult(ScanResult rawResult) {
        // Blank or whitespace-only text returns true without reaching the handler; with no handler
        // set, a result returns false.
        if(TextUtils.isEmpty(rawResult.getText().trim())) return true;
        if(resultTemp != null)  return resultTemp.handle(rawResult);
        else return false;
    }

    public void restartScan() {
        // Needs onViewCreated to have run, because capture is assigned there.
        capture.restartScan();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismiss) {
        // It is attached to the dialog only if set before onCreateDialog runs; onDismiss forwards
        // to it in either case.
        this.onDismissListener = onDismiss;
    }

    public void setResultHandler(ResultHandler result) {
        this.resultTemp = result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The fragment later installs its own dismiss listener on the dialog, so the caller's
        // listener is also forwarded from onDismiss.
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
