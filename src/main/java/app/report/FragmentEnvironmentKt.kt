/*
 * Adapts a Fragment to ApiProvider: lifecycle and resources come from the fragment itself, while
 * show and hide loading are passed to the host activity only when it is a BaseActivity, and
 * otherwise do nothing.
 */
package app.report

import android.content.res.Resources
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.fensatra.t1fxzyb.activity.BaseActivity
import flow.ApiProvider

fun Fragment.envProvider(): ApiProvider {
    return object : ApiProvider {
        override fun lifecycle(): Lifecycle {
            return lifecycle
        }

        override fun resources(): Resources {
            return resources
        }

        override fun showLoading() {
            (activity as? BaseActivity)?.showLoading()
        }

        override fun hideLoading() {
            (activity as? BaseActivity)?.hideLoading()
        }
    }
}
