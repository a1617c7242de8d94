/*
 * Base fragment that routes activity results through one launcher and forwards loading and
 * lifecycle calls for the ApiProvider interface. onAttach creates the data loader and registers
 * the launcher. Each start call pushes one callback onto a FIFO queue before it launches, and
 * every result that comes back pops the oldest callback, so results pair with launches in the
 * order the launches were made. A code-based launch ends in handleActivityResult, which subclasses
 * override, while a callback launch calls the given callback directly.
 */
package app.report

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.api.LoaderFactory
import loader.DataLoader
import com.fensatra.t1fxzyb.activity.BaseActivity
import flow.ApiProvider
import java.util.concurrent.ConcurrentLinkedQueue

open class BaseScanFragment : Fragment(), ApiProvider {

    /**
     * Created in onAttach, so it cannot be used before the fragment is attached.
     */
    lateinit var dataCapture: DataLoader

    // ConcurrentLinkedQueue 保证多线程入队/出队的线程安全性
    private val pendingCallbacks = ConcurrentLinkedQueue<ActivityResultCallback<ActivityResult>>()

    // 在 onAttach 中完成注册
    private lateinit var startActivityLauncher: ActivityResultLauncher<Intent>

    /** 把结果转交给 [handleActivityResult] */
    private fun deliverResult(requestCode: Int, result: ActivityResult) {
        handleActivityResult(requestCode, result.resultCode, result.data)
    }

    /**
     * 分发注册的结果回调
     * 所有 ActivityResult 回调统一投递到一个 pending queue 中，保证绑定结果回调和结果投递一对一
     */
    private fun dispatchActivityResult(result: ActivityResult) {
        // If no callback is queued, poll returns null and the result is dropped.
        pendingCallbacks.poll()?.onActivityResult(result)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        dataCapture = LoaderFactory.create(this, 0)
        // Registering here, before the fragment is created, meets the rule that result launchers
        // be registered early; calling a start method before onAttach hits an uninitialized
        // lateinit.
        startActivityLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { dispatchActivityResult(it) }
    }

    /**
     * 判断是否获取了指定权限
     *
     * @param permission 拟申请的权限
     * @return true 已获取所有权限
     *         false 至少有一个权限未获取
     */
    protected fun hasPermissions(vararg permission: String): Boolean {
        // Below API 23 there are no runtime permissions, so the check is skipped and true is
        // returned; an empty argument list also yields true.
        if (SDK_INT >= M) {
            for (perm in permission) {
                if (requireContext().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * 启动新的功能界面，在指定的`requestCode`上等待接收结果
     * @param intent 要启动的功能
     * @param requestCode 等待结果的唯一 id
     */
    fun startActivityForCode(intent: Intent, requestCode: Int) {
        // The callback is queued before launch so it is already waiting when the result is
        // dispatched.
        pendingCallbacks.add { deliverResult(requestCode, it) }
        startActivityLauncher.launch(intent)
    }
    /**
     * 启动新的功能界面，并注册结果的处理函数
     * @param intent 要启动的功能
     * @param callback 结果的处理函数
     */
    fun startActivityWithCallback(intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
        pendingCallbacks.add{ callback.onActivityResult(it) }
        startActivityLauncher.launch(intent)
    }

    /**
     * 接收 Activity 的结果
     */
    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun lifecycle(): Lifecycle {
        return lifecycle
    }

    override fun resources(): Resources {
        return resources
    }

    /**
     * Loading show and hide reach the host only when it is a BaseActivity; for any other host the
     * cast yields null and nothing happens.
     */
    override fun showLoading() = onHostShow()

    override fun hideLoading() = onHostHide()

    open fun onHostShow() {
        (activity as? BaseActivity)?.showLoading()
    }

    open fun onHostHide() {
        (activity as? BaseActivity)?.hideLoading()
    }
}
