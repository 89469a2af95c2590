package be.telrara.desktop

import java.util.prefs.Preferences

/** Settings backed by the user preferences area. */
class MacPreferences : Settings {
    private val prefs = Preferences.userRoot().node("be/telrara")
    /**
     * An unknown key gives null, so each caller picks its own default.
     */
    override fun get(key: String): String? = prefs.get(key, null)
    override fun put(key: String, value: String) = prefs.put(key, value)
}
