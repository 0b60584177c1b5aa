/*
 * Drives the AppUpdater module against UpdateServer, which serves a seeded random 300 KiB file
 * from a temporary folder, and tests the UpdateDownloadCache helpers directly. Each test starts a
 * fresh app in start(), fetches the module and moves the clock forward so that the first progress
 * event is not held back. Downloads go through call and then wait on the module's static busy
 * flag, because the promise settles before the flag clears and a following download would
 * otherwise be refused as busy. UpdateServer's cutAfter, hold and release shape each transfer, and
 * its requests list records each request's range, status and sent bytes.
 */
package ee.daltero.app

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import ee.daltero.app.standin.StandInServer.sha256
import ee.daltero.app.standin.UpdateServer
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
  @get:Rule val served = TemporaryFolder()
  private val name = "stuffy-android-1.4.2-arm64.apk"
  /**
   * Random(8) is seeded, so every run serves the same bytes and the size and hash that update()
   * reports stay stable.
   */
  private val bytes = Random(8).nextBytes(300 * 1024)
  /**
   * These are the two accepted origins; the wrong-host test changes one part of them at a time to
   * show that near misses are refused.
   */
  private val primary = "https://releases-primary.example/daltero/releases/$name"
  private val mirror = "https://releases-mirror.example/releases/$name"
  private lateinit var app: StartedApp
  private lateinit var updater: AppUpdater
  private val cache get() = File(app.activity.cacheDir, "app-update")
  /**
   * update.part holds a download in progress, and its length is the offset a later download
   * resumes from.
   */
  private val part get() = File(cache, "update.part")

  @Before fun start() {
    File(served.root, name).writeBytes(bytes)
    UpdateServer.serve(served.root)
    app = startApp()
    updater = app.module("AppUpdater")
    // A device has been up for a while: the first progress event goes out at once, as on a phone.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
  }

  /** The update as JS names it: the pinned signer, a valid version code, the served file's size and hash. */
  private fun update(url: String = primary): ReadableMap = JavaOnlyMap.from(mapOf(
    "apkUrl" to url, "packageId" to "ee.daltero.app", "version" to "1.4.2", "versionCode" to 143.0, "bytes" to bytes.size.toDouble(),
    "sha256" to sha256(bytes),
    "signerSha256" to "fac61745dc0903786fb9ede62a962b399f7348f0bb6f899b8332667591033b9c"))

  /** The module's process-wide busy flag: a run settles its promise a moment before it lets go of it. */
  private val busy = AppUpdater::class.java.getDeclaredField("busy").apply { isAccessible = true }.get(null) as AtomicBoolean

  /**
   * Returns the settled promise so that tests can read its code, but only after busy has cleared.
   */
  private fun download(url: String = primary) = call { updater.download(update(url), it) }.also { idleUntil { !busy.get() } }

  /** Leaves a partial of the primary's file, cut after 100,000 bytes. */
  private fun cutDownload() {
    // The server stops after 100,000 bytes, so the download fails; cutAfter goes back to -1 so
    // later downloads in the same test get whole responses.
    UpdateServer.cutAfter = 100_000
    assertEquals("download_failed", download().code)
    UpdateServer.cutAfter = -1
  }

  @Test fun j3DownloadStreamsWithProgressResumesAfterACutAndEndsOnTheSignerPin() {
    cutDownload()
    // The partial keeps exactly the bytes that arrived, in order, which is what lets the next
    // request resume at 100,000.
    assertEquals(100_000L, part.length())
    assertArrayEquals(bytes.copyOf(100_000), part.readBytes())
    val progress = events("AppUpdateProgress").map { it.data as ReadableMap }
    // Every progress event names the full 300 KiB total, and none counts more than the cut let
    // through.
    assertTrue(progress.isNotEmpty() && progress.all { it.getDouble("total") == bytes.size.toDouble() && it.getDouble("received") <= 100_000 })
    // The next download asks only for the rest, gets all of it, and then the pinned signer fails the file.
    assertEquals("download_failed", download().code)
    val resumed = UpdateServer.requests.last()
    // The resume asks for bytes=100000- and gets 206, so only 307,200 − 100,000 = 207,200 bytes
    // are sent; the wait lets the server finish counting them.
    assertEquals("bytes=100000-", resumed.range)
    assertEquals(206, resumed.status)
    idleUntil { resumed.sent == bytes.size - 100_000L }
    // Once the signer check fails, the cache folder is emptied, the partial included.
    assertTrue(cache.list()!!.isEmpty())
  }

  @Test fun j3CancelDuringADownloadClearsTheCacheAndASecondDownloadIsBusy() {
    // A 64 KiB cut with hold keeps the transfer from finishing on its own, so the download is
    // still in flight while the test checks busy and cancels.
    UpdateServer.cutAfter = 64 * 1024
    UpdateServer.hold = true
    val running = TestPromise().also { updater.download(update(mirror), it) }
    idleUntil { events("AppUpdateProgress").isNotEmpty() }
    assertTrue(part.length() > 0)
    // While one download runs, a second one is refused with busy and sends nothing, as the single
    // logged request at the end confirms.
    assertEquals("busy", call { updater.download(update(mirror), it) }.code)
    updater.cancel()
    // cancel settles the running promise with cancelled; the test then waits for busy to clear
    // before it releases the server and checks that the cache is empty.
    assertEquals("cancelled", running.await().code)
    idleUntil { !busy.get() }
    UpdateServer.release()
    assertTrue(cache.list()!!.isEmpty())
    assertEquals(1, UpdateServer.requests.size)
  }

  @Test fun j3AWrongHostPortOrNameRejectsAtOnceAndLeavesThePartial() {
    cutDownload()
    // Each URL differs from an accepted one in one part: the host, port, scheme, path, file name
    // or query. Each fails before any request is sent, so the cut download stays the only request
    // and the partial keeps its 100,000 bytes.
    for (url in listOf("https://releases.example/releases/$name", "https://releases-mirror.example:8443/releases/$name",
        "http://releases-mirror.example/releases/$name", "https://releases-primary.example/releases/$name",
        "https://releases-mirror.example/releases/stuffy-android-1.4-arm64.apk", "$primary?v=2")) {
      assertEquals(url, "download_failed", download(url).code)
    }
    assertEquals(1, UpdateServer.requests.size)
    assertEquals(100_000L, part.length())
  }

  @Test fun j4ReadyIsFalseForTheWholeFileAndKeepsThePartial() {
    cutDownload()
    // Even the byte-exact file, with the size and hash the update names, fails on the pinned signer.
    val apk = File(cache, "update.apk").apply { writeBytes(bytes) }
    // ready resolves false rather than rejecting, deletes the update.apk it judged and leaves the
    // partial in place for a later resume.
    assertEquals(false, call { updater.ready(update(), it) }.value)
    assertFalse(apk.exists())
    assertEquals(100_000L, part.length())
  }

  @Test fun j5InstallIsRefusedByTheSignerPin() {
    // The install permission is granted, so the refusal can come only from the signer check on
    // update.apk, and no installer activity is started.
    shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
    File(cache.apply { mkdirs() }, "update.apk").writeBytes(bytes)
    assertEquals("install_failed", call { updater.install(update(), it) }.code)
    assertNull(shadowOf(app.activity.application).nextStartedActivity)
  }

  @Test fun cacheResumesOnlyTheSameIdentityWithinItsSize() {
    val dir = served.newFolder("cache")
    val file = File(dir, "update.part")
    // prepare returns the resume offset: 0 for a new identity, then 4 once four bytes sit in
    // update.part under the same identity with a total of 10.
    assertEquals(0L, UpdateDownloadCache.prepare(dir, "one", 10))
    file.writeBytes(ByteArray(4))
    assertEquals(4L, UpdateDownloadCache.prepare(dir, "one", 10))
    // resumeOffset gives 0 both for a different identity and for a total of 3, which is smaller
    // than the 4 bytes on disk.
    assertEquals(0L, UpdateDownloadCache.resumeOffset(dir, "two", 10))
    assertEquals(0L, UpdateDownloadCache.resumeOffset(dir, "one", 3))
    // Another identity starts over: the old bytes go before the new identity is written.
    assertEquals(0L, UpdateDownloadCache.prepare(dir, "two", 10))
    assertFalse(file.exists())
    assertEquals("two", File(dir, "update.resume").readText())
    // A total of zero, or one byte over MAX_BYTES, is rejected, and so is an empty identity.
    for (total in listOf(0L, UpdateDownloadCache.MAX_BYTES + 1)) {
      assertThrows(UpdateDownloadCache.Rejected::class.java) { UpdateDownloadCache.prepare(dir, "two", total) }
    }
    assertThrows(UpdateDownloadCache.Rejected::class.java) { UpdateDownloadCache.prepare(dir, "", 10) }
  }

  @Test fun responseOffsetAcceptsOnlyTheRangeAskedFor() {
    // The arguments are the status, the Content-Range, the body length (-1 when unknown), the
    // offset asked for and the total. A 200 restarts at 0; a 206 is accepted only when its range
    // starts at the asked 400, ends at 999 and names 1000, and only when a given length is 600.
    assertEquals(0L, UpdateDownloadCache.responseOffset(200, null, 1000, 400, 1000))
    assertEquals(0L, UpdateDownloadCache.responseOffset(200, null, -1, 0, 1000))
    assertEquals(400L, UpdateDownloadCache.responseOffset(206, "bytes 400-999/1000", 600, 400, 1000))
    assertEquals(400L, UpdateDownloadCache.responseOffset(206, "bytes 400-999/1000", -1, 400, 1000))
    // Each case breaks one rule: a 200 with 999 bytes, a 206 without a range, a range from 0, one
    // ending at 998, a total of 1001, a length of 500 where 600 is due, an end too large for a
    // Long, and a 416.
    for ((status, range, declared) in listOf(Triple(200, null, 999L), Triple(206, null, 600L), Triple(206, "bytes 0-999/1000", -1L),
        Triple(206, "bytes 400-998/1000", -1L), Triple(206, "bytes 400-999/1001", -1L), Triple(206, "bytes 400-999/1000", 500L),
        Triple(206, "bytes 400-99999999999999999999/1000", -1L), Triple(416, "bytes */1000", -1L))) {
      assertThrows("$status $range", UpdateDownloadCache.Rejected::class.java) {
        UpdateDownloadCache.responseOffset(status, range, declared, 400, 1000)
      }
    }
    // A 200 is refused when the offset asked for is already the full 1000.
    assertThrows(UpdateDownloadCache.Rejected::class.java) { UpdateDownloadCache.responseOffset(200, null, 1000, 1000, 1000) }
  }

  @Test fun copyAppendsAtTheOffsetAndRefusesAnOversizedOrMisplacedBody() {
    val file = served.newFile()
    // The check and received calls of quiet do nothing, so only copy's own rules decide each
    // outcome.
    val quiet = object : UpdateDownloadCache.Progress { override fun check() {}; override fun received(offset: Long, total: Long) {} }
    fun copy(body: ByteArray, offset: Long) = UpdateDownloadCache.copy(ByteArrayInputStream(body), file, offset, 10, quiet)
    // A short body keeps what came, a later one appends the rest.
    assertThrows(EOFException::class.java) { copy(bytes.copyOf(4), 0) }
    copy(bytes.copyOfRange(4, 10), 4)
    assertArrayEquals(bytes.copyOf(10), file.readBytes())
    // One byte too many is refused before it is written; a body must start where the file ends.
    assertThrows(UpdateDownloadCache.Rejected::class.java) { copy(bytes.copyOf(11), 0) }
    // A length of at most 10 shows the eleventh byte never reached the file.
    assertTrue(file.length() <= 10)
    assertThrows(UpdateDownloadCache.Rejected::class.java) { copy(bytes.copyOf(3), 7) }
  }
}
