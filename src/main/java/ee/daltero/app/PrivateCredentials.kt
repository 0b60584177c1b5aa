/*
 * React Native bridge module that keeps a user-supplied API key encrypted under an Android
 * Keystore AES-GCM key, along with a per-account consent record and a pause flag, in no-backup
 * AtomicFiles. It also relays AI requests to a backend using that key. Every credential, consent
 * and pause operation runs on one single-thread executor, so reads and writes of the three files
 * never interleave. Consent and pause writes require the credential to decrypt first, and removal
 * clears the credential, the alias, the pause flag and consent together. AI requests check pause,
 * account, consent and credential before sending, and check the account again after the response
 * arrives.
 */
package ee.daltero.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class PrivateCredentials(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {
  /**
   * Single worker thread shared by operation and performAiRequest; tasks run strictly in
   * submission order.
   */
  private val queue = Executors.newSingleThreadExecutor()
  private fun file() = AtomicFile(File(ctx.noBackupFilesDir, "openai-credential.v1"))
  private fun consentFile() = AtomicFile(File(ctx.noBackupFilesDir, "ai-consent.v1"))

  /**
   * A leftover ".bak" file also counts as present, because AtomicFile reads can recover from it. A
   * missing uid means no consent.
   */
  private fun consented(uid: String?): Boolean {
    if (uid == null || (!consentFile().baseFile.exists() &&
        !File("${consentFile().baseFile.path}.bak").exists())) return false
    val bytes = consentFile().readFully()
    // An empty or oversized file throws instead of returning false, and malformed JSON throws as
    // well. Callers turn either case into a rejection.
    check(bytes.size in 1..2048)
    val current = String(bytes, Charsets.UTF_8)
    val payload = JSONObject(current)
    // Consent is bound to one account. For example, a file holding version 1 and uid "a" yields
    // false while "b" is signed in.
    return payload.getInt("version") == 1 && payload.getString("uid") == uid
  }

  @ReactMethod
  fun acceptAiConsent(promise: Promise) = operation(promise) {
    // With nobody signed in, checkNotNull throws and the promise rejects with the generic storage
    // code.
    checkNotNull(FirebaseAuth.getInstance().currentUser?.uid) { "auth_invalid" }.let(::saveConsent)
  }

  @ReactMethod
  fun acceptAiConsentForAccount(uid: String, promise: Promise) = operation(promise) {
    // An empty uid is refused here because requireIdentity would treat it as "signed out" and
    // accept it.
    check(uid.isNotEmpty())
    requireIdentity(uid)
    saveConsent(uid)
  }

  private fun saveConsent(uid: String): Boolean {
    // Consent can be recorded only while a stored credential decrypts and passes its size check.
    check(hasCredential())
    val serialized = JSONObject().put("version", 1).put("uid", uid).toString()
    val encoded = serialized.toByteArray(Charsets.UTF_8)
    val consent = consentFile()
    // startWrite, then finishWrite on success or failWrite on error. This keeps the previous file
    // intact if the write fails midway.
    val write = consent.startWrite()
    try {
      write.write(encoded)
      consent.finishWrite(write)
    } catch (error: Exception) {
      consent.failWrite(write)
      throw error
    }
    // The account is checked again after the write, so a sign-in change during the write rejects
    // the promise.
    check(FirebaseAuth.getInstance().currentUser?.uid == uid)
    return true
  }

  private fun pauseFile() = AtomicFile(File(ctx.noBackupFilesDir, "ai-paused.v1"))
  private fun paused(): Boolean {
    if (!pauseFile().baseFile.exists() &&
      !File("${pauseFile().baseFile.path}.bak").exists()) return false
    val bytes = pauseFile().readFully()
    // The pause file must be exactly one byte, 0 or 1. Anything else throws.
    check(bytes.size == 1 && bytes[0] in 0..1)
    return bytes[0].toInt() == 1
  }

  override fun getName() = "PrivateCredentials"

  private fun alias() = "daltero.openai.personal.v1"

  // Returns the AES key kept in the Android Keystore, generating it only when
  // create is set.
  private fun key(create: Boolean): SecretKey {
    // The AndroidKeyStore must be loaded with a null parameter before any lookup.
    val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    return (keystore.getKey(alias(), null) as? SecretKey) ?: run {
      // Decrypt paths pass false, so a missing key throws. A fresh key could never decrypt the
      // existing ciphertext.
      check(create)
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        .apply { init(KeyGenParameterSpec.Builder(alias(),
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true).build()) }.generateKey()
    }
  }

  // A single ordered worker runs every credential operation one after another.
  private fun operation(promise: Promise, block: () -> Any?) {
    queue.execute {
      // The block's return value resolves the promise. Every exception becomes the same rejection
      // code and message, without detail.
      try { promise.resolve(block()) } catch (error: Exception) {
        promise.reject("credential_storage_failed", "Credential operation failed")
      }
    }
  }

  // Decrypts the stored credential to confirm it is intact; the plaintext is wiped afterwards.
  private fun hasCredential(): Boolean {
    if (!file().baseFile.exists()) return false
    // The layout is a version byte 1, a 12-byte IV, then ciphertext with a 16-byte tag. For
    // example, a 24-character key gives 1+12+24+16 = 53 bytes.
    val data = file().readFully(); check(data.size in 30..1100 && data[0].toInt() == 1)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, data.copyOfRange(1, 13)))
    val decoded = cipher.doFinal(data.copyOfRange(13, data.size))
    try {
      // The range 24..512 matches the key pattern in saveStoredKey: "sk-" plus 21 to 509
      // characters. A tampered file fails GCM authentication in doFinal before reaching this
      // check.
      check(decoded.size in 24..512)
    } finally {
      decoded.fill(0)
    }
    return true
  }

  @ReactMethod
  fun status(promise: Promise) = operation(promise, ::hasCredential)

  @ReactMethod
  fun aiState(promise: Promise) = operation(promise) {
    val hasKey = hasCredential()
    val isPaused = paused()
    // A null uid makes consented return false without reading the file.
    val isConsented = consented(FirebaseAuth.getInstance().currentUser?.uid)
    Arguments.createMap().apply {
      putBoolean("hasKey", hasKey)
      putBoolean("paused", isPaused)
      putBoolean("consented", isConsented)
      // active is true only when all three conditions hold. A paused account with a key and
      // consent reports false.
      putBoolean("active", hasKey && !isPaused && isConsented)
    }
  }

  // Confirms that the signed-in Firebase account is the caller's; an empty uid
  // means that nobody may be signed in.
  private fun requireIdentity(uid: String) {
    check(uid.length <= 128)
    val current = FirebaseAuth.getInstance().currentUser?.uid
    // Passing "" succeeds only when nobody is signed in. Passing "x" succeeds only when "x" is
    // signed in.
    check(if (uid.isEmpty()) current == null else current == uid)
  }

  // Preference write happens only after the vault has decrypted successfully.
  // Pause changes never touch the encrypted credential.
  @ReactMethod
  fun setAiPaused(value: Boolean, promise: Promise) = operation(promise) {
    changePause(value)
  }

  @ReactMethod
  fun setAiPausedForIdentity(uid: String, value: Boolean, promise: Promise) =
    operation(promise) { requireIdentity(uid); changePause(value) }

  private fun changePause(paused: Boolean): Boolean {
    // Pausing or resuming requires a decryptable credential. Without one, the promise rejects and
    // nothing is written.
    check(hasCredential())
    val pause = pauseFile()
    val write = pause.startWrite()
    try { write.write(byteArrayOf(if (paused) 1 else 0)); pause.finishWrite(write) }
    catch (error: Exception) { pause.failWrite(write); throw error }
    return paused
  }

  // React sends the key to this native bridge; it is encrypted with a Keystore
  // key and written through AtomicFile. Removal deletes the ciphertext before
  // the hardware alias.
  @ReactMethod
  fun saveApiKey(value: String, promise: Promise) = operation(promise) {
    saveStoredKey(value)
  }

  @ReactMethod
  fun saveApiKeyForIdentity(uid: String, value: String, promise: Promise) =
    operation(promise) { requireIdentity(uid); saveStoredKey(value) }

  private fun saveStoredKey(value: String): Boolean {
    // Only "sk-" followed by 21 to 509 characters from [A-Za-z0-9_-] is accepted, for example 24
    // characters in total at minimum.
    check(Regex("sk-[A-Za-z0-9_-]{21,509}").matches(value))
    val input = value.toByteArray(Charsets.UTF_8)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(true))
    // The UTF-8 plaintext bytes are zeroed whether or not encryption succeeds.
    val encrypted = try { cipher.doFinal(input) } finally { input.fill(0) }
    val iv = cipher.iv; check(iv.size == 12)
    // Stored as a version byte, the 12-byte IV, then the ciphertext.
    val credential = file()
    val write = credential.startWrite()
    // The bytes are written in the layout that hasCredential and performAiRequest parse.
    try { write.write(byteArrayOf(1) + iv + encrypted); credential.finishWrite(write) }
    catch (error: Exception) { credential.failWrite(write); throw error }
    return true
  }

  // React supplies only the operation and its JSON payload; the worker checks
  // pause state, the Firebase account, consent and the stored credential, and
  // confirms the same account again after the network returns before resolving.
  @ReactMethod
  fun aiRequest(operation: String, payload: String, promise: Promise) =
    performAiRequest(null, operation, payload, promise)

  @ReactMethod
  fun aiRequestForIdentity(
    uid: String,
    operation: String,
    payload: String,
    promise: Promise,
  ) {
    // Blank, overlong and "guest" uids are rejected at once, without queuing any work.
    if (uid.isBlank() || uid.length > 128 || uid == "guest") {
      promise.reject("auth_invalid", "Account required")
    } else {
      performAiRequest(uid, operation, payload, promise)
    }
  }

  private fun performAiRequest(
    expectedUid: String?,
    operation: String,
    payload: String,
    promise: Promise,
  ) {
    // The operation and payload size are checked on the calling thread, so invalid requests never
    // reach the worker.
    if (operation !in setOf("respond", "usage")) {
      promise.reject("request_invalid", "Invalid AI request")
      return
    }
    val payloadBytes = payload.toByteArray(Charsets.UTF_8)
    // A payload may be up to 262,144 UTF-8 bytes for "respond" and 48,000 for "usage".
    if (payloadBytes.size > if (operation == "respond") 262_144 else 48_000) {
      promise.reject("request_invalid", "Invalid AI request")
      return
    }
    queue.execute {
      var apiKey: ByteArray? = null
      var connection: HttpsURLConnection? = null
      try {
        // Storage read errors are rethrown as credential_storage_failed so they keep a known code.
        // Otherwise they would become connection_failed.
        check(!try { paused() } catch (error: Exception) { throw IllegalStateException("credential_storage_failed") }) { "ai_paused" }
        val user = FirebaseAuth.getInstance().currentUser ?: throw IllegalStateException("auth_invalid")
        if (expectedUid != null) check(user.uid == expectedUid) { "auth_invalid" }
        check(try { consented(user.uid) } catch (error: Exception) { throw IllegalStateException("credential_storage_failed") }) { "ai_consent_required" }
        // Checking the file before fetching the token gives a missing credential the key_missing
        // code.
        if (!file().baseFile.exists()) throw IllegalStateException("key_missing")
        // This blocks the worker for up to 10 seconds. A timeout or task failure throws and maps
        // to connection_failed.
        val idToken = Tasks.await(user.getIdToken(false), 10, TimeUnit.SECONDS).token
          ?: throw IllegalStateException("auth_invalid")
        val data = file().readFully()
        check(data.size in 30..1100 && data[0].toInt() == 1)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(false),
          GCMParameterSpec(128, data.copyOfRange(1, 13)))
        // The decrypted bytes are held in apiKey so the finally block can zero them.
        apiKey = cipher.doFinal(data.copyOfRange(13, data.size))
        val openAiKey = String(apiKey, Charsets.UTF_8)
        check(Regex("sk-[A-Za-z0-9_-]{21,509}").matches(openAiKey))
        // The account is confirmed again after the slow token fetch and decryption, before
        // anything is sent.
        check(FirebaseAuth.getInstance().currentUser?.uid == user.uid)
        connection = (URL("https://service.example/api/ai/byok/$operation")
          .openConnection() as HttpsURLConnection).apply {
          // Redirects are disabled, so the bearer token and key header are never resent to another
          // location.
          instanceFollowRedirects = false
          requestMethod = "POST"
          connectTimeout = 10_000
          readTimeout = 60_000
          setRequestProperty("Authorization", "Bearer $idToken")
          setRequestProperty("X-Daltero-OpenAI-Key", openAiKey)
          setRequestProperty("Content-Type", "application/json")
          doOutput = true
        }
        connection.outputStream.use { it.write(payloadBytes) }
        val status = connection.responseCode
        // errorStream can be null for some failures, and that case becomes service_unavailable.
        val stream = (if (status == 200) connection.inputStream else connection.errorStream)
          ?: throw IllegalStateException("service_unavailable")
        val responseBytes = stream.use { input ->
          ByteArrayOutputStream().also { output ->
            val buffer = ByteArray(4096)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              // The size limit is checked before each append, so reading stops once the body would
              // exceed 96 KiB.
              check(output.size() + read <= 96 * 1024)
              output.write(buffer, 0, read)
            }
          }.toByteArray()
        }
        check(responseBytes.size <= 96 * 1024)
        val responseBody = String(responseBytes, Charsets.UTF_8)
        if (status != 200) {
          // A non-JSON error body throws JSONException and ends as connection_failed. Unknown
          // service codes are narrowed to service_unavailable.
          val serviceCode = JSONObject(responseBody).optString("error", "service_unavailable")
          val safe = if (serviceCode in setOf(
              "ai_consent_required", "ai_paused", "credential_storage_failed",
              "auth_invalid", "auth_unavailable", "key_missing", "request_invalid",
              "request_conflict", "request_in_progress", "cost_uncertain",
              "provider_key_rejected", "provider_limit", "user_budget_exhausted",
              "pricing_expired", "service_capacity", "exchange_rate_unavailable",
              "service_unavailable")) {
            serviceCode
          } else {
            "service_unavailable"
          }
          throw IllegalStateException(safe)
        }
        // The response is delivered only if the same account is still signed in.
        check(FirebaseAuth.getInstance().currentUser?.uid == user.uid)
        promise.resolve(responseBody)
      } catch (error: Exception) {
        val safeCodes = setOf(
          "ai_consent_required", "ai_paused", "credential_storage_failed",
          "auth_invalid", "auth_unavailable", "key_missing", "request_invalid",
          "request_conflict", "request_in_progress", "cost_uncertain",
          "provider_key_rejected", "provider_limit", "user_budget_exhausted",
          "pricing_expired", "service_capacity", "exchange_rate_unavailable",
          "service_unavailable")
        // Messages from check, such as "ai_paused", pass through. Any other message, such as raw
        // I/O text, becomes connection_failed.
        val code = error.message?.takeIf { it in safeCodes } ?: "connection_failed"
        promise.reject(code, "AI request unavailable")
      } finally {
        // Runs on every path: the key bytes are zeroed and the connection is closed.
        apiKey?.fill(0)
        connection?.disconnect()
      }
    }
  }

  @ReactMethod
  fun removeApiKey(promise: Promise) = operation(promise) {
    removeStoredKey()
  }

  @ReactMethod
  fun removeApiKeyForIdentity(uid: String, promise: Promise) =
    operation(promise) { requireIdentity(uid); removeStoredKey() }

  @ReactMethod
  fun removeApiKeyForAccount(uid: String, promise: Promise) = operation(promise) {
    // Unlike requireIdentity, this rejects an empty uid, so removal always needs a signed-in
    // matching account.
    check(uid.isNotEmpty() && uid.length <= 128)
    check(FirebaseAuth.getInstance().currentUser?.uid == uid)
    removeStoredKey()
  }

  private fun removeStoredKey(): Boolean {
    // The ciphertext is deleted and confirmed gone before the Keystore alias is removed.
    file().delete(); check(!file().baseFile.exists())
    val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (keystore.containsAlias(alias())) keystore.deleteEntry(alias())
    // Pause and consent are cleared as well, so a later key starts unpaused and needs fresh
    // consent.
    pauseFile().delete(); check(!pauseFile().baseFile.exists())
    consentFile().delete(); check(!consentFile().baseFile.exists())
    return true
  }
}
