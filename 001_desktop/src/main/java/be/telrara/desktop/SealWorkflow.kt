package be.telrara.desktop

import be.telrara.core.AccessKey
import java.security.SecureRandom

/**
 * Engendre la clé d'accès d'un telrara à partir de dix octets aléatoires, mise en forme par [AccessKey].
 */
fun newAccessKey(): String {
    // Ten random bytes give 80 bits. Each key uses a new SecureRandom.
    val bytes = ByteArray(10)
    SecureRandom().nextBytes(bytes)
    return AccessKey.fromRandom(bytes)
}
