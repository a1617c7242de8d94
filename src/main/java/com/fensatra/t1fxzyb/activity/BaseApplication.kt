package com.fensatra.t1fxzyb.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.api.ApiClient
import app.order.OrderDatabaseHelper
import app.util.PrefsHelper
import entry.User
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

/**
 * The application: holds the session (server address, authorisation UID, account set, logged-in
 * user, demo/offline mode, server date) and tells a listener when the app goes to the background
 * or comes back.
 */
class BaseApplication : Application() {

    /** Told when the first screen starts and when the last one stops. */
    interface AppVisibilityListener {
        fun onForeground()

        fun onBackground()
    }

    private var listener: AppVisibilityListener? = null

    private var startedActivities = 0

    /** Authorisation watch results (keys success, exit, msg), fed by the watch MyService starts. */
    val liveData = MediatorLiveData<Map<String, Any?>>()

    private var liveSource: LiveData<Map<String, Any?>>? = null

    fun setListener(listener: AppVisibilityListener?) {
        this.listener = listener
    }

    /** Makes source the one feeding liveData; observers already registered keep receiving. */
    fun setLiveData(source: LiveData<Map<String, Any?>>) {
        liveSource?.let { liveData.removeSource(it) }
        liveSource = source
        liveData.addSource(source) { liveData.value = it }
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // The offline database of the last offline login, else a downloaded one, so Login can go offline after a
        // restart; the offline mode Login left stays on while there is a database.
        val prefs = PrefsHelper.getDefaultPreferences(this)
        val db = java.io.File(prefs.getString("DataBaseFile", "").orEmpty()).takeIf { it.isFile } ?: OrderDatabaseHelper.downloadedDatabase(this)
        if (db != null) setHelper(OrderDatabaseHelper(this, db))
        offMode = prefs.getBoolean("offlinemode", false) && getHelper() != null
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) listener?.onForeground()
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) listener?.onBackground()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private var uid = ""
        private var bookName = ""
        private var baseHttp = ""
        private var user = User(emptyMap())
        private var demo = false
        private var offMode = false
        private var serverDate: Date? = null
        private var app: Application? = null

        /** The application, for code that has no context of its own (the cloud-print service's address). */
        @JvmStatic
        fun getApp(): Application? = app

        /** The authorisation UID sent (with the book name) as the UID of every request. */
        @JvmStatic
        fun getUID(): String = uid

        @JvmStatic
        fun setUID(uid: String?) {
            this.uid = uid.orEmpty()
        }

        /** The account set (帐套标识). */
        @JvmStatic
        fun getBookName(): String = bookName

        @JvmStatic
        fun setBookName(bookName: String?) {
            this.bookName = bookName.orEmpty()
        }

        /** The ERP server as http://host:port (no trailing slash). */
        @JvmStatic
        fun getBaseHttp(): String = baseHttp

        /**
         * Sets the ERP server from "host:port" (or a full http(s) URL) and points ApiClient at it.
         * A blank address clears it and leaves ApiClient as it was.
         */
        @JvmStatic
        fun setBaseHttp(address: String?) {
            // The fixed demo server (Login's demo button) goes to pref demoaddress when one is stored.
            val demo = app?.let { PrefsHelper.getDefaultPreferences(it).getString("demoaddress", "") }.orEmpty()
            val text = (if (address == "203.0.113.10:32021" && demo.isNotEmpty()) demo else address.orEmpty()).trim().trimEnd('/')
            baseHttp = if (text.isEmpty() || text.startsWith("http://") || text.startsWith("https://")) text else "http://$text"
            if (baseHttp.isNotEmpty()) ApiClient.baseUrl = "$baseHttp/"
        }

        @JvmStatic
        fun setUser(user: User) {
            this.user = user
        }

        @JvmStatic
        fun getUserInfo(): User = user

        /** The operator id (UserID) sent with the queries. */
        @JvmStatic
        fun getUserID(): Int = user.userID

        /** The operator's own employee id (职员ID). */
        @JvmStatic
        fun getID(): Int = user.id

        @JvmStatic
        fun getEmpName(): String = user.empName

        @JvmStatic
        fun getUsername(): String = user.username

        @JvmStatic
        fun isBranchSupport(): Boolean = user.isBranchSupport

        @JvmStatic
        fun setDemoMode(demo: Boolean) {
            this.demo = demo
        }

        @JvmStatic
        fun isDemo(): Boolean = demo

        @JvmStatic
        fun setOffline_mode(offline: Boolean) {
            offMode = offline
        }

        /** True when requests are served from the local (offline) database. */
        @JvmStatic
        fun isOffMode(): Boolean = offMode

        /** The server's date, as read at start-up. */
        @JvmStatic
        fun setDate(date: Date?) {
            serverDate = date
        }

        /** The server's date; the device's date until the server's is known. */
        @JvmStatic
        fun getServerDate(): Date = serverDate ?: Date()

        private val helper = AtomicReference<OrderDatabaseHelper>()

        /** The offline (local) database of the logged-in book; null until the start (pref DataBaseFile or a downloaded file), a login or a download opens one. */
        @JvmStatic
        fun getHelper() = helper.get()

        @JvmStatic
        fun setHelper(helper: OrderDatabaseHelper?) {
            this.helper.set(helper)
        }

        // Property forms of the getters above, for the Kotlin callers that read them so.
        val userID: Int @JvmName("userIDValue") get() = user.userID

        val id: Int @JvmName("idValue") get() = user.id

        val empName: String @JvmName("empNameValue") get() = user.empName

        val isOffMode: Boolean @JvmName("isOffModeValue") get() = offMode

        val currentUser: User get() = user
    }
}
