/*
 * Stand-in for the camera scanner view of com.baijunty.scanner (a FrameLayout showing the camera
 * preview and decoding codes), which no package registry serves. Only the members the app calls:
 * bindToLifecycle(Lifecycle) (the SDK's obfuscated `ʼ`), restartScan() (`ˆ`) and
 * setResultFoundListener. There is no camera: a preview frame handed to onPreviewFrame is decoded
 * with zxing (com.google.zxing:core), or a read code is fed through onCodeScanned(text); either
 * reaches the listener while the view is resumed and scanning.
 */
package com.baijunty.scanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import scan.ResultHandler;
import scan.ScanResult;

public class ScannerView extends FrameLayout implements LifecycleEventObserver {
    private ResultHandler resultFoundListener;
    private boolean resumed;
    private boolean scanning = true;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // where the camera preview would be
        setBackgroundColor(Color.BLACK);
    }

    /** Scans only between the lifecycle's resume and pause, and lets go of it when destroyed. */
    public void bindToLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_RESUME) resumed = true;
        else if (event == Lifecycle.Event.ON_PAUSE) resumed = false;
        else if (event == Lifecycle.Event.ON_DESTROY) source.getLifecycle().removeObserver(this);
    }

    public void setResultFoundListener(ResultHandler listener) {
        this.resultFoundListener = listener;
    }

    /** Starts reading codes again after a result stopped it. */
    public void restartScan() {
        scanning = true;
    }

    /**
     * A camera preview frame: its luminance plane (the Y plane of an NV21 frame), width x height.
     * A barcode or QR code zxing finds in it goes on as onCodeScanned; returns whether one did.
     */
    public boolean onPreviewFrame(byte[] luminance, int width, int height) {
        if (!resumed || !scanning || resultFoundListener == null) return false;
        try {
            com.google.zxing.Result found = new com.google.zxing.MultiFormatReader().decode(
                    new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                            new com.google.zxing.PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))),
                    java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.TRY_HARDER, Boolean.TRUE));
            return onCodeScanned(found.getText());
        } catch (com.google.zxing.NotFoundException e) {
            return false;
        }
    }

    /**
     * A code read by the camera. Reading stops at each result; the listener's true (or its
     * restartScan) starts it again. Returns whether the code reached the listener.
     */
    public boolean onCodeScanned(String text) {
        if (!resumed || !scanning || resultFoundListener == null) return false;
        scanning = false;
        if (resultFoundListener.handle(new ScanResult(text))) scanning = true;
        return true;
    }
}
