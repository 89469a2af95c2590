package be.telrara.signing

import eu.europa.esig.dss.token.Pkcs11SignatureToken
import eu.europa.esig.dss.token.SignatureTokenConnection
import java.io.File

/**
 * A Belgian eID card read through the national PKCS#11 middleware.
 *
 * The [pin] provider is handed to the PKCS#11 token; returning null cancels
 * with a [PinCancelledException].
 */
class EidCard(
    private val pin: () -> CharArray?,
) : SigningKeySource {

    override fun open(): SignatureTokenConnection {
        // Looked up on every open(), so middleware installed while running is found without a
        // restart.
        val library = middleware()
            ?: throw IllegalStateException(
                "eID middleware not found (${candidates().joinToString()})",
            )
        // The provider is called when the token requests the PIN, not here; null aborts with
        // PinCancelledException.
        return Pkcs11SignatureToken(library) { pin() ?: throw PinCancelledException() }
    }

    companion object {
        /** Where the Belgian eID middleware lives by default on this OS. */
        fun candidates(osName: String = System.getProperty("os.name")): List<String> {
            val os = osName.lowercase()
            return when {
                // Test for mac first, because "darwin" contains "win" and would otherwise pick the
                // Windows path.
                os.contains("mac") || os.contains("darwin") ->
                    listOf("/Library/Belgium Identity Card/Pkcs11/libbeidpkcs11.dylib")
                os.contains("win") -> listOf("C:\\Windows\\System32\\beidpkcs11.dll")
                else -> listOf(
                    "/usr/lib/x86_64-linux-gnu/libbeidpkcs11.so.0",
                    "/usr/lib/aarch64-linux-gnu/libbeidpkcs11.so.0",
                    "/usr/lib64/libbeidpkcs11.so.0",
                    "/usr/lib/libbeidpkcs11.so.0",
                )
            }
        }

        /** The first default middleware path that exists according to [exists], or null. */
        fun middleware(osName: String = System.getProperty("os.name"), exists: (String) -> Boolean = { File(it).exists() }): String? =
            candidates(osName).firstOrNull(exists)

        /**
         * Checks only that a candidate file exists, not that it loads as a PKCS#11 library.
         */
        fun isMiddlewareInstalled(): Boolean = middleware() != null
    }
}
