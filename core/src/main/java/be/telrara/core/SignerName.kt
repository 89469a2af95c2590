package be.telrara.core

/** The signer's name as shown, from the certificate's subject. */
object SignerName {
    private val ROLE = Regex("""\s*\((Signature|Authentication)\)$""")

    /** Given name and surname; else the common name without its eID role; else "?". */
    fun display(given: String?, surname: String?, commonName: String?): String {
        val full = listOfNotNull(given?.trim(), surname?.trim()).filter { it.isNotEmpty() }
        if (full.size == 2) return full.joinToString(" ")
        return commonName?.replace(ROLE, "")?.trim()?.ifEmpty { null } ?: full.firstOrNull() ?: "?"
    }
}
