// Stand-in for the Android keystore (a device part Robolectric lacks): a JCA provider named
// AndroidKeyStore that keeps key pairs in memory under the alias of the KeyGenParameterSpec that
// made them, on the curve that the spec names. The keys themselves come from another EC provider.
package device

import android.security.keystore.KeyGenParameterSpec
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
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Keys here are plain software keys held in memory and lost with the provider, while the Android
 * keystore keeps them in secure hardware or storage that outlives the process.
 */
class AndroidKeyStore private constructor() : Provider("AndroidKeyStore", "1.0", "In-memory Android keystore") {
    private val pairs = mutableMapOf<String, KeyPair>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    companion object {
        /** Installs an empty keystore, as on a phone with no pairs yet. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStore())
        }
    }

    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * This gives the public key's encoding, not the DER of an X.509 certificate as the Android
         * keystore's self-signed certificate would.
         */
        override fun getEncoded(): ByteArray = key.encoded

        override fun verify(key: PublicKey) = throw UnsupportedOperationException()

        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()

        override fun toString() = "Certificate of $key"

        override fun getPublicKey() = key
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
        }

        override fun engineContainsAlias(alias: String) = synchronized(pairs) { alias in pairs }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(pairs) { pairs[alias]?.private }

        override fun engineGetCertificate(alias: String): Certificate? =
            synchronized(pairs) { pairs[alias]?.public }?.let { KeyCertificate(it) }

        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }

        override fun engineDeleteEntry(alias: String) {
            synchronized(pairs) { pairs.remove(alias) }
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(synchronized(pairs) { pairs.keys.toList() })

        override fun engineSize() = synchronized(pairs) { pairs.size }

        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)

        override fun engineIsCertificateEntry(alias: String) = false

        /**
         * No creation date is kept, whereas the Android keystore gives the date an entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        /**
         * Importing keys is refused here, while the Android keystore accepts imported keys with a
         * KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")

        /**
         * Purposes, digests and user-authentication settings in the spec are ignored, so the
         * private key works without a biometric prompt, unlike the Android keystore, which
         * enforces them.
         */
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            synchronized(pairs) { pairs[spec.keystoreAlias] = pair }
            return pair
        }
    }
}
