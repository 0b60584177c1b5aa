/*
 * Keeps legal-consent receipts for Firebase users in one JSON object, keyed by user id, inside an
 * AtomicFile in the no-backup directory. save validates a receipt's fields, hashes and timestamp
 * before merging it in; read returns the current user's entry or the string null. Both run
 * synchronized and recheck the signed-in user id around their work.
 */
package ee.daltero.app

import android.util.AtomicFile
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class LegalConsentStore(private val ctx: ReactApplicationContext) {
  private val file: AtomicFile get() =
    AtomicFile(File(ctx.noBackupFilesDir, "account-legal-consent.v1"))
  private val approvedHashes = emptyMap<String, Pair<String, String>>()
  private fun uid(): String =
    FirebaseAuth.getInstance().currentUser?.uid ?: throw IllegalStateException("legal_auth")
  fun digest(text: String): String {
    val source = text.toByteArray(Charsets.UTF_8)
    check(source.size <= 192_000)
    return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }
  @Synchronized
  private fun all(): JSONObject {
    if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return JSONObject()
    val raw = file.readFully()
    // An existing but empty or oversized file fails here instead of parsing, and at most 32 user
    // entries are accepted.
    check(raw.size in 1..65_536)
    return JSONObject(String(raw, Charsets.UTF_8)).also { check(it.length() <= 32) }
  }
  @Synchronized
  fun read(expectedUid: String): String {
    check(uid() == expectedUid)
    val result = all().optJSONObject(expectedUid)?.toString()
    // Rechecking after the read rejects the result if the signed-in user changed meanwhile.
    check(uid() == expectedUid)
    return result ?: "null"
  }
  @Synchronized
  fun save(raw: String) {
    check(raw.toByteArray(Charsets.UTF_8).size <= 2_048)
    val signedUid = uid()
    val receipt = JSONObject(raw)
    check(receipt.length() == 8 && receipt.getInt("schema") == 1 && receipt.getString("uid") == signedUid)
    val locale = receipt.getString("locale")
    check(locale == "et" || locale == "en")
    val terms = receipt.getString("termsVersion")
    val privacy = receipt.getString("privacyVersion")
    check(terms.length in 1..40 && privacy.length in 1..40)
    // Expected hash pairs are keyed like et|termsVersion|privacyVersion, first for terms and
    // second for privacy.
    val expected = approvedHashes["$locale|$terms|$privacy"] ?: throw IllegalStateException("legal_unavailable")
    check(receipt.getString("termsSha256") == expected.first && receipt.getString("privacySha256") == expected.second)
    val acceptedAt = receipt.getString("acceptedAt")
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }
    val position = ParsePosition(0)
    val acceptedTime = format.parse(acceptedAt, position)?.time ?: throw IllegalStateException("legal_time")
    // The pattern yields exactly 24 characters, and the time may be at most 300,000 ms (five
    // minutes) ahead of the device clock.
    check(position.index == acceptedAt.length && acceptedAt.length == 24 && acceptedTime <= System.currentTimeMillis() + 300_000)
    // A known user overwrites its own entry, while a new user is added only when fewer than 32 are
    // stored.
    val records = all().also { check(it.has(signedUid) || it.length() < 32); it.put(signedUid, receipt) }
    val encoded = records.toString().toByteArray(Charsets.UTF_8)
    check(encoded.size <= 65_536 && uid() == signedUid)
    val output = file.startWrite()
    try { output.write(encoded); file.finishWrite(output) } catch (e: Exception) { file.failWrite(output); throw e }
    check(uid() == signedUid)
  }
}
