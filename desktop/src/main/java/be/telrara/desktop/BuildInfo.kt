package be.telrara.desktop

/** Version of the Telrara desktop application. */
object BuildInfo {
    /**
     * This is a compile-time constant, so callers inline it and must be rebuilt after a change.
     */
    const val VERSION: String = "1.1.0"
}
