package be.telrara.core

import java.net.URI

/** The address a seal's QR code points at: the verification base, then the seal. */
object VerificationUrl {

    /** An https address with a host and no query or fragment; http only for a local host. */
    fun isValidBase(base: String): Boolean {
        val uri = parse(base) ?: return false
        val host = uri.host ?: return false
        if (uri.rawQuery != null || uri.rawFragment != null || uri.rawUserInfo != null) return false
        return when (uri.scheme?.lowercase()) {
            "https" -> true
            "http" -> isLocalHost(host)
            else -> false
        }
    }

    /** The base's host is this machine or a private network, which the other side can't reach. */
    fun isLocalBase(base: String): Boolean = parse(base)?.host?.let(::isLocalHost) ?: false

    /** The QR target; the access key follows the last `-`. */
    fun of(base: String, sealId: String, accessKey: String): String = "${base.trim().trimEnd('/')}/v/$sealId-$accessKey"

    /** The base as printed on the stamp, without its scheme. */
    fun displayAddress(base: String): String = base.trim().substringAfter("://").trimEnd('/')

    private fun parse(base: String): URI? = runCatching { URI(base.trim()) }.getOrNull()

    private fun isLocalHost(host: String): Boolean {
        val h = host.lowercase().removePrefix("[").removeSuffix("]")
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local")) return true
        if (h == "::1" || h.startsWith("fc") || h.startsWith("fd") || h.startsWith("fe80:")) return ':' in h
        val ip = h.split('.').map { it.toIntOrNull() ?: return false }
        if (ip.size != 4) return false
        return ip[0] == 127 || ip[0] == 10 || (ip[0] == 192 && ip[1] == 168) ||
            (ip[0] == 172 && ip[1] in 16..31) || (ip[0] == 169 && ip[1] == 254)
    }
}
