/*
 * Exercises the AppUtilities module on a started app: incoming shares queued and handed to JS,
 * product photos shared as JPEG through the app's own provider, chat images gated by link, address
 * and content type, the country and location lookups, and the clipboard. Module methods are called
 * through call, which runs the main looper until the promise settles, and ReadableMap results are
 * turned into hash maps for plain equality. The ChatImagePolicy and SharePhotoPolicy objects are
 * also tested directly, with inputs on both sides of each rule.
 */
package ee.daltero.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.facebook.react.bridge.ReadableMap
import ee.daltero.app.standin.StandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUtilitiesTest {
  /**
   * JUnit makes a new instance for each test, so every test starts its own app and sees no shares
   * or links left by another test.
   */
  private val app = startApp()
  private val utilities = app.module<AppUtilities>("AppUtilities")

  private fun map(promise: TestPromise) = (promise.value as ReadableMap).toHashMap()

  @Test fun sharesFromOtherAppsAreQueuedPreparedAndDismissed() {
    val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://shop.example/item/7")
    // The manifest sends a share to MainActivity, which is already running.
    assertEquals(MainActivity::class.java.name, app.activity.packageManager.queryIntentActivities(text, 0).single().activityInfo.name)
    // newIntent delivers the share to the running activity, which posts one
    // DalteroSharedLinkAvailable event and queues the text for pendingSharedLink.
    app.controller.newIntent(text)
    assertEquals(1, events("DalteroSharedLinkAvailable").size)
    // pendingSharedLink gives the head of the queue, with the id that is later used to dismiss it.
    val head = map(call { utilities.pendingSharedLink(it) })
    assertEquals("https://shop.example/item/7", head["text"])

    val photo = Uri.parse("content://com.gallery.example/photos/1")
    val bytes = ByteArray(20_000) { it.toByte() }
    // The gallery URI is backed by 20,000 known bytes, so the prepared copy can be compared with
    // them byte for byte.
    shadowOf(app.react.contentResolver).registerInputStream(photo, ByteArrayInputStream(bytes))
    fun image(uri: Uri) = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    app.controller.newIntent(image(photo))
    // Dismissing the text share makes the photo share the head of the queue.
    assertEquals(true, call { utilities.dismissSharedLink(head["id"] as String, it) }.value)
    val shared = map(call { utilities.pendingSharedLink(it) })
    assertEquals(true, shared["image"])
    // prepareSharedPhoto copies the stream into cacheDir and returns a file URI; dismissing the
    // share afterwards deletes that copy.
    val copy = call { utilities.prepareSharedPhoto(shared["id"] as String, it) }.value as String
    val file = File(Uri.parse(copy).path!!)
    assertTrue(copy.startsWith("file:") && file.parentFile == app.activity.cacheDir.canonicalFile)
    assertTrue(bytes.contentEquals(file.readBytes()))
    assertEquals(true, call { utilities.dismissSharedLink(shared["id"] as String, it) }.value)
    assertFalse(file.exists())

    // The app's own provider is not a share from another app.
    app.controller.newIntent(image(Uri.parse("content://ee.daltero.app.productshare/product_share/a.jpg")))
    // Nothing was queued for that share, so with the earlier ones dismissed the result is null.
    assertNull(call { utilities.pendingSharedLink(it) }.value)
  }

  @Test fun productPhotoIsSharedAsJpegThroughTheAppProvider() {
    val photo = File(app.activity.filesDir, "products/p1.png").apply { parentFile!!.mkdirs() }
    // A solid 64 by 48 PNG is written under filesDir, where the share policy admits it.
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
    photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    assertEquals(true, call { utilities.shareProductPhoto("Look at this", Uri.fromFile(photo).toString(), it) }.value)
    // The module starts a chooser that wraps the send intent, and that intent carries the text and
    // a productshare content URI.
    val chooser = shadowOf(app.activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("image/jpeg", send.type)
    assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT))
    @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("ee.daltero.app.productshare", stream.authority)
    val jpeg = app.activity.contentResolver.openInputStream(stream)!!.use { it.readBytes() }
    // The bytes read back through the provider begin with the JPEG start marker 0xFF 0xD8, so the
    // PNG was re-encoded as JPEG.
    assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })

    val outside = File(app.activity.cacheDir, "p2.png").apply { writeBytes(photo.readBytes()) }
    // The same image placed in cacheDir lies outside filesDir and is refused with SHARE_FAILED.
    assertEquals("SHARE_FAILED", call { utilities.shareProductPhoto("", Uri.fromFile(outside).toString(), it) }.code)
  }

  @Test fun chatImagesFollowTheLinkAndRefuseWhatTheyMayNotLoad() {
    app.link(NetworkCapabilities.TRANSPORT_WIFI)
    // On unmetered, non-roaming Wi-Fi, chatImageNetwork reports online with neither flag set.
    assertEquals(mapOf("online" to true, "metered" to false, "roaming" to false), map(call { utilities.chatImageNetwork(it) }))
    // Only a public address is fetched: a server on loopback would answer, but it is never asked.
    val asked = AtomicInteger()
    // The route would answer localhost with a valid 8 by 8 PNG, so a count still at zero
    // afterwards shows that each refusal comes before any connection.
    StandInServer.route("localhost") { exchange ->
      asked.incrementAndGet()
      val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
      exchange.responseHeaders.set("Content-Type", "image/png")
      exchange.sendResponseHeaders(200, png.size().toLong())
      exchange.responseBody.use { png.writeTo(it) }
    }
    // Loopback, a non-public IPv6 address and plain http are each refused with IMAGE_UNAVAILABLE.
    for (link in listOf("https://localhost/a.png", "https://[fd00::1]/a.png", "http://images.example/a.png")) {
      assertEquals(link, "IMAGE_UNAVAILABLE", call { utilities.loadChatImage(link, it) }.code)
    }
    assertEquals(0, asked.get())
    app.link(NetworkCapabilities.TRANSPORT_CELLULAR, metered = true)
    // On a metered cellular link a plain load is refused with mobile, and a data choice of wifi is
    // rejected as invalid.
    assertEquals("mobile", call { utilities.loadChatImage("https://images.example/a.png", it) }.code)
    assertEquals("invalid", call { utilities.loadChatImageWithDataChoice("https://images.example/a.png", "wifi", it) }.code)
    app.link(NetworkCapabilities.TRANSPORT_CELLULAR, metered = true, roaming = true)
    assertEquals(mapOf("online" to true, "metered" to true, "roaming" to true), map(call { utilities.chatImageNetwork(it) }))
    // When roaming, the load is refused even though the mobile data choice is given.
    assertEquals("roaming", call { utilities.loadChatImageWithDataChoice("https://images.example/a.png", "mobile", it) }.code)
    app.link(null)
    // With no active network, chatImageNetwork rejects with network_offline instead of resolving a
    // map.
    assertEquals("network_offline", call { utilities.chatImageNetwork(it) }.code)
  }

  @Test fun searchCountryLocationAndClipboard() {
    val telephony = shadowOf(app.activity.getSystemService(TelephonyManager::class.java))
    // A two-letter network country comes back upper-cased, while three letters give an empty
    // string rather than an error.
    telephony.setNetworkCountryIso("ee")
    assertEquals("EE", call { utilities.getSearchCountry(it) }.value)
    telephony.setNetworkCountryIso("eea")
    assertEquals("", call { utilities.getSearchCountry(it) }.value)

    // Without the fine location permission, the lookup resolves null.
    assertNull(call { utilities.getScanLocation(it) }.value)
    shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val locations = shadowOf(app.activity.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
      // A time of 0 comes back as the epoch in ISO-8601 with milliseconds and a Z suffix.
      latitude = 59.437; longitude = 24.7536; accuracy = 5f; time = 0
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    assertEquals(
      mapOf("latitude" to 59.437, "longitude" to 24.7536, "accuracyM" to 5.0, "capturedAt" to "1970-01-01T00:00:00.000Z"),
      map(call { utilities.getScanLocation(it) }),
    )
    // With no last known fix, the call waits for an update instead of settling, and
    // cancelScanLocation then settles it with null.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
    val waiting = TestPromise()
    utilities.getScanLocation(waiting)
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(waiting.settled)
    utilities.cancelScanLocation()
    assertNull(waiting.await().value)

    // The copied text becomes the first item of the primary clip, and an empty string is rejected
    // with COPY_INVALID.
    assertEquals(true, call { utilities.copyText("EAN 4006381333931", it) }.value)
    val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
    assertEquals("EAN 4006381333931", clipboard.primaryClip!!.getItemAt(0).text.toString())
    assertEquals("COPY_INVALID", call { utilities.copyText("", it) }.code)
  }

  @Test fun chatImagePolicyAdmitsOnlyHttpsLinksPublicAddressesAndImageTypes() {
    // Only https links with a host and no user info pass, so plain http, an empty host,
    // credentials, a data URI, a scheme-relative link and a host with a space all fail.
    assertEquals("images.example", ChatImagePolicy.url("https://images.example/a.png?s=1").host)
    for (link in listOf(
      "http://images.example/a.png", "https:///a.png", "https://user:pw@images.example/a.png", "data:image/png;base64,AA",
      "//images.example/a", "https://a b/",
    )) {
      assertTrue(link, runCatching { ChatImagePolicy.url(link) }.isFailure)
    }
    val public = listOf(
      "8.8.8.8", "100.63.255.255", "100.128.0.0", "172.32.0.1", "198.20.0.1", "223.255.255.254", "2606:4700::1111", "64:ff9b::808:808",
      "2002:808:808::1",
    )
    val other = listOf(
      "0.0.0.0", "0.1.2.3", "10.1.2.3", "100.64.0.0", "100.127.255.255", "127.0.0.2", "169.254.169.254", "172.16.0.1", "172.31.255.255",
      "192.0.0.8", "192.0.2.1", "192.168.1.1", "198.18.0.1", "198.19.255.255", "198.51.100.7", "203.0.113.5", "224.0.0.1", "240.0.0.1",
      "255.255.255.255", "::", "::1", "fc00::1", "fd12:3456::1", "fe80::1", "fec0::1", "ff02::1", "2001:db8::1", "2001::1", "100::1",
      "64:ff9b::a00:1", "2002:c0a8:101::1", "3fff::1",
    )
    for (value in public) assertTrue(value, ChatImagePolicy.address(InetAddress.getByName(value)))
    for (value in other) assertFalse(value, ChatImagePolicy.address(InetAddress.getByName(value)))
    // Only the four plain image types pass; SVG, HTML, a type with parameters and null are all
    // refused.
    assertTrue(listOf("image/jpeg", "image/png", "image/webp", "image/gif").all(ChatImagePolicy::mime))
    assertFalse(listOf("image/svg+xml", "text/html", "image/jpeg; charset=x", null).any(ChatImagePolicy::mime))
  }

  @Test fun sharePhotoPolicyAdmitsOnlyFilesInsideTheFilesFolder() {
    val files = app.activity.filesDir
    val photo = File(files, "p/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
    // An existing file under filesDir resolves to its canonical File.
    assertEquals(photo.canonicalFile, SharePhotoPolicy.source(files, Uri.fromFile(photo).toString()))
    val sibling = File(files.path + "-other/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
    val outside = File(app.activity.cacheDir, "b.jpg").apply { writeText("x") }
    val link = Files.createSymbolicLink(File(files, "link.jpg").toPath(), outside.toPath())
    // Each of these fails: a content URI, a path that climbs out with .., a sibling folder whose
    // name only begins with the files path, a symlink inside that points outside, the folder
    // itself, a missing file and a bare file scheme.
    for (uri in listOf(
      "content://ee.daltero.app.productshare/p/a.jpg", "file://${files.path}/../cache/b.jpg", Uri.fromFile(sibling).toString(),
      Uri.fromFile(link.toFile()).toString(), Uri.fromFile(files).toString(), "file://${files.path}/p/missing.jpg", "file:",
    )) assertTrue(uri, runCatching { SharePhotoPolicy.source(files, uri) }.isFailure)
  }
}
