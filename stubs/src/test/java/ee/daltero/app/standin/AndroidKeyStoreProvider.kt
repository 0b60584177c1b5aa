// Stand-in for the device's AndroidKeyStore (absent under Robolectric): a JCA provider under that name. Its
// KeyStore holds the secret keys that its AES KeyGenerator made from a KeyGenParameterSpec, each under the spec's
// alias, until deleted. A fresh provider is put in before every test's application starts, so each test begins
// with an empty keystore, as a newly installed app does. Unlike the device's, the keys are software keys whose
// material the JVM's own AES/GCM cipher uses.
package ee.daltero.app.standin

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore") {
  private class Entry(val key: SecretKey, val created: Date)

  private val held = ConcurrentHashMap<String, Entry>()

  private class Engine(provider: Provider, type: String, algorithm: String, spi: Class<*>, private val make: () -> Any) :
    Provider.Service(provider, type, algorithm, spi.name, null, null) {
    override fun newInstance(constructorParameter: Any?): Any = make()
  }

  init {
    putService(Engine(this, "KeyStore", "AndroidKeyStore", Store::class.java) { Store() })
    putService(Engine(this, "KeyGenerator", "AES", Generator::class.java) { Generator() })
  }

  /** The keystore view: keys are looked up, listed and deleted by alias; nothing is imported or saved to a stream. */
  private inner class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
      require(stream == null) { "AndroidKeyStore loads from the device, not from a stream" }
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
    override fun engineContainsAlias(alias: String) = held.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { held.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
    override fun engineSize() = held.size
    override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw KeyStoreException("Keys are made by this keystore's KeyGenerator")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw KeyStoreException("Keys are made by this keystore's KeyGenerator")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw KeyStoreException("This keystore holds secret keys only")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream")
  }

  /**
   * AES keys from a KeyGenParameterSpec: its alias names the entry, its size (128 when unset) the key. The spec is
   * read by reflection, since Robolectric may have loaded android's classes in another sandbox than this one.
   */
  private inner class Generator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 0
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) =
      throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      if (params?.javaClass?.name != "android.security.keystore.KeyGenParameterSpec") {
        throw InvalidAlgorithmParameterException("Unsupported params: $params")
      }
      val name = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String?
      val size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it != -1 } ?: 128
      if (name.isNullOrEmpty()) throw InvalidAlgorithmParameterException("No keystore alias")
      if (size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Unsupported key size: $size")
      alias = name
      bits = size
      this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
      val name = checkNotNull(alias) { "Not initialized" }
      val material = ByteArray(bits / 8).also { (random ?: SecureRandom()).nextBytes(it) }
      return SecretKeySpec(material, "AES").also { held[name] = Entry(it, Date()) }
    }
  }
}

/** Puts a fresh AndroidKeyStore in the JVM's providers before every test's application is set up. */
class AndroidKeyStorePlugin : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
  }
}
