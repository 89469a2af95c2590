package be.telrara.core

/** The key that opens a seal's page in the registry; it follows the last `-` of the QR target. */
object AccessKey {
    /** Ten random bytes give 16 base32 characters. */
    fun fromRandom(bytes: ByteArray): String = Base32.encode(bytes)
}
