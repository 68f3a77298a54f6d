// Stand-in for the device's Android Keystore: a JCA provider "AndroidKeyStore" with an in-memory KeyStore of
// secret keys and an AES KeyGenerator taking KeyGenParameterSpec, so the app's Credentials runs unchanged.
package io.github.quatetix.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeystore {
    /** Keys live as long as the JVM, like a device's keystore outlives the app's files. */
    internal val keys: MutableMap<String, SecretKey> = ConcurrentHashMap()

    /** Adds the provider once per JVM. */
    @Synchronized fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeystoreProvider())
    }
}

class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        putService(Entry(this, "KeyStore", "AndroidKeyStore", SecretKeyStore::class.java) { SecretKeyStore() })
        putService(Entry(this, "KeyGenerator", "AES", AesGenerator::class.java) { AesGenerator() })
    }

    private class Entry(provider: Provider, type: String, name: String, implementation: Class<*>, val make: () -> Any) :
        Service(provider, type, name, implementation.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }
}

class SecretKeyStore : KeyStoreSpi() {
    private val keys = AndroidKeystore.keys
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Gives the time of the call rather than when the key was stored, unlike Android Keystore,
     * which reports the entry's creation date.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
}

/** Generates an AES key of the spec's size (256 when unset) and keeps it under the spec's alias. */
class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()
    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        random?.let { this.random = it }
    }
    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("Not initialized")
        val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 256) / 8).also(random::nextBytes)
        // The key is a plain SecretKeySpec whose bytes can be read and which ignores the spec's
        // purposes, block modes and paddings, unlike Android Keystore keys, whose material cannot
        // be exported and whose use is limited to what the spec allowed.
        return SecretKeySpec(bytes, "AES").also { AndroidKeystore.keys[spec.keystoreAlias] = it }
    }
}
