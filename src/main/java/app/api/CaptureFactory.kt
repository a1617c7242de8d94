package app.api

import loader.DataLoader

/**
 * LoaderFactory with a kind that always goes to the server.
 */
object CaptureFactory {
    /** Online, whatever the offline mode. */
    const val FORCE_NET = LoaderFactory.ONLINE

    @JvmStatic
    fun getInstance(owner: Any, kind: Int): DataLoader = LoaderFactory.create(owner, kind)

    @JvmStatic
    fun create(owner: Any, kind: Int): DataLoader = LoaderFactory.create(owner, kind)
}
