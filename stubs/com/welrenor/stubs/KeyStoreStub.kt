/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory KeyStore of AES
 * keys and a KeyGenerator that reads KeyGenParameterSpec. The start and the tests install() it.
 */
package com.welrenor.stubs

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

object KeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }


    class Store : KeyStoreSpi() {
        /**
         * Returns the raw SecretKeySpec, whose getEncoded gives the key bytes; platform keystore
         * keys keep their material inside and return null there.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineContainsAlias(alias: String) = secretKeys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(secretKeys.keys.toList())
        override fun engineSize() = secretKeys.size
        override fun engineIsKeyEntry(alias: String) = secretKeys.containsKey(alias)
        /**
         * Takes any stream and password; the platform keystore throws IllegalArgumentException
         * when either is non-null.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        // Keys come only from the generator below.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = no()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
        private fun no(): Nothing = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialised" }
            val bytes = ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }
            // Reads only alias and size, so the key serves any mode, padding or purpose, unlike
            // the platform, which enforces the spec's limits.
            return SecretKeySpec(bytes, "AES").also { secretKeys[s.keystoreAlias] = it }
        }
    }

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Generator()
        })
    }
}
