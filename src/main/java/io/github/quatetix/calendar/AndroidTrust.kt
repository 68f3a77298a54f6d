/*
 * Gathers every certificate the platform's default X509 trust managers accept and returns them as
 * one US-ASCII PEM bundle, each Base64-encoded, wrapped at 64 characters and enclosed in BEGIN and
 * END CERTIFICATE lines.
 */
package io.github.quatetix.calendar

import android.util.Base64
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object AndroidTrust {
    fun roots(): ByteArray {
        val factory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        // A null KeyStore makes the factory load the system's default trust store.
        factory.init(null as KeyStore?)
        val certificates = factory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .flatMap { it.acceptedIssuers.asList() }
        // Throws IllegalStateException instead of returning an empty bundle.
        check(certificates.isNotEmpty()) { "Android trust certificates are unavailable" }
        return certificates.joinToString("\n") { certificate ->
            val encoded = Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
            "-----BEGIN CERTIFICATE-----\n" +
                encoded.chunked(64).joinToString("\n") +
                "\n-----END CERTIFICATE-----\n"
        }.toByteArray(Charsets.US_ASCII)
    }
}
