package be.telrara.desktop

/** Which key the sealer will use. */
enum class KeyChoice { EID, DEMO }
