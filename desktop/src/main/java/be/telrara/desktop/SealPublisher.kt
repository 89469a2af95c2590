package be.telrara.desktop

import be.telrara.core.PublicationRules
import be.telrara.core.PublishRequest
import be.telrara.core.PublishedSeal
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration
import kotlinx.serialization.json.Json

/**
 * Publie et retire un telrara dans le registre public.
 *
 * La réponse du registre se ramène à un [Outcome] :
 * - 200, 201, 204 : [Outcome.OK] ;
 * - 401, 403 : [Outcome.FORBIDDEN] ;
 * - 409 : [Outcome.ALREADY_PUBLISHED] ;
 * - tout autre code : [Outcome.REJECTED] ;
 * - toute exception pendant l'appel : [Outcome.UNREACHABLE].
 */
open class SealPublisher(
    private val http: HttpClient =
        HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
) {

    enum class Outcome {
        OK,
        FORBIDDEN,
        ALREADY_PUBLISHED,
        REJECTED,
        UNREACHABLE
    }

    fun publish(
        baseUrl: String,
        seal: PublishedSeal,
        retentionMonths: Int,
        withdrawalCode: String,
        accessKey: String
    ): Outcome = call {
        val body = JSON.encodeToString(
            PublishRequest.serializer(),
            PublishRequest(seal, retentionMonths, withdrawalCode, accessKey)
        )
        request(baseUrl, "/api/seals")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
    }

    /**
     * The withdrawal code is sent as a bearer token, and sealId goes into the path as given.
     */
    fun withdraw(baseUrl: String, sealId: String, withdrawalCode: String): Outcome = call {
        request(baseUrl, "/api/seals/$sealId")
            .header("Authorization", "Bearer $withdrawalCode")
            .DELETE()
            .build()
    }

    private fun request(baseUrl: String, path: String): HttpRequest.Builder {
        val base = baseUrl.trim().trimEnd('/')
        return HttpRequest.newBuilder(URI.create("$base$path")).timeout(TIMEOUT)
    }

    /**
     * build() runs inside the try, so a malformed URI from URI.create also yields UNREACHABLE.
     */
    private fun call(build: () -> HttpRequest): Outcome =
        try {
            // The reply body is discarded. Only the status code decides the outcome.
            val reply = http.send(build(), HttpResponse.BodyHandlers.discarding())
            when (reply.statusCode()) {
                200, 201, 204 -> Outcome.OK
                401, 403 -> Outcome.FORBIDDEN
                409 -> Outcome.ALREADY_PUBLISHED
                else -> Outcome.REJECTED
            }
        } catch (e: Throwable) {
            // Pas de réseau, délai dépassé, requête invalide : tout échec de l'appel devient UNREACHABLE.
            Outcome.UNREACHABLE
        }

    companion object {
        /**
         * The same 10 seconds bounds connecting and each whole request.
         */
        val TIMEOUT: Duration = Duration.ofSeconds(10)
        private val JSON = Json { encodeDefaults = true }
        private val random = SecureRandom()

        /** Engendre un code de retrait à partir de 17 octets aléatoires, mis en forme par [PublicationRules]. */
        fun newWithdrawalCode(): String {
            // 17 random bytes give 136 bits before formatting.
            val bytes = ByteArray(17)
            random.nextBytes(bytes)
            return PublicationRules.withdrawalCode(bytes)
        }
    }
}
