package com.sendbird.android.auth.network

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

internal enum class DnsLookUpResult {
    SUCCEEDED,
    FAILED,
    SUCCEEDED_WITH_FALLBACK_DNS,
    FAILED_AFTER_FALLBACK_DNS,
}

/**
 * Host lookup of the socket. With [useDnsFallback], a failed lookup is tried once more through
 * [fallback] before it fails. [dnsLookUpResult] tells how the last lookup went.
 */
internal data class SendbirdDns(
    val useDnsFallback: Boolean,
    private val fallback: Dns = Dns.SYSTEM,
) : Dns {
    /**
     * Volatile so a thread that reads the result after a lookup on another thread sees the value
     * that lookup wrote.
     */
    @Volatile
    var dnsLookUpResult: DnsLookUpResult? = null
        private set

    override fun lookup(hostname: String): List<InetAddress> {
        try {
            // The first try always uses Dns.SYSTEM, not [fallback]. With the default fallback, the
            // retry asks the same resolver a second time.
            return Dns.SYSTEM.lookup(hostname).also { dnsLookUpResult = DnsLookUpResult.SUCCEEDED }
        } catch (e: UnknownHostException) {
            // Only UnknownHostException is caught; any other exception leaves dnsLookUpResult as
            // it was.
            if (!useDnsFallback) {
                dnsLookUpResult = DnsLookUpResult.FAILED
                throw e
            }
        }
        try {
            // Reached only when fallback is on and the first lookup threw UnknownHostException.
            return fallback.lookup(hostname).also { dnsLookUpResult = DnsLookUpResult.SUCCEEDED_WITH_FALLBACK_DNS }
        } catch (e: UnknownHostException) {
            dnsLookUpResult = DnsLookUpResult.FAILED_AFTER_FALLBACK_DNS
            throw e
        }
    }
}
