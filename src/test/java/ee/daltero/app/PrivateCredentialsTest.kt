/*
 * Checks the PrivateCredentials module: a personal key kept in a file under noBackupFilesDir and
 * tied to an Android keystore entry, the per-account consent and pause flags, and AI requests sent
 * to the relay that AiRelay.serve starts. Setup starts the relay, starts the app and signs one
 * account in before fetching the module, so every call runs with a known uid. Results come through
 * call as either a resolved value or a rejection code. Several tests edit the stored files or the
 * keystore entry directly to see whether the module refuses what it reads.
 */
package ee.daltero.app

import com.facebook.react.bridge.ReadableMap
import com.google.firebase.auth.FirebaseAuth
import ee.daltero.app.standin.AiRelay
import java.io.File
import java.security.KeyStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivateCredentialsTest {
  /**
   * Thirty characters long, so the stored file is expected to be 59 bytes.
   */
  private val key = "sk-proj_Abc123-def456GHI789jkl"
  private val failed = "credential_storage_failed"
  private lateinit var app: StartedApp
  private lateinit var creds: PrivateCredentials
  private lateinit var uid: String

  @Before fun start() {
    AiRelay.serve()
    app = startApp()
    uid = signIn()
    creds = app.module("PrivateCredentials")
  }

  private fun file(name: String) = File(app.activity.noBackupFilesDir, name)
  private fun save(value: String = key) = call { creds.saveApiKey(value, it) }
  private fun pause(value: Boolean) = call { creds.setAiPaused(value, it) }
  /**
   * The default payload has three words, which the relay's usage counts and its reversed output
   * below depend on.
   */
  private fun ask(operation: String = "respond", payload: String = """{"input":"hello there world"}""") =
    call { creds.aiRequest(operation, payload, it) }

  /** hasKey, paused, consented, active */
  private fun state(): List<Boolean> {
    // The four flags come back in the order hasKey, paused, consented, active, which the expected
    // lists below follow.
    val map = call(creds::aiState).value as ReadableMap
    return listOf("hasKey", "paused", "consented", "active").map(map::getBoolean)
  }

  @Test fun j34SavesChecksAndRemovesThePersonalKey() {
    assertEquals(false, call(creds::status).value)
    assertEquals(true, save().value)
    assertEquals(true, call(creds::status).value)
    val stored = file("openai-credential.v1").readBytes()
    // The file length grows one byte per key character plus 29 fixed bytes: 1 + 12 + 30 + 16 = 59
    // for this key.
    assertEquals(1 + 12 + key.length + 16, stored.size)
    // Reading the bytes as ISO-8859-1 maps each byte to one character, so the key would show up if
    // it were stored as plain text.
    assertFalse(String(stored, Charsets.ISO_8859_1).contains(key.substring(3)))
    // Malformed keys are refused and leave the stored one alone.
    for (bad in listOf("sk-" + "a".repeat(20), "pk-" + "a".repeat(24), "sk-abc def ghi jkl mno pqr", "sk-" + "a".repeat(510))) {
      assertEquals(failed, save(bad).code)
    }
    assertEquals(true, call(creds::status).value)
    assertEquals(true, call(creds::removeApiKey).value)
    assertEquals(false, call(creds::status).value)
    assertFalse(file("openai-credential.v1").exists())
    assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("daltero.openai.personal.v1"))
  }

  @Test fun j35ConsentAndPauseNeedAKeyAndShowInTheState() {
    assertEquals(failed, call(creds::acceptAiConsent).code)
    assertEquals(failed, pause(true).code)
    assertEquals(listOf(false, false, false, false), state())
    save()
    assertEquals(true, call(creds::acceptAiConsent).value)
    assertEquals(true, pause(true).value)
    assertEquals(listOf(true, true, true, false), state())
    // setAiPaused resolves with the new paused value, so unpausing resolves false.
    assertEquals(false, pause(false).value)
    assertEquals(listOf(true, false, true, true), state())
    // Removal clears pause and consent too: a new key starts unpaused and without consent.
    pause(true)
    call(creds::removeApiKey)
    assertEquals(listOf(false, false, false, false), state())
    save()
    assertEquals(listOf(true, false, false, false), state())
  }

  @Test fun j36AiRequestGoesToTheRelayWithTheStoredKey() {
    save()
    call(creds::acceptAiConsent)
    val answer = JSONObject(ask().value as String)
    // The relay's answer reverses the word order of the input, which shows the payload reached it
    // intact.
    assertEquals("world there hello", answer.getString("output"))
    // The relay sees the key the module stored; it is shown masked as sk-… plus its last four
    // characters.
    assertEquals("sk-…" + key.takeLast(4), answer.getString("key"))
    val usage = JSONObject(call { creds.aiRequestForIdentity(uid, "usage", "{}", it) }.value as String)
    assertEquals(1, usage.getInt("requests"))
    assertEquals(3, usage.getInt("words"))
  }

  @Test fun aiRequestRefusesInTheCodesOrder() {
    // Consent is checked before the key, so with neither present the refusal names consent.
    assertEquals("ai_consent_required", ask().code)
    save()
    call(creds::acceptAiConsent)
    pause(true)
    assertEquals("ai_paused", ask().code)
    pause(false)
    assertEquals("request_invalid", ask("delete").code)
    // A 48,001-character payload is refused locally, like an unknown operation.
    assertEquals("request_invalid", ask("usage", "x".repeat(48_001)).code)
    // The relay's own refusal comes through with its code.
    assertEquals("request_invalid", ask(payload = "{}").code)
    // guest and another account's uid are both refused, even though the same account stays signed
    // in.
    assertEquals("auth_invalid", call { creds.aiRequestForIdentity("guest", "usage", "{}", it) }.code)
    assertEquals("auth_invalid", call { creds.aiRequestForIdentity("someone-else", "usage", "{}", it) }.code)
    file("openai-credential.v1").delete()
    assertEquals("key_missing", ask().code)
    FirebaseAuth.getInstance().signOut()
    // After sign-out the missing identity wins over every other check.
    assertEquals("auth_invalid", ask().code)
    // Consent belongs to the account that gave it.
    signIn("other@example.com")
    // The new account gets no consent from the one that gave it.
    assertEquals("ai_consent_required", ask().code)
  }

  @Test fun identityCallsNeedTheSignedInAccount() {
    assertEquals(failed, call { creds.saveApiKeyForIdentity("someone-else", key, it) }.code)
    assertEquals(failed, call { creds.saveApiKeyForIdentity("", key, it) }.code)
    assertEquals(true, call { creds.saveApiKeyForIdentity(uid, key, it) }.value)
    assertEquals(failed, call { creds.acceptAiConsentForAccount("", it) }.code)
    assertEquals(failed, call { creds.setAiPausedForIdentity("someone-else", true, it) }.code)
    assertEquals(failed, call { creds.removeApiKeyForAccount("someone-else", it) }.code)
    // A 129-character uid is refused even though the key exists.
    assertEquals(failed, call { creds.removeApiKeyForIdentity("x".repeat(129), it) }.code)
    assertEquals(true, call { creds.acceptAiConsentForAccount(uid, it) }.value)
    assertEquals(listOf(true, false, true, true), state())
    FirebaseAuth.getInstance().signOut()
    assertEquals(failed, call(creds::acceptAiConsent).code)
    assertEquals(failed, call { creds.removeApiKeyForAccount("", it) }.code)
    // An empty uid stands for "nobody signed in"; signed out, no consent shows.
    assertEquals(true, call { creds.setAiPausedForIdentity("", true, it) }.value)
    // Signed out, pause still applies, but consent reads false because no account is signed in to
    // hold it.
    assertEquals(listOf(true, true, false, false), state())
    assertEquals(true, call { creds.removeApiKeyForIdentity("", it) }.value)
    assertEquals(false, call(creds::status).value)
  }

  @Test fun aTamperedStoreIsRefused() {
    save()
    call(creds::acceptAiConsent)
    val stored = file("openai-credential.v1")
    val good = stored.readBytes()
    val flipped = good.copyOf().also { it[20] = (it[20] + 1).toByte() }
    // The file is changed in three ways: one byte changed at index 20, past the first 13 bytes;
    // the first byte set to 2; and the file cut to its 29 fixed bytes, leaving no key bytes at
    // all.
    for (bad in listOf(flipped, good.copyOf().also { it[0] = 2 }, good.copyOf(29))) {
      stored.writeBytes(bad)
      assertEquals(failed, call(creds::status).code)
      assertEquals(failed, pause(true).code)
      assertNotNull(ask().code)
    }
    stored.writeBytes(good)
    // Nothing reached the relay while the store was tampered.
    assertEquals(0, JSONObject(ask("usage", "{}").value as String).getInt("requests"))
    file("ai-paused.v1").writeBytes(byteArrayOf(2))
    // An unreadable pause file makes both aiState and requests fail rather than counting as
    // unpaused.
    assertEquals(failed, call(creds::aiState).code)
    assertEquals(failed, ask().code)
    file("ai-paused.v1").delete()
    file("ai-consent.v1").writeText("{")
    assertEquals(failed, call(creds::aiState).code)
    assertEquals(failed, ask().code)
    // A well-formed consent record with another version reads as no consent, while the broken JSON
    // just above it fails outright.
    file("ai-consent.v1").writeText(JSONObject().put("version", 2).put("uid", uid).toString())
    assertEquals(listOf(true, false, false, false), state())
    // Without its keystore key the stored key cannot be read; a new save makes a new one.
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("daltero.openai.personal.v1")
    // The file is still present, but without its keystore entry status fails instead of reporting
    // no key.
    assertEquals(failed, call(creds::status).code)
    save()
    assertEquals(true, call(creds::status).value)
  }
}
