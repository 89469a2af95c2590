package be.telrara.core

/** The public id of a seal. */
object SealId {
    const val LENGTH = 12

    /** The first [LENGTH] base32 characters of [digest] (60 bits). */
    fun fromDigest(digest: ByteArray): String = Base32.encode(digest).take(LENGTH)
}
