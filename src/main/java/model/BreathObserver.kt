/*
 * Reacts to authorization results that the application publishes as a map through its LiveData,
 * observed for the activity's lifetime. A success resets the shared AuthRetry counter, and an exit
 * flag forces logout. Any other failure raises the counter, showing a warning for the first three
 * failures and forcing logout after that. Logout stops MyService, clears caches and opens Login.
 */
package model

import android.content.DialogInterface
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import auth.AuthRetry
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.Login
import com.fensatra.t1fxzyb.activity.MyService
import flow.Consumers
import flow.FlowWarp
import app.util.AppUtils
import app.util.ConvertUtils
import app.util.DialogUtils
import app.util.StringUtils
import java.util.concurrent.TimeUnit

class BreathObserver(private val activity: BaseActivity) : DefaultLifecycleObserver {
    init {

        (activity.application as BaseApplication).liveData.observe(activity) {
            anyMap -> handleLiveDataUpdate(anyMap)
        }
    }

    private fun handleLiveDataUpdate(anyMap: Map<String, Any?>) {
        handleAuthResult(anyMap)
    }

    private fun showErrorDialog(text: String) {
        onDestroy(activity)
        // The same listener serves both buttons, so either choice ends in logout.
        val onClickListener = DialogInterface.OnClickListener { dialogInterface, i -> onLogoutConfirmed(dialogInterface, i) }
        DialogUtils.showConfirmDialog(activity, text, onClickListener, onClickListener, false)
    }

    private fun onLogoutConfirmed(dialogInterface: DialogInterface, i: Int) {
        activity.stopService(Intent(activity, MyService::class.java))
        AppUtils.clearCaches()
        activity.startActivity(Intent(activity, Login::class.java))
    }

    private fun handleAuthResult(map: Map<String, Any?>) {
        val msg = StringUtils.nullToEmpty(map["msg"])
        // Read once; each compareAndSet below writes only if the counter is unchanged since this
        // read.
        val count = AuthRetry.counter().get()
        if (ConvertUtils.toBoolean(map["success"])) {
            AuthRetry.counter().compareAndSet(count, 0)
        } else if (ConvertUtils.toBoolean(map["exit"])) {
            showErrorDialog(msg)
        } else {
            AuthRetry.counter().compareAndSet(count, count + 1)
            // count is the value before incrementing: reads of 0, 1 and 2 show warnings numbered 1
            // to 3, and a read of 3 logs out.
            if (count < 3) {
                var alert = DialogUtils.showAlertDialog(activity, "授权校验失败${count + 1}次,三次后即将退出登陆，请注意保存单据和设置", null)
              // The warning closes itself after one minute if it is still showing, and the
              // subscription is given the activity's lifecycle.
              FlowWarp.just(alert).delay(1, TimeUnit.MINUTES).subscribe(activity.lifecycle,{
                    if(alert.isShowing){
                        alert.dismiss()
                    }
                }, Consumers.emptyConsume())

            } else {
                showErrorDialog(("授权校验失败过多，请重新登陆"))
            }
        }
    }
}
