package flow

import android.content.res.Resources
import androidx.lifecycle.Lifecycle

/**
 * The screen (activity, fragment, service) a data loader works for: its lifecycle bounds the
 * requests, its resources give texts, and it shows a loading indicator while a request runs.
 */
interface ApiProvider {
    fun lifecycle(): Lifecycle

    fun resources(): Resources

    fun showLoading()

    fun hideLoading()
}
