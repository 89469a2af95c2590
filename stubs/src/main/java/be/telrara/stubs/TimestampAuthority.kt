// Stand-in for the qualified time-stamp service (tsa.belgium.be), which can't be reached here: a
// small RFC 3161 server with its own test CA, made at start. A test or a try hands that CA to
// VerifiedTspSource and PadesVerifier through their own parameters; the pinned BOSA trust that the
// program ships is never changed for it.
package be.telrara.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator

/** An RFC 3161 time-stamping authority: a test CA and one time-stamping unit that it issued. */
class TimestampAuthority {
    /**
     * Every instance makes a new CA key and certificate, so its tokens verify only against the
     * caCertificate of that same instance. A real time-stamp service signs under one lasting
     * certificate chain.
     */
    private val caKey = TestCertificates.keyPair()
    val caCertificate: X509Certificate = TestCertificates.issue(
        "CN=Telrara Test Timestamp CA,O=Telrara Test,C=BE", caKey.public, null, caKey.private,
        KeyUsage.keyCertSign or KeyUsage.cRLSign, ca = true,
    )
    private val unitKey = TestCertificates.keyPair()
    private val unitCertificate = TestCertificates.issue(
        "CN=Telrara Test Time Stamping Unit,O=Telrara Test,C=BE", unitKey.public, caCertificate, caKey.private,
        KeyUsage.digitalSignature, timestamping = true,
    )
    private val serial = AtomicLong()
    private val responder = TimeStampResponseGenerator(
        TimeStampTokenGenerator(
            JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", unitKey.private, unitCertificate),
            JcaDigestCalculatorProviderBuilder().build().get(AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
            ASN1ObjectIdentifier("1.3.6.1.4.1.99999.3161"),
        ).apply { addCertificates(JcaCertStore(listOf(unitCertificate, caCertificate))) },
        TSPAlgorithms.ALLOWED,
    )

    /** Answers a DER `TimeStampReq` with a DER `TimeStampResp`, stamped now. */
    fun respond(request: ByteArray): ByteArray = synchronized(responder) {
        responder.generate(TimeStampRequest(request), BigInteger.valueOf(serial.incrementAndGet()), Date()).encoded
    }

    /** Serves [respond] at `POST /connect` on 127.0.0.1:[port] (0 takes a free port). */
    fun serve(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/connect") { exchange ->
                exchange.use {
                    val reply = runCatching { respond(it.requestBody.readBytes()) }.getOrNull()
                    if (reply == null) {
                        it.sendResponseHeaders(400, -1)
                    } else {
                        it.responseHeaders.add("Content-Type", "application/timestamp-reply")
                        it.sendResponseHeaders(200, reply.size.toLong())
                        it.responseBody.write(reply)
                    }
                }
            }
            start()
        }

    companion object {
        /** Arguments: the port, then the file that receives the CA as PEM (`tsa-ca.pem`). */
        @JvmStatic
        fun main(args: Array<String>) {
            val tsa = TimestampAuthority()
            val caFile = File(args.getOrElse(1) { "tsa-ca.pem" })
            caFile.writeText(TestCertificates.pem(tsa.caCertificate))
            val server = tsa.serve(args.getOrElse(0) { "8318" }.toInt())
            println("Time-stamp stand-in at http://127.0.0.1:${server.address.port}/connect, CA in ${caFile.absolutePath}")
        }
    }
}
