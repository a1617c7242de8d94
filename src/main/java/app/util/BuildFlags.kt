package app.util

object BuildFlags {
    var enabled:Boolean = false
        @JvmStatic get
    @JvmStatic val isDebug: Boolean get() = false
    /**
     * While true, ServerApi skips the platform server check.
     */
    @JvmStatic val isLocal: Boolean get() = true
    @JvmStatic val isBeta: Boolean get() = false
    @JvmStatic val isStaging: Boolean get() = true
    @JvmStatic val isRelease: Boolean get() = false
    /** The full edition: warehouse in/out bills and business exchanges are offered (local builds). */
    @JvmStatic val isFullEdition: Boolean get() = isLocal
    /** Non-local builds leave out the exchange bills. */
    @JvmStatic val isStandard: Boolean get() = !isLocal
    /** Staging builds hide the order bills. */
    @JvmStatic val isOrderBillsHidden: Boolean get() = isStaging
    /** Debug builds hide the warehouse in/out bills. */
    @JvmStatic val isStockBillsHidden: Boolean get() = isDebug
}
