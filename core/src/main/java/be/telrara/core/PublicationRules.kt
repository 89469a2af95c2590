package be.telrara.core

/** How a publication in the public registry is withdrawn. */
object PublicationRules {
    /** The random bytes in base32, in groups of four joined by `-`, easier to copy by hand. */
    fun withdrawalCode(bytes: ByteArray): String = Base32.encode(bytes).chunked(4).joinToString("-")
}
