/*
 * Declares string key-value settings with a nullable lookup and a write.
 */
package be.telrara.desktop

/** Minimal key-value settings. */
interface Settings {
    operator fun get(key: String): String?
    fun put(key: String, value: String)
}
