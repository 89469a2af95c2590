/*
 * Picks the token key whose certificate allows non-repudiation and builds a display name from a
 * certificate subject's given name, surname and common name.
 */
package be.telrara.signing

import be.telrara.core.SignerName

import eu.europa.esig.dss.token.DSSPrivateKeyEntry

import java.security.cert.X509Certificate

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils

object SigningCertificates {

    fun chooseSigningEntry(keys: List<DSSPrivateKeyEntry>): DSSPrivateKeyEntry =
        keys.firstOrNull { entry ->
            val keyUsage = entry.certificate.certificate.keyUsage
            // Certificates with no key-usage extension, or too short a bit array, are skipped; if
            // none qualify, NoSigningKeyException is thrown.
            keyUsage != null && keyUsage.getOrNull(NON_REPUDIATION) == true
        } ?: throw NoSigningKeyException()

    fun displayName(cert: X509Certificate): String {
        val subject = X500Name.getInstance(cert.subjectX500Principal.encoded)
        // Uses the first value of the first matching RDN, or null when the attribute is absent.
        fun attr(oid: ASN1ObjectIdentifier): String? =
            subject.getRDNs(oid).firstOrNull()?.first?.value?.let { IETFUtils.valueToString(it) }

        return SignerName.display(
            given = attr(BCStyle.GIVENNAME),
            surname = attr(BCStyle.SURNAME),
            commonName = attr(BCStyle.CN),
        )
    }

    /**
     * Index of the nonRepudiation bit in the X.509 key-usage array.
     */
    private const val NON_REPUDIATION = 1
}
