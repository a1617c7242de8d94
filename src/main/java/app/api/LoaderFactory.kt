package app.api

import android.content.Context
import android.content.res.Resources
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.ApiProvider
import loader.DataLoader

/**
 * Makes the DataLoader a screen runs its requests through.
 *
 * Kinds: 3 = online (HttpConnectCapture); 2 = the local offline database; 0 and 1 = offline when
 * the app is in offline mode (BaseApplication.isOffMode()), else online.
 */
object LoaderFactory {
    const val ONLINE = 3
    const val OFFLINE = 2

    /**
     * @param owner the screen: an ApiProvider, a Fragment, or any LifecycleOwner that is a Context
     *   (a service, for instance)
     */
    @JvmStatic
    fun create(owner: Any, kind: Int): DataLoader {
        val offline = kind == OFFLINE || (kind != ONLINE && BaseApplication.isOffMode())
        val loader = if (offline) createOffline() else HttpConnectCapture()
        loader.provider = providerOf(owner)
        return loader
    }

    /** create under the names callers use. */
    @JvmStatic
    fun getInstance(owner: Any, kind: Int): DataLoader = create(owner, kind)

    @JvmStatic
    fun createLoader(owner: Any, kind: Int): DataLoader = create(owner, kind)

    /** The local offline database; requests it has no SQL for go to the server. */
    private fun createOffline(): HttpConnectCapture = OfflineRepository()

    private fun providerOf(owner: Any): ApiProvider = when (owner) {
        is ApiProvider -> owner
        is Fragment -> FragmentProvider(owner)
        is LifecycleOwner -> if (owner is Context) ContextProvider(owner, owner)
            else throw IllegalArgumentException("不支持的请求者: $owner")
        else -> throw IllegalArgumentException("不支持的请求者: $owner")
    }

    /** A fragment: its own lifecycle and resources, the loading indicator of its activity. */
    private class FragmentProvider(private val fragment: Fragment) : ApiProvider {
        override fun lifecycle(): Lifecycle = fragment.lifecycle

        override fun resources(): Resources = fragment.resources

        override fun showLoading() {
            (fragment.activity as? ApiProvider)?.showLoading()
        }

        override fun hideLoading() {
            (fragment.activity as? ApiProvider)?.hideLoading()
        }
    }

    /** A screen without a loading indicator (a service, for instance). */
    private class ContextProvider(private val owner: LifecycleOwner, private val context: Context) : ApiProvider {
        override fun lifecycle(): Lifecycle = owner.lifecycle

        override fun resources(): Resources = context.resources

        override fun showLoading() {}

        override fun hideLoading() {}
    }
}
