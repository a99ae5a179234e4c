// STAND-IN: the device's AndroidKeyStore (the JCA provider of that name), which Robolectric, the app's
// host here, does not have. Only what androidx.security-crypto (EncryptedSharedPreferences, through
// Tink) asks of it: the key store (load, aliases, AES keys) and AES key generation from a
// KeyGenParameterSpec. Its keys are plain AES keys kept in a file of the install's storage, so that
// they survive a restart of the app's process. Installed by the start (RunApp) and the tests that need it.
package com.pellavio.app.data.crypto

import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Properties
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn private constructor() : Provider("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /** The key store: aliases to AES keys, read from and written to [file]. */
    class Store : KeyStoreSpi() {
        private fun keys() = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }
        private fun save(keys: Properties) = file.apply { parentFile?.mkdirs() }.outputStream().use { keys.store(it, null) }

        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            keys().getProperty(alias)?.let { SecretKeySpec(Base64.getDecoder().decode(it), "AES") }
        override fun engineContainsAlias(alias: String) = keys().containsKey(alias)
        override fun engineAliases() = Collections.enumeration(keys().stringPropertyNames())
        override fun engineSize() = keys().size
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) = save(keys().apply { remove(alias) })
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            save(keys().apply { setProperty(alias, Base64.getEncoder().encodeToString(key.encoded)) })
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String) = if (engineContainsAlias(alias)) Date(file.lastModified()) else null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    /** AES key generation for a KeyGenParameterSpec: the key is kept in the store under the spec's alias. */
    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val key = SecretKeySpec(ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also { random.nextBytes(it) }, "AES")
            Store().engineSetKeyEntry(spec.keystoreAlias, key, null, null)
            return key
        }
    }

    companion object {
        private var file = File("android-keystore.properties")

        /** Installs the provider (again), its keys in [keyFile]. */
        fun install(keyFile: File) {
            file = keyFile
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
