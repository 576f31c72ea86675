// Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric does not have:
// RSA key pairs made by the JVM and kept in memory for the life of the process, each behind a
// minimal self-signed certificate that carries its public key. Tests and the console host call
// install() before the app starts.
package standin.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * A key pair generator set up with a spec stores its RSA pair in one process-wide map under the
 * spec's alias, and the store only reads and deletes from that map.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    /** Holds the public key; "signed" by its own key pair. */
    private class SelfSignedCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * The encoding is the bare public key, not a DER X.509 certificate like the one Android's
         * keystore returns.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = check(key == this.key) { "not signed by this key" }
        override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
        override fun toString() = "SelfSignedCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? =
            pairs[alias]?.let { SelfSignedCertificate(it.public) }
        /**
         * This gives the current time on each call, whereas Android gives the time the key was
         * made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (pairs.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("keys are made by the generator")
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Takes a KeyGenParameterSpec, read by reflection: it comes from the app's own class loader. */
    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) {
            keySize = keysize
        }

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            keySize = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 2048
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(keySize)
            return generator.generateKeyPair().also { pair -> alias?.let { pairs[it] = pair } }
        }
    }
}
