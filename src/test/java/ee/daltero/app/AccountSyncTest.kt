package ee.daltero.app

import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.Uri
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.auth.FirebaseAuth
import ee.daltero.app.standin.StandInServer.sha256
import ee.daltero.app.standin.SyncServer
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
  private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) +
    "IHDR-pixels".toByteArray()
  private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()) + "JFIF-pixels".toByteArray()
  private val read = """{"action":"read"}"""
  private lateinit var app: StartedApp
  private lateinit var sync: AccountSyncModule
  private lateinit var uid: String

  @Before fun start() {
    SyncServer.serve()
    app = startApp()
    uid = signIn()
    sync = app.module("AccountSync")
  }

  private fun request(body: String, account: String = uid) = call { sync.request(account, body, it) }
  private fun budget() = File(app.activity.noBackupFilesDir, "sync-mobile-budget-v1.json")
  private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
  private fun refusal(block: () -> Unit) = try { block(); null } catch (error: Exception) { error.message }

  @Test fun j32WriteThenReadRoundTripsThroughTheServer() {
    app.link(TRANSPORT_WIFI)
    val write = """{"action":"write","revision":0,"data":{"list":["milk","eggs"]}}"""
    assertEquals(1, JSONObject(request(write).value as String).getInt("revision"))
    val answer = JSONObject(request(read).value as String)
    assertEquals(1, answer.getInt("revision"))
    assertEquals("eggs", answer.getJSONObject("data").getJSONArray("list").getString(1))
    // The server's refusal reaches JS with its own code; Wi-Fi reserves no mobile bytes.
    assertEquals("request_conflict", request(write).code)
    assertFalse(budget().exists())
  }

  @Test fun meteredLinksSendOnlySmallRequestsWithinTheDailyBudget() {
    app.link(TRANSPORT_CELLULAR, metered = true)
    assertEquals(0, JSONObject(request(read).value as String).getInt("revision"))
    val each = read.length + 262_144 + 1L
    assertEquals(each, JSONObject(budget().readText()).getLong("used"))
    assertEquals("sync_wait_wifi", request("""{"action":"upload","sha256":"${sha256(png)}","mime":"image/png","base64":"${b64(png)}"}""").code)
    assertEquals("sync_wait_wifi", request("""{"action":"write","revision":0,"data":{"x":"${"y".repeat(262_200)}"}}""").code)
    // 1 MiB a day holds three reads.
    repeat(2) { assertNull(request(read).code) }
    assertEquals("sync_wait_wifi", request(read).code)
    assertEquals(3 * each, JSONObject(budget().readText()).getLong("used"))
    app.link(TRANSPORT_CELLULAR, metered = true, roaming = true)
    assertEquals("sync_wait_roaming", request(read).code)
    app.link(null)
    assertEquals("network_offline", request(read).code)
  }

  @Test fun requestRefusesOtherAccountsAndCredentialFields() {
    app.link(TRANSPORT_WIFI)
    assertEquals("auth_invalid", request(read, "someone-else").code)
    assertEquals("auth_invalid", request(read, "").code)
    for (body in listOf("""{"action":"read","token":"t"}""", """{"action":"read","uid":"$uid"}""", """{"action":"delete"}""", "read", "")) {
      assertEquals("request_invalid", request(body).code)
    }
    FirebaseAuth.getInstance().signOut()
    assertEquals("auth_invalid", request(read).code)
  }

  @Test fun j33PreparesReadsAndStoresMedia() {
    val photo = File(app.activity.filesDir, "photos/shelf.png").apply { parentFile!!.mkdirs(); writeBytes(png) }
    val hash = sha256(png)
    val prepared = call { sync.mediaPrepare(uid, Uri.fromFile(photo).toString(), it) }.value as ReadableMap
    assertEquals("daltero-media:$hash", prepared.getString("ref"))
    assertEquals("image/png", prepared.getString("mime"))
    val uri = prepared.getString("uri")!!
    assertArrayEquals(png, File(Uri.parse(uri).path!!).readBytes())
    assertEquals(uri, call { sync.mediaLocal(uid, hash, it) }.value)
    val media = call { sync.mediaRead(uid, hash, it) }.value as ReadableMap
    assertEquals(b64(png), media.getString("base64"))
    assertEquals(hash, media.getString("sha256"))
    assertNull(call { sync.mediaLocal(uid, sha256(jpeg), it) }.value)
    // Bytes from elsewhere are kept only when their hash and detected type match what is declared.
    assertEquals("media_invalid", call { sync.mediaStore(uid, sha256(jpeg), b64(jpeg), "image/png", it) }.code)
    assertEquals("media_invalid", call { sync.mediaStore(uid, hash, b64(jpeg), "image/jpeg", it) }.code)
    val stored = call { sync.mediaStore(uid, sha256(jpeg), b64(jpeg), "image/jpeg", it) }.value as String
    assertEquals(stored, call { sync.mediaLocal(uid, sha256(jpeg), it) }.value)
    // A cached file that no longer matches its hash is refused, not handed out.
    File(Uri.parse(stored).path!!).writeBytes(png)
    assertEquals("media_invalid", call { sync.mediaRead(uid, sha256(jpeg), it) }.code)
    assertEquals("media_invalid", call { sync.mediaLocal(uid, sha256(jpeg), it) }.code)
  }

  @Test fun transferPolicyDecidesByLinkActionAndSize() {
    val large = SyncTransferPolicy.LARGE_MOBILE
    assertEquals("network_offline", SyncTransferPolicy.decision(false, false, false, "read", 10, 0))
    assertEquals("sync_wait_wifi", SyncTransferPolicy.decision(true, true, true, "read", -1, 0))
    assertEquals("sync_wait_wifi", SyncTransferPolicy.decision(true, false, false, "read", Int.MAX_VALUE + 1L, 0))
    assertEquals("sync_wait_roaming", SyncTransferPolicy.decision(true, false, true, "read", 10, 0))
    assertEquals("send", SyncTransferPolicy.decision(true, false, false, "download", Int.MAX_VALUE.toLong(), 0))
    assertEquals("send", SyncTransferPolicy.decision(true, true, false, "mediaCheck", large, SyncTransferPolicy.MOBILE_DAILY - large))
    assertEquals("sync_wait_wifi", SyncTransferPolicy.decision(true, true, false, "mediaCheck", large + 1, 0))
    assertEquals("sync_wait_wifi", SyncTransferPolicy.decision(true, true, false, "lookup", large, SyncTransferPolicy.MOBILE_DAILY - large + 1))
    assertEquals("sync_wait_wifi", SyncTransferPolicy.decision(true, true, false, "download", 10, 0))
    assertEquals(100_000L, SyncTransferPolicy.reservedUsed(5, 4, 900_000, 100_000))
    assertEquals(1_000_000L, SyncTransferPolicy.reservedUsed(5, 5, 900_000, 100_000))
    assertEquals(SyncTransferPolicy.MOBILE_DAILY, SyncTransferPolicy.reservedUsed(5, 5, SyncTransferPolicy.MOBILE_DAILY - 1, 1))
    for (bad in listOf(longArrayOf(5, 5, SyncTransferPolicy.MOBILE_DAILY, 1), longArrayOf(4, 5, 0, 1), longArrayOf(5, 5, -1, 1), longArrayOf(5, 5, 0, -1))) {
      assertEquals("Failed requirement.", refusal { SyncTransferPolicy.reservedUsed(bad[0], bad[1], bad[2], bad[3]) })
    }
  }

  @Test fun budgetFileCountsPerDayAndBlocksWhenUnreadable() {
    app.link(TRANSPORT_CELLULAR, metered = true)
    val today = System.currentTimeMillis() / 86_400_000L
    val full = SyncTransferPolicy.MOBILE_DAILY
    // Yesterday's full budget does not count today.
    budget().writeText(JSONObject().put("day", today - 1).put("used", full).toString())
    assertNull(request(read).code)
    assertEquals(JSONObject().put("day", today).put("used", read.length + 262_145L).toString(), budget().readText())
    // A budget left only as the backup of an interrupted write still counts.
    budget().renameTo(File(budget().path + ".bak"))
    File(budget().path + ".bak").writeText(JSONObject().put("day", today).put("used", full).toString())
    assertEquals("sync_wait_wifi", request(read).code)
    // An unreadable, oversized or impossible budget blocks metered sync and is left as it is.
    for (text in listOf("{\"day\":", "{\"day\":$today,\"used\":0,\"pad\":\"${"x".repeat(4096)}\"}", "{\"day\":${today + 1},\"used\":0}")) {
      budget().writeText(text)
      assertEquals("sync_wait_wifi", request(read).code)
      assertEquals(text, budget().readText())
    }
  }

  @Test fun localMediaSourceKeepsToTheAppsOwnFolders() {
    val root = Files.createTempDirectory("sync-paths").toFile()
    val files = File(root, "files").apply { mkdirs() }
    val cache = File(root, "cache").apply { mkdirs() }
    val own = File(files, "account-sync-v1/own").apply { mkdirs() }
    fun source(path: String) = AccountSyncModule.localMediaSource(Uri.fromFile(File(path)), files, cache, own)
    assertEquals(File(files, "a.png").canonicalFile, source("$files/x/../a.png"))
    assertEquals(File(cache, "b.png").canonicalFile, source("$cache/b.png"))
    assertEquals(File(own, "h").canonicalFile, source("$own/h"))
    Files.createSymbolicLink(File(files, "link.png").toPath(), File(root, "outside.png").apply { writeBytes(png) }.toPath())
    for (path in listOf("$files", "$files/../outside.png", "${files}2/a.png", "$files/link.png", "$files/account-sync-v1/other/h", "/etc/hosts")) {
      assertEquals(path, "media_invalid", refusal { source(path) })
    }
    for (uri in listOf("content://media/1", "file://host$files/a.png", "file://$files/a.png?x=1", "file://$files/a.png#x")) {
      assertEquals(uri, "media_invalid", refusal { AccountSyncModule.parseLocalMediaUri(uri) })
    }
    assertEquals("$files/a.png", AccountSyncModule.parseLocalMediaUri("file://$files/a.png").path)
  }
}
