package auth

import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide count of licence (authorization) checks that failed in a row; BreathObserver logs
 * the user out after the third and resets it on a passed check.
 */
object AuthRetry {
    private val failures = AtomicInteger(0)

    @JvmStatic
    fun counter(): AtomicInteger = failures
}
