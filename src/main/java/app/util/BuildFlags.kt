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
}
