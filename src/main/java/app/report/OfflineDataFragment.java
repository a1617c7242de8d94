/*
 * Screen for downloading offline data tables through a bound service and showing each table's
 * status. onViewCreated binds the service, builds the table name list from the sync table deque
 * and calls loadData. The service reports progress through a listener, and each report is moved
 * onto the UI thread. Pressing download expands the log text; when the animation ends, the
 * download starts or stops depending on the button label, which also serves as the running state.
 * A reset is accepted only while that label reads '更新'.
 */
package app.report;

import app.adapter.BaseListAdapter;
import app.order.OrderDatabaseHelper;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.MyService;

import common.Pair2;

import java.util.Deque;

import views.ScrollTextView;

public class OfflineDataFragment extends SearchFragment implements View.OnClickListener {
    private TextView offlineStateView;
    private Button updateButton;
    private TextView updateTimeView;
    private TextView databaseNameView;
    private ProgressBar progressBar;
    private ScrollTextView scrollText;
    private GridView tablesGrid;
    private BaseListAdapter<String>adapter;
    private String[] tableNames;
    private MyService service;
    /**
     * service is assigned only in onServiceConnected, and toggleUpdate dereferences it, so the
     * connection must be made before a download is toggled.
     */
    private final ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service=((MyService.LocalBinder)binder).getService();
            // The listener's first argument is the success flag. postProgress forwards each report
            // to the UI thread.
            service.setOfflineListener((state,progress,message)->postProgress(state,progress,message));
        }
        // progress is the index of the table just finished. With 5 tables, reports 0 to 4 update
        // the matching grid row and log line, and a report of 5 or more ends the run. On success
        // the end case appends the final message, reloads the status and collapses the log; on
        // failure it asks for a fresh download. Both end cases reset the button label so that a
        // new run or a reset can start.
        private void handleProgress(int progress,String message,boolean success){
            progressBar.setProgress(progress);
            // a progress past the last table marks the end of the download
            if (progress>=adapter.getCount()){
                if(success){
                    scrollText.append(message,0,message.length());
                    offlineStateView.setText("离线数据下载:已完成");
                    loadData();
                    animateTextHeight(false);
                }else{
                    String hint= StringUtils.concat(message,"\n请重新下载");
                    scrollText.append(hint,0,hint.length());
                    offlineStateView.setText("离线数据下载:失败");
                }
                updateButton.setText("更新");
            }else{
                if(success){
                    message=StringUtils.concat( tableNames[progress],message,'\n');
                    scrollText.append(message,0, message.length());
                    adapter.replaceItem(StringUtils.concat(tableNames[progress],"\tOK"),progress);
                }else{
                    String line=StringUtils.concat(tableNames[progress],message,'\n');
                    scrollText.append(line,0,line.length());
                    adapter.replaceItem(StringUtils.concat(tableNames[progress],"\t",message),progress);
                }
            }
        }
        private void postProgress(boolean success,int progress, String message) {
            // Reports that arrive after the fragment has left its activity are dropped, because
            // there is no activity to post to.
            if(getActivity()==null)
                return;
            getActivity().runOnUiThread(() -> handleProgress(progress,message,success));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_offline,container,false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onViewCreated.
        requireActivity().unbindService(serviceConnection);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        offlineStateView=view.findViewById(R.id.offdata_state);
        updateTimeView=view.findViewById(R.id.updatetime);
        progressBar=view.findViewById(R.id.progressBar);
        scrollText=view.findViewById(R.id.scrollText);
        databaseNameView=view.findViewById(R.id.database_name);
        tablesGrid =view.findViewById(R.id.tables_status);
        Button deleteButton =view.findViewById(R.id.del);
        scrollText.setMovementMethod(ScrollingMovementMethod.getInstance());
        updateButton = view.findViewById(R.id.download);
        updateButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        Intent intent=new Intent(getActivity(), MyService.class);
        requireActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        adapter =new BaseListAdapter<String>(getActivity()) {
            @Override
            public void bindHolder(ViewHolder holder, int position) {
                TextView textView=(TextView) holder.findView(R.id.text1);
                textView.setText(getItem(position));
            }

            @Override
            public int getLayoutResId() {
                return R.layout.smalltextitem;
            }
        };
        // Table names keep the deque's iteration order, and the grid rows and progress indices use
        // the same order. The bar's maximum equals the table count, so a finished run fills it.
        Deque<Pair2<Integer, String, String>> i= AppUtils.getSyncTables();
        tableNames=new String[i.size()];
        int ind=0;
        for(Pair2<Integer, String, String> p:i)
            tableNames[ind++]=p.getSecond();
        progressBar.setMax(tableNames.length);
        loadData();
    }
    @Override
    public void onClick(View view){
        int id=view.getId();
        if(id==R.id.download){
            // Demo books only get a toast. Otherwise the download is started or stopped in
            // toggleUpdate, after the expand animation ends.
            if(!BaseApplication.isDemo()){
                animateTextHeight(true);
            }else {
                DialogUtils.showToast(getContext(),"请在正式账套里使用该功能");
            }
        }else if(id==R.id.del){
            DialogUtils.showConfirmDialog(getContext(),
                    "是否重置离线数据表?\n(不包含本地单据)",this::onResetConfirmed,null);
        }
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        OrderDatabaseHelper helper= BaseApplication.getHelper();
        // A label other than '更新' means a download is running, so the reset is refused until the
        // run ends.
        if(!"更新".equals(updateButton.getText().toString()))
            DialogUtils.showToast(getContext(),"更新完成后再重试!");
        else {
            // The reset needs a valid local database. The query result is handled asynchronously
            // and is tied to the fragment's lifecycle.
            if(helper.isDatabaseValid())
                helper.hasPendingOrders().subscribe(getLifecycle(),this::onDeleteSucceeded,this::showDeleteError);
            else
                DialogUtils.showToast(getContext(),"你尚未下载离线数据!");
        }
    }

    /**
     * Shows the success toast and reloads without looking at the Boolean result.
     */
    private void onDeleteSucceeded(Boolean has) {
        DialogUtils.showToast(getContext(),"删除成功");
        loadData();
    }
    private void showDeleteError(Throwable e){
        DialogUtils.showError(getContext(),e);
    }
    private void animateTextHeight(boolean expand){
        ObjectAnimator animator;
        if(expand){
            // Expanding grows the log to four line heights and collapsing shrinks it to one. Each
            // animation starts from the current height and lasts 500 ms.
            animator=ObjectAnimator.ofInt(scrollText,"height",scrollText.getHeight(),scrollText.getLineHeight()*4);

        }else {
            animator=ObjectAnimator.ofInt(scrollText,"height",scrollText.getHeight(),scrollText.getLineHeight());
        }
        animator.setDuration(500).setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(this::onHeightAnimated);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The download is toggled only after the expansion finishes, so the log is already
                // tall when the first lines arrive. After collapsing, the log is positioned with
                // scrollToLine(2).
                if(expand){
                    toggleUpdate();
                }else{
                    scrollText.scrollToLine(2);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }
    private void onHeightAnimated(ValueAnimator valueAnimator){
        int height=(int)valueAnimator.getAnimatedValue();
        scrollText.setHeight(height);

    }
    private void toggleUpdate(){
        // Passes true when the button shows the '更新' label. A true return resets every row's
        // status text and switches the label to '中止', which marks a run in progress; a false
        // return restores the '更新' label.
        if(service.startOfflineDownload("更新".equals(updateButton.getText().toString()))){
            for(int i = 0; i< tableNames.length; i++)
                adapter.replaceItem(StringUtils.concat(tableNames[i],"\t未开始"),i);
            updateButton.setText("中止");
        }else {
            updateButton.setText("更新");
        }
    }

    private void loadData(){
        // The adapter is cleared and reattached on every call. With a valid database, its rows are
        // added only when getLastBillNo delivers, so the grid is briefly empty.
        adapter.clear();
        databaseNameView.setText(String.format("数据库名:%s", BaseApplication.getBookName()));
        OrderDatabaseHelper helper= BaseApplication.getHelper();
        if(helper.isDatabaseValid()){
            helper.getLastBillNo().subscribe(getLifecycle(),this::showUpdateInfo,this::showUpdateError);
        } else {
            SpannableString s= new SpannableString("更新日期:\n平台基本信息进行修改后，请立即更新离线数据，以防止数据差异造成的相关错误！");
            offlineStateView.setText("离线数据状态:未下载");
            for(String table:tableNames)
                adapter.add(StringUtils.concat(table,"\t未开始"));
            // Colours everything from the first newline to the end in red, and leaves the heading
            // before it in the default colour.
            s.setSpan(new ForegroundColorSpan(Color.RED),s.toString().indexOf('\n'),s.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            updateTimeView.setText(s);
        }
       tablesGrid.setAdapter(adapter);
    }
    private void showUpdateInfo(@NonNull String info){
        offlineStateView.setText("离线数据状态:已完成");
        // The result of getLastBillNo is shown as the update date.
        SpannableString s= new SpannableString(String.format("更新日期:%s\n平台基本信息进行修改后，请立即更新离线数据，以防止数据差异造成的相关错误！",info));

        // A valid database is treated as fully downloaded: the bar is filled and every row is
        // marked OK.
        progressBar.setProgress(tableNames.length);
        for(String table:tableNames)
            adapter.add(StringUtils.concat(table,"\tOK"));
        updateTimeView.setText(s);
    }
    private void showUpdateError(Throwable e){
        DialogUtils.showError(getContext(),e);
    }
}
