package broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

/**
 * In-process broadcasts (the shape of androidx LocalBroadcastManager): an intent sent here reaches
 * only the receivers registered here whose filter matches its action, on the main thread.
 */
class LocalBroadcast private constructor(private val context: Context) {

    private val receivers = ArrayList<Pair<BroadcastReceiver, IntentFilter>>()
    private val handler = Handler(Looper.getMainLooper())

    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        synchronized(receivers) { receivers.add(receiver to filter) }
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        synchronized(receivers) { receivers.removeAll { it.first === receiver } }
    }

    /** Returns true when at least one registered receiver matches the intent's action. */
    fun sendBroadcast(intent: Intent): Boolean {
        val matched = synchronized(receivers) {
            receivers.filter { it.second.hasAction(intent.action) }.map { it.first }
        }
        if (matched.isEmpty()) return false
        handler.post { matched.forEach { it.onReceive(context, intent) } }
        return true
    }

    companion object {
        @Volatile
        private var instance: LocalBroadcast? = null

        @JvmStatic
        fun getInstance(context: Context): LocalBroadcast =
            instance ?: synchronized(this) {
                instance ?: LocalBroadcast(context.applicationContext ?: context).also { instance = it }
            }
    }
}
