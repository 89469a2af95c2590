/*
 * Reads the whole file into memory and returns PadesVerifier's checks of its signatures.
 */
package be.telrara.desktop

import be.telrara.signing.PadesVerifier
import be.telrara.signing.SignatureCheck
import java.io.File

internal class VerifyFileAction(private val file: File) {
    suspend operator fun invoke(): List<SignatureCheck> = PadesVerifier.verify(file.readBytes())
}
