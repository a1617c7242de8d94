/*
 * Gives subclassed screens a shared setup. onCreate registers the result and permission launchers,
 * logs intent extras to analytics, runs setupLayout and setupToolbar, creates the data loader, and
 * installs a custom action bar whose clicks reach overridable hooks through one listener. Through
 * DataCallback, load start shows a shared loading dialog, and load end, data or error hide it,
 * with errors shown as alerts. Hiding is deferred to a one-shot idle handler, and a 300 ms
 * fallback runs it if it is still pending. The class also relays a hardware key as scanner
 * broadcasts, writes scanned text into the focused field and plays two sounds.
 */
package com.fensatra.t1fxzyb.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import app.api.LoaderFactory;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import loader.DataCallback;
import loader.DataLoader;

import com.umeng.analytics.MobclickAgent;
import com.fensatra.pro.R;

import flow.ApiProvider;
import flow.Consumers;
import flow.FlowWarp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import model.BreathObserver;
import model.ScannerObserver;

/**
 * Implements ApiProvider by returning its own lifecycle and resources.
 */
public abstract class BaseActivity extends AppCompatActivity implements DataCallback, ApiProvider {

    /**
     * Called in onCreate after both launchers are registered. It must set the content view,
     * because setupToolbar and the action-bar code then look up views in it.
     */
    protected abstract void setupLayout();
    /**
     * Called right after setupLayout. For the custom title bar to appear it must install an action
     * bar, for example via setToolbar, because onCreate inflates the bar only when
     * getSupportActionBar is non-null and useToolbar is true.
     */
    protected abstract void setupToolbar();


    /**
     * titleView, backButton and moreButton are assigned only when onCreate inflates the custom
     * action bar. setTitleText and updateMoreButton use them directly, so they need that bar to
     * exist.
     */
    protected TextView titleView;
    protected ImageButton backButton;
    protected ImageButton moreButton;
    /**
     * titleText, showMoreButton, titleClickable and showFilterButton are read in onPostCreate, so
     * a subclass sets them during onCreate for them to take effect.
     */
    protected String titleText = "";
    protected boolean showMoreButton = true;
    protected boolean titleClickable = false;
    protected Toolbar toolbar;
    protected int moreIconRes = R.drawable.ic_baseline_more_horiz_36;
    protected boolean showFilterButton = false;
    /**
     * When false, onCreate skips the custom action bar and onPostCreate skips the title and the
     * buttons.
     */
    protected boolean useToolbar = true;
    /**
     * Sound ids returned by SoundPool.load in initSoundPool. onDestroy unloads both before it
     * releases the pool.
     */
    private int audioSoundId;
    private int promptSoundId;
    protected SoundPool soundPool = null;

    /**
     * onViewClicked routes clicks on the title, filter and more buttons to these hooks, and the
     * defaults do nothing.
     */
    protected void onTitleClick() {
    }

    protected void onFilterClick() {
    }

    protected void onActionViewClick() {
    }


    /**
     * One-shot idle handler that dismisses the dialog; returning false removes it after a single
     * run. It also resets loadingCanceled, so the next showLoading(true) gives a cancelable dialog
     * again.
     */
    private final MessageQueue.IdleHandler dismissLoadingHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            boolean shouldDismiss = loadingDialog != null && loadingDialog.isShowing();
            if (shouldDismiss) {
                loadingDialog.dismiss();
            }
            loadingCanceled = false;
            return false;
        }
    };

    /**
     * Creates the loading dialog on first use and reuses it afterwards. Although it is shaped as
     * an idle handler, showLoading calls queueIdle directly on the UI thread, so the return value
     * goes unused there.
     */
    private final MessageQueue.IdleHandler showLoadingHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            // Nothing is shown once the activity is finishing.
            if (!isFinishing()) {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(BaseActivity.this, R.style.AnimationDialog);
                    View dialogView = View.inflate(BaseActivity.this, R.layout.netloading, null);
                    if (dialogView.getParent() != null) {
                        ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                    }
                    loadingDialog.setContentView(dialogView);
                    // A true loadingCanceled means a non-cancelable request was made. Each of the
                    // three branches applies it, so a dialog that is already visible is locked
                    // too.
                    if (loadingCanceled) {
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setOnKeyListener((dialog, keyCode, event) -> onKey(dialog, keyCode, event));
                    loadingDialog.show();
                } else if (!loadingDialog.isShowing()) {
                    if (loadingCanceled) {
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.show();
                } else if (loadingCanceled) {
                    loadingDialog.setCancelable(false);
                }
            }
            return false;
        }

        // Back cancels the presenter's load and the dialog, unless the dialog is non-cancelable.
        // Returning false still lets the key go on to normal dispatch.
        private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && !loadingCanceled) {
                if (presenter != null) {
                    presenter.dispose(null);
                }
                dialog.cancel();
            }
            return false;
        }
    };

    /**
     * Needs titleView, so it works only after onCreate has inflated the custom action bar.
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
        this.titleView.setText(titleText);
    }

    /**
     * Reapplies showMoreButton and moreIconRes. setMoreIcon and setMoreButtonVisible call it after
     * changing them.
     */
    protected void updateMoreButton() {
        if (this.showMoreButton) {
            this.moreButton.setVisibility(View.VISIBLE);
            this.moreButton.setImageDrawable(getDrawableCompat(moreIconRes));
            this.moreButton.setOnClickListener(clickListener);
        } else {
            this.moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * One listener for the back, title, more and filter buttons; onViewClicked dispatches on the
     * view id.
     */
    private final View.OnClickListener clickListener = this::onViewClicked;
    /**
     * Used by requestPermissions and again by the rationale dialog's retry.
     */
    protected ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Arguments of the latest requestPermissions call, kept for the single result callback
     * registered in onCreate. A second call before the result arrives overwrites them.
     */
    private String[] pendingPermissions;
    private Runnable pendingOnGranted;
    private boolean pendingFinishOnDecline;
    /**
     * Callbacks for launchForResult, kept in launch order. Each result from intentLauncher
     * consumes the oldest one.
     */
    private final ConcurrentLinkedQueue<ActivityResultCallback<ActivityResult>> pendingResults = new ConcurrentLinkedQueue<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both launchers are registered first, before the activity is started, as
        // registerForActivityResult requires.
        intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::dispatchActivityResult);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (pendingPermissions != null) {
                        handlePermissionResult(pendingPermissions, pendingOnGranted, pendingFinishOnDecline, result);
                    }
                });

        WebView.enableSlowWholeDocumentDraw();
        Bundle bundle = getIntent().getExtras();
        // Extras go to analytics only when there are fewer than 25. Each value passes through
        // StringUtils.nullToEmpty, and LinkedHashMap keeps the keys in bundle order.
        if (bundle != null && bundle.size() < 25) {
            Map<String, String> map = new LinkedHashMap<>();
            Iterator<String> iterator = bundle.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, StringUtils.nullToEmpty(bundle.get(key)));
            }
            MobclickAgent.onEvent(this, "params", map);
        }

        // Order matters here: the layout must exist before setupToolbar finds the toolbar, and the
        // action bar must exist before the custom view below is attached.
        setupLayout();
        setupToolbar();
        // The loader is built with this activity before onPostCreate and any later screen code
        // runs, and capture starts out as the same object.
        presenter = LoaderFactory.create(this, 0);
        capture = presenter;

        // The custom view replaces the standard title and home button. Its back, title and more
        // views are found here, but the more button's look and click are applied later in
        // onPostCreate.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && useToolbar) {
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            View customView = View.inflate(this, R.layout.actionbar_layout, null);
            backButton = customView.findViewById(R.id.action_back);
            backButton.setOnClickListener(clickListener);
            titleView = customView.findViewById(R.id.title);
            titleView.setTextColor(getColorCompat(android.R.color.primary_text_dark));
            moreButton = customView.findViewById(R.id.action_view);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView, layoutParams);
        }
        // Styles the toolbar only if setupToolbar assigned it to the toolbar field.
        if (this.toolbar != null) {
            this.toolbar.setBackgroundColor(getColorCompat(R.color.colorPrimary));
            this.toolbar.setTitleTextColor(getColorCompat(android.R.color.primary_text_dark));
            this.toolbar.setPopupTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
        }
        // Look up the queue's internal idle handler list so pending handlers can be tracked
        try {
            // Keeps a live reference to the first ArrayList-typed field declared on the queue. If
            // the lookup fails, pendingIdleHandlers stays null and scheduleHideLoading uses
            // addIdleHandler instead.
            Field[] fields = messageQueue.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getType() == ArrayList.class) {
                    field.setAccessible(true);
                    pendingIdleHandlers = (ArrayList<MessageQueue.IdleHandler>) field.get(messageQueue);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new BreathObserver(this);
        this.observeScanner();
    }

    /**
     * While this activity is observing, each value from ScannerObserver's scanned-data stream goes
     * to setScannedText; afterwards the sound pool is created if it does not exist yet.
     */
    private void observeScanner() {
        new ScannerObserver(this, getLifecycle())
                .getScannedData()
                .observe(this, this::setScannedText);
        initSoundPool();
    }


    @SuppressLint({"CheckResult", "NewApi"})
    public void requestPermissions(final boolean finishOnDecline, final Runnable onGranted, final String... permissions) {
        // Uses the launcher registered in onCreate. A refused request can be launched again through
        // permissionLauncher from the rationale dialog.
        this.pendingPermissions = permissions;
        this.pendingOnGranted = onGranted;
        this.pendingFinishOnDecline = finishOnDecline;
        permissionLauncher.launch(permissions);
    }

    /**
     * Hides the keyboard before super.onDestroy, while the focused view still has a window token.
     * It then dismisses the loading dialog and frees both sounds and the pool.
     */
    @Override
    protected void onDestroy() {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
        super.onDestroy();
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
        if (this.soundPool != null) {
            this.soundPool.unload(this.audioSoundId);
            this.soundPool.unload(this.promptSoundId);
            this.soundPool.release();
        }
    }

    /**
     * Key events with scan code 249 are relayed as a broadcast. Requiring repeatCount 0 sends only
     * one broadcast for a held key, and the key still goes on to normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getScanCode() == 249 && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            Intent intent = new Intent("android.intent.action.SCANNER_BUTTON_DOWN");
            sendBroadcast(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching up broadcast is skipped for canceled key events.
        if (event.getScanCode() == 249 && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            Intent intent = new Intent("android.intent.action.SCANNER_BUTTON_UP");
            sendBroadcast(intent);

        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Leaving the screen schedules the dialog to hide and closes the keyboard. This also hides a
     * non-cancelable dialog, because it calls scheduleHideLoading directly and bypasses
     * hideLoading's check.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.scheduleHideLoading();
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Runs after onCreate, so fields a subclass set during onCreate, such as showMoreButton or
     * titleClickable, are applied here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && useToolbar) {
            setTitleText(titleText);
            updateMoreButton();
            // The title gets its click listener and trailing icon only if titleClickable is
            // already set at this point. A later setTitleClickable call changes nothing visible.
            if (titleClickable) {
                titleView.setOnClickListener(clickListener);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vane_clk, 0);
            }
            if (showFilterButton) {
                ImageButton filterButton = this.toolbar.findViewById(R.id.filter);
                filterButton.setVisibility(View.VISIBLE);
                filterButton.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (toolbar != null) {
            // Posting to the toolbar makes the hide run after resume has finished and focus has
            // settled.
            toolbar.post(this::hideKeyboardIfEditing);
        }
    }

    /**
     * Clears focus and then moves it to the toolbar, so focus lands there rather than on another
     * field. Does nothing when no view has focus.
     */
    public void clearFocusAndHideKeyboard() {
        View focused = getWindow().getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            if (toolbar != null) {
                toolbar.setFocusable(true);
                toolbar.setFocusableInTouchMode(true);
                toolbar.requestFocus();
            }
        }
    }

    /**
     * Does nothing while loadingCanceled is set. A non-cancelable dialog therefore stays up until
     * scheduleHideLoading runs directly, as it does in onPause.
     */
    public void hideLoading() {
        if (!this.loadingCanceled) {
            this.scheduleHideLoading();
        }
    }

    public Uri getFileUri(File file) {
        // From API 24 this returns a content URI from the FileProvider, and the authority must
        // match the provider declared for the app. Older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, "com.fensatra.pro.provider", file);
        }
        return Uri.fromFile(file);
    }

    private boolean loadingCanceled;
    private Dialog loadingDialog;
    /**
     * Taken with Looper.myQueue when the activity is constructed, which happens on the main
     * thread, so this is the main queue.
     */
    private final MessageQueue messageQueue = Looper.myQueue();
    /**
     * Live reference to the queue's internal idle-handler list found in onCreate, or null if that
     * lookup failed.
     */
    private ArrayList<MessageQueue.IdleHandler> pendingIdleHandlers;

    /**
     * Dismisses the dialog the next time the main queue goes idle. A second path 300 ms later runs
     * the dismiss if it is still pending.
     */
    @SuppressLint("CheckResult")
    public void scheduleHideLoading() {
        if (!isFinishing()) {
            // Locks on the queue object while touching its idle list. If the list was found and
            // does not already hold the handler, the handler is appended directly; otherwise it
            // goes through addIdleHandler.
            synchronized (this.messageQueue) {
                if (this.pendingIdleHandlers != null && !this.pendingIdleHandlers.contains(this.dismissLoadingHandler)) {
                    this.pendingIdleHandlers.add(dismissLoadingHandler);
                } else {
                    this.messageQueue.addIdleHandler(this.dismissLoadingHandler);
                }
            }
            // After 300 ms, flushIdleHandlers runs the dismiss if the queue has not gone idle by
            // then. subscribe is given the lifecycle together with the callback and the error
            // handler.
            FlowWarp.just(0).delay(300, TimeUnit.MILLISECONDS).subscribe(getLifecycle(), this::flushIdleHandlers, Consumers.errorHandler());
        }
    }

    /**
     * Removes each queued copy of the dismiss handler and runs a dismiss through runOnUiThread for
     * each one. If the queue already ran the handler, the list no longer holds it and nothing
     * happens.
     */
    private void flushIdleHandlers(Integer integer) {
        synchronized (this.messageQueue) {
            while (this.pendingIdleHandlers != null && this.pendingIdleHandlers.contains(this.dismissLoadingHandler)) {
                this.runOnUiThread(this.dismissLoadingHandler::queueIdle);
                this.pendingIdleHandlers.remove(this.dismissLoadingHandler);
            }
        }
    }

    /**
     * Returns the default color of the resource's color state list, so both plain colors and
     * selectors work.
     */
    public int getColorCompat(int id) {
        return AppCompatResources.getColorStateList(this, id).getDefaultColor();
    }

    public Drawable getDrawableCompat(int id) {
        return AppCompatResources.getDrawable(this, id);
    }

    /**
     * Shows the loading dialog, cancelable or not, as showLoading(cancelable) (the bill submit chain
     * calls setLoading(false) once the bill number is fetched, so the dialog can no longer be
     * cancelled).
     */
    public void setLoading(boolean cancelable) {
        showLoading(cancelable);
    }

    /** The fragment manager dialogs of this screen are shown with (getSupportFragmentManager). */
    public androidx.fragment.app.FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    /** Installs toolbar as the action bar (the name several screens' setupToolbar use). */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** getDrawableCompat under the name the Kotlin list screens use. */
    public Drawable loadDrawable(int id) {
        return getDrawableCompat(id);
    }


    /**
     * Ids other than the four handled here are ignored.
     */
    private void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.action_view) {
            onActionViewClick();
        } else if (id == R.id.title) {
            onTitleClick();
        } else if (id == R.id.filter) {
            onFilterClick();
        } else if (id == R.id.action_back) {
            onNavigationClick();
        }
    }

    /** The toolbar's back button: hides the keyboard, then goes back. */
    public void onNavigationClick() {
            View focusView = getCurrentFocus();
            if (focusView != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(),0);
                }
            }
            this.onBackPressed();
    }

    public boolean isLoadingShowing() {
        return this.loadingDialog != null && this.loadingDialog.isShowing();
    }

    /**
     * Created in onCreate by LoaderFactory with this activity and 0. Pressing Back on a cancelable
     * loading dialog calls dispose on it.
     */
    protected DataLoader presenter;
    /** The same loader under the name the Kotlin screens use (a screen may set its own). */
    protected DataLoader capture;

    /**
     * Hides loading first, subject to hideLoading's check, and then shows the message as an alert.
     */
    public void showMessage(String message) {
        this.hideLoading();
        DialogUtils.showAlert(this, message);
    }

    public void playAudioSound() {
        if (this.soundPool != null) {
            // Plays the sound once at full left and right volume, priority 1, no loop and normal
            // rate.
            this.soundPool.play(this.audioSoundId, 1, 1, 1, 0, 1);
        }
    }

    public void playPromptSound() {
        if (this.soundPool != null) {
            this.soundPool.play(this.promptSoundId, 1, 1, 1, 0, 1);
        }
    }
    /**
     * Replaces the whole text of the focused EditText. When focus is elsewhere or absent, the
     * scanned value is dropped.
     */
    protected void setScannedText(String text) {
        View focusView = this.getWindow().getCurrentFocus();
        if (focusView instanceof EditText) {
            ((EditText)focusView).setText(text);
        }
    }

    /**
     * Takes the same path as showMessage; onError uses it.
     */
    public void showErrorMessage(String message) {
        this.hideLoading();
        DialogUtils.showAlert(this, message);
    }

    /**
     * Runs onSearchResultsStored first. When loadMore is true it then shows an alert saying no
     * matching content was found. Finally it hides loading before calling the interface default.
     */
    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] fields, boolean loadMore) {
        onSearchResultsStored(fields);
        if (loadMore) {
            this.showMessage("没有找到符合的内容");
        }
        this.hideLoading();
        // Screens that take the rows under another name (onSuccess, onResult, onPageLoaded) get them too.
        DataCallback.super.onDataLoaded(data, fields, loadMore);
    }
    /**
     * Hook called with the field names of each loaded batch; the default only hides loading.
     */
    protected void onSearchResultsStored(String[] fields) {
        this.hideLoading();
    }

    /**
     * Builds the pool only once, so later calls do nothing. With a single stream, at most one
     * sound plays at a time.
     */
    public void initSoundPool() {
        if (this.soundPool == null) {
            this.soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes((new AudioAttributes.Builder()).setLegacyStreamType(5).build()).build();
            // SoundPool.load is asynchronous, so a play call made before loading finishes may
            // produce no sound.
            this.audioSoundId = this.soundPool.load(this, R.raw.audio, 1);
            this.promptSoundId = this.soundPool.load(this, R.raw.prompt, 1);
        }
    }

    /**
     * Logs under the tag "error" together with the cause, shows the message as an alert, then
     * calls the interface default.
     */
    @Override
    public void onError(String message, Exception cause) {
        Log.e("error", message, cause);
        this.showErrorMessage(message);
        DataCallback.super.onError(message, cause);
    }

    /**
     * Both this setter and setMoreButtonVisible need moreButton, so they work only once the custom
     * action bar exists.
     */
    public void setMoreIcon(int resId) {
        moreIconRes = resId;
        updateMoreButton();
    }

    public void setMoreButtonVisible(boolean visible) {
        showMoreButton = visible;
        updateMoreButton();
    }

    /**
     * Needs the toolbar to contain a view with id filter. It also wires that view's click to
     * onFilterClick.
     */
    public void setFilterVisible(boolean visible) {
        showFilterButton = visible;
        ImageButton filterButton = toolbar.findViewById(R.id.filter);
        filterButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        filterButton.setOnClickListener(clickListener);
    }

    public void setFilterIcon(int resId) {
        ImageButton filterButton = toolbar.findViewById(R.id.filter);
        filterButton.setImageDrawable(getDrawableCompat(resId));
    }

    /**
     * Only stores the flag. onPostCreate reads it, so this must be called before then to have any
     * effect.
     */
    public void setTitleClickable(boolean clickable) {
        titleClickable = clickable;
    }

    @Override
    public void onLoadStart() {
        this.showLoading(true);
    }

    @Override
    public void showLoading() {
        showLoading(true);
    }

    /**
     * loadingCanceled is sticky: calling showLoading(false) and then showLoading(true) leaves it
     * true, and only the dismiss handler clears it. The show runs through runOnUiThread,
     * immediately if already on the UI thread.
     */
    public void showLoading(boolean cancelable) {
        try {
            loadingCanceled = loadingCanceled || !cancelable;
            runOnUiThread(showLoadingHandler::queueIdle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadEnd() {
        this.hideLoading();
    }

    @Override
    public Lifecycle lifecycle() {
        return this.getLifecycle();
    }

    @Override
    public Resources resources() {
        return getResources();
    }

    /**
     * Registered in onCreate, and every result is handed to dispatchActivityResult.
     */
    private ActivityResultLauncher<Intent> intentLauncher;

    /**
     * The launcher carries no request code, so requestCode is captured in the queued callback. For
     * example, launching with 1 and then 2 delivers the first result to 1 and the next to 2.
     */
    public void launchForResult(Intent intent, int requestCode) {
        ActivityResultCallback<ActivityResult> callback = result -> deliverActivityResult(requestCode, result);
        this.pendingResults.add(callback);
        this.intentLauncher.launch(intent);
    }

    private void dispatchActivityResult(ActivityResult result) {
        // Takes the oldest waiting callback. A result that arrives while the queue is empty is
        // dropped.
        ActivityResultCallback<ActivityResult> callback = this.pendingResults.poll();
        if (callback != null) {
            callback.onActivityResult(result);
        }
    }

    private void deliverActivityResult(int requestCode, ActivityResult result) {
        onActivityResultReceived(requestCode, result.getResultCode(), result.getData());
    }

    /**
     * Override to receive results from launchForResult; the default ignores them.
     */
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
    }

    public void hideKeyboardIfEditing() {
        // Keeps the adjust bits of softInputMode and sets the state bits to hidden. For example,
        // ADJUST_RESIZE with STATE_VISIBLE becomes ADJUST_RESIZE with STATE_HIDDEN.
        getWindow().setSoftInputMode((getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View currentFocus = getWindow().getCurrentFocus();
        if (currentFocus instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * shouldShowRationale ends true only if every refused permission reports it (API 23+). Once one is
     * false it stays false. With an empty permissions array, onGranted runs at once.
     */
    private void handlePermissionResult(final String[] permissions, final Runnable onGranted, final boolean finishOnDecline, final Map<String, Boolean> result) {
        // Example: with CAMERA granted and STORAGE refused while a rationale is still available,
        // allGranted ends false and shouldShowRationale true, so confirming re-requests both
        // permissions. A refusal that reports no rationale leads to the app settings page instead.
        boolean allGranted = true;
        // Below API 23 this starts false, so confirming after a refusal always opens settings.
        boolean shouldShowRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        for (String permission : permissions) {
            allGranted = allGranted && AppUtils.toBoolean(result.get(permission));
            if (shouldShowRationale && !AppUtils.toBoolean(result.get(permission))) {
                shouldShowRationale = shouldShowRequestPermissionRationale(permission);
            }
        }

        if (allGranted) {
            onGranted.run();
            return;
        }

        final boolean rationaleShown = shouldShowRationale;
        String message = getString(R.string.permissWarning);

        // Confirm goes to onPermissionRationaleConfirmed and decline to
        // onPermissionRationaleDeclined.
        DialogUtils.showConfirmDialog(this, message,
                (dialog, which) -> onPermissionRationaleConfirmed(rationaleShown, permissions, dialog, which),
                (dialog, which) -> onPermissionRationaleDeclined(finishOnDecline, dialog, which),
                false);
    }

    private void onPermissionRationaleConfirmed(final boolean rationaleShown,
                                                final String[] permissions,
                                                DialogInterface dialog,
                                                int which) {
        // While a rationale is available the system prompt can appear again, so the same
        // permissions are relaunched. Otherwise the user is sent to this app's details page in
        // system settings.
        if (rationaleShown) {
            this.permissionLauncher.launch(permissions);
        } else {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    private void onPermissionRationaleDeclined(boolean finishOnDecline, DialogInterface dialog, int which) {
        // Finishes only when finishOnDecline is set. Otherwise the screen stays open and onGranted
        // never runs.
        if (finishOnDecline) {
            finish();
        }
    }
}
