package ee.daltero.app

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.auth.FirebaseAuth
import ee.daltero.app.standin.FeedbackServer
import ee.daltero.app.standin.StandInServer.sha256
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackOutboxTest {
  private val app = startApp()
  private val outbox = app.module<FeedbackOutboxModule>("FeedbackOutbox")

  /**
   * JUnit makes one instance per test, so the server is started again for every test, after the
   * app field above has been set.
   */
  init { FeedbackServer.serve() }

  private fun newId() = UUID.randomUUID().toString()
  /**
   * A schema-1 report with a lowercase random id and a fixed screen and version. The video key is
   * added only when a video is passed, since any unexpected key makes the body invalid.
   */
  private fun report(id: String, text: String = "The scale is off", images: List<String> = emptyList(), video: JSONObject? = null) =
    JSONObject().put("schema", 1).put("id", id).put("screen", "home").put("version", "1.4.0").put("text", text)
      .put("images", JSONArray(images)).apply { video?.let { put("video", it) } }
  private fun send(report: JSONObject) = JSONObject().put("action", "send").put("report", report).toString()
  private fun enqueue(uid: String, report: JSONObject, kind: String = "user") = call { outbox.enqueue(uid, kind, send(report), it) }
  private fun code(block: (Promise) -> Unit) = call(block).code
  /**
   * inspect answers with a JSON array as a string; it is split into one JSONObject per queued row,
   * in queue order.
   */
  private fun rows(uid: String) = JSONArray(call { outbox.inspect(uid, it) }.value as String).let { a -> (0 until a.length()).map(a::getJSONObject) }
  /**
   * Fails unless exactly one row has this id.
   */
  private fun state(uid: String, id: String) = rows(uid).single { it.getString("id") == id }.getString("state")

  @Test fun adminAccessIsTrueOnlyForAnAdminAccount() {
    val admin = app.module<AdminFeedback>("AdminFeedback")
    assertEquals(false, call { admin.status(it) }.value)
    signIn("user@example.com")
    assertEquals(false, call { admin.status(it) }.value)
    signIn("owner@example.com", admin = true)
    assertEquals(true, call { admin.status(it) }.value)
    // Said once at start, then at each sign-in.
    assertEquals(listOf(false, false, true), events("AdminFeedbackAccess").map { it.data })
  }

  @Test fun networkAnswersTheLinkAndAChangeReachesJs() {
    // Robolectric's default network is cellular without internet: offline, metered and roaming.
    assertEquals("""{"online":false,"metered":true,"roaming":true}""", call { outbox.network(it) }.value)
    // The payload of the latest connectivity event, turned into a plain map for comparison.
    fun last() = (events("DalteroConnectivityChanged").last().data as ReadableMap).toHashMap()
    val changes = events("FeedbackOutboxChanged").size
    app.link(TRANSPORT_WIFI)
    idleUntil { last()["online"] == true }
    assertEquals(mapOf("online" to true, "metered" to false, "roaming" to false), last())
    // A link change also makes the outbox announce a change, not only the connectivity event.
    assertTrue(events("FeedbackOutboxChanged").size > changes)
    app.link(TRANSPORT_CELLULAR, metered = true, roaming = true)
    idleUntil { last()["roaming"] == true }
    assertEquals("""{"online":true,"metered":true,"roaming":true}""", call { outbox.network(it) }.value)
    // The same link again is no connectivity change.
    val seen = events("DalteroConnectivityChanged").size
    app.link(TRANSPORT_CELLULAR, metered = true, roaming = true)
    // Waits until more than two outbox change events have come since the baseline, which shows the
    // repeated link has been handled before the connectivity count is checked.
    idleUntil { events("FeedbackOutboxChanged").size > changes + 2 }
    assertEquals(seen, events("DalteroConnectivityChanged").size)
  }

  @Test fun aQueuedReportIsSentByTheJobOrByKick() {
    val uid = signIn()
    val first = newId()
    // With Robolectric's default link there is no internet, so the decision is offline and nothing
    // is sent yet.
    assertEquals("offline", enqueue(uid, report(first)).value)
    // inspect runs after the send attempt that enqueue started, so only the job below can send it.
    assertEquals("offline", state(uid, first))
    app.link(TRANSPORT_WIFI)
    val scheduler = shadowOf(app.activity.getSystemService(JobScheduler::class.java))
    // Wi-Fi coming up makes the outbox schedule its job; the test waits until a job with that id
    // is pending.
    idleUntil { scheduler.getPendingJob(7241) != null }
    val job = Robolectric.buildService(FeedbackOutboxJob::class.java).create().get()
    val system = JobParameters::class.java.constructors.maxBy { it.parameterCount }
    // The JobParameters constructor with the most parameters is called by reflection, with 0 for
    // int and false for boolean parameters; every other type is looked up in the map, gets null
    // and is passed as null.
    val parameters = system.newInstance(*system.parameterTypes.map { mapOf(Int::class.java to 0, Boolean::class.java to false)[it] }.toTypedArray())
    // onStartJob returning true means the work goes on after it returns, so the test then waits
    // for the job to report itself finished.
    assertTrue(job.onStartJob(parameters as JobParameters))
    idleUntil { shadowOf(job).isJobFinished }
    // The server receives exactly the body that was enqueued, unchanged.
    assertEquals(send(report(first)), FeedbackServer.reports.single().body)
    assertEquals("sent", state(uid, first))

    // A null link means no network at all, so the second report is held offline.
    app.link(null)
    val second = newId()
    assertEquals("offline", enqueue(uid, report(second)).value)
    assertEquals("offline", state(uid, second))
    app.link(TRANSPORT_WIFI)
    assertEquals(true, call { outbox.kick(it) }.value)
    idleUntil { state(uid, second) == "sent" }
    // The server saw both reports in the order they were queued.
    assertEquals(listOf(first, second), FeedbackServer.reports.map { it.id })
  }

  @Test fun inspectShowsTheQueueWithAThumbnailOfTheFirstImage() {
    val uid = signIn()
    val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    val pictured = newId()
    val plain = newId()
    // Images travel inside the report as unwrapped Base64 strings of the JPEG bytes.
    enqueue(uid, report(pictured, images = listOf(Base64.encodeToString(jpeg, Base64.NO_WRAP))))
    enqueue(uid, report(plain))
    val previews = JSONArray(call { outbox.inspectPreviews(uid, JSONArray(listOf(pictured, plain)).toString(), it) }.value as String)
    val row = previews.getJSONObject(0)
    assertEquals(listOf(pictured, "offline"), listOf(row.getString("id"), row.getString("state")))
    val thumbnail = Base64.decode(row.getString("thumbnail").removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
    val small = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size)
    // The 640 by 480 photo comes back as a 160 by 120 thumbnail, a quarter of each side.
    assertEquals(listOf(160, 120), listOf(small.width, small.height))
    // JPEG is lossy, so the red channel at the centre is only required to be within 8 of 255.
    assertEquals(255f, Color.red(small.getPixel(80, 60)).toFloat(), 8f)
    assertTrue(previews.getJSONObject(1).isNull("thumbnail"))
    // The thumbnail is made only by inspectPreviews; the rows from inspect carry none.
    assertFalse(rows(uid)[0].has("thumbnail"))
  }

  @Test fun aPendingReportIsReadEditedAndDiscarded() {
    val uid = signIn()
    val id = newId()
    enqueue(uid, report(id, text = "First words"))
    // localHash works as the row's version: reading, editing and discarding must all name the
    // current one.
    val hash = rows(uid).single().getString("localHash")
    val read = JSONObject(call { outbox.pending(uid, id, hash, it) }.value as String)
    assertEquals(listOf("First words", 0), listOf(read.getString("text"), read.getInt("imageCount")))
    val edited = JSONObject(call { outbox.editPending(uid, id, hash, "Second words", it) }.value as String)
    val row = rows(uid).single()
    assertEquals(listOf("Second words", edited.getString("hash")), listOf(row.getString("summary"), row.getString("localHash")))
    // After the edit the old hash no longer matches, so reading with it gives conflict.
    assertEquals("conflict", code { outbox.pending(uid, id, hash, it) })
    // Discarding succeeds only with the hash that editPending returned.
    assertEquals(true, call { outbox.discardPending(uid, id, edited.getString("hash"), it) }.value)
    assertEquals("discarded", state(uid, id))
  }

  @Test fun mobileDataWaitsForApprovalAndAnAuthReportIsRetried() {
    val uid = signIn()
    app.link(TRANSPORT_CELLULAR, metered = true)
    val large = newId()
    // The single image of 600,000 characters makes the report too large for metered data, so it
    // waits in the mobile state until approved.
    assertEquals("mobile", enqueue(uid, report(large, images = listOf("A".repeat(600_000)))).value)
    assertEquals("mobile", state(uid, large))
    assertEquals(true, call { outbox.approve(uid, large, "mobile", it) }.value)
    idleUntil { state(uid, large) == "sent" }
    assertEquals(listOf(large), FeedbackServer.reports.map { it.id })

    app.link(TRANSPORT_WIFI)
    // The server refuses every report from this uid, which leaves the report in the auth state;
    // once the block is cleared, retry sends it.
    FeedbackServer.disabled.add(uid)
    val refused = newId()
    assertEquals("send", enqueue(uid, report(refused)).value)
    idleUntil { state(uid, refused) == "auth" }
    FeedbackServer.disabled.clear()
    assertEquals(true, call { outbox.retry(uid, refused, it) }.value)
    idleUntil { state(uid, refused) == "sent" }
  }

  @Test fun transferDecisions() {
    fun decide(online: Boolean = true, metered: Boolean = false, roaming: Boolean = false, bytes: Long = 1_000, used: Long = 0, approval: String? = null) =
      FeedbackTransferPolicy.decision(online, metered, roaming, bytes, used, approval)
    // Offline is decided first, even when roaming is approved.
    assertEquals("offline", decide(online = false, approval = "roaming"))
    assertEquals("send", decide(bytes = 13_000_000))
    // On metered data 524,288 bytes on top of 524,288 already used still sends. One more byte in
    // the report (524,289), or 1,000 bytes on top of 1,048,000 used (1,049,000 in all), waits for
    // approval.
    assertEquals("send", decide(metered = true, bytes = 524_288, used = 524_288))
    assertEquals("mobile", decide(metered = true, bytes = 524_289))
    assertEquals("mobile", decide(metered = true, used = 1_048_000))
    assertEquals("send", decide(metered = true, bytes = 13_000_000, used = 9_000_000, approval = "mobile"))
    assertEquals("roaming", decide(roaming = true))
    // Approval for mobile data does not cover roaming; only the roaming approval lets a large
    // report go while roaming.
    assertEquals("roaming", decide(metered = true, roaming = true, approval = "mobile"))
    assertEquals("send", decide(metered = true, roaming = true, bytes = 13_000_000, approval = "roaming"))
  }

  @Test fun onlyAnAdminClaimOpensTheOwnerGate() {
    assertFalse(FeedbackOwner.allowed())
    val user = signIn("user@example.com")
    // An admin report carries an image key set to null and no images array.
    val admin = report(newId()).put("image", JSONObject.NULL).apply { remove("images") }
    // A plain user may not enqueue a report of the admin kind, and the admin composer refuses to
    // open for them.
    assertEquals("auth_invalid", code { outbox.enqueue(user, "admin", admin.toString(), it) })
    assertEquals("access_denied", code { app.module<AdminFeedback>("AdminFeedback").open("home", "en", false, false, it) })
    val owner = signIn("owner@example.com", admin = true)
    app.link(TRANSPORT_WIFI)
    assertEquals("send", call { outbox.enqueue(owner, "admin", admin.toString(), it) }.value)
    idleUntil { FeedbackServer.reports.isNotEmpty() }
    assertEquals(listOf("admin", owner), FeedbackServer.reports.single().let { listOf(it.kind, it.uid) })
    // An admin report queued before the claim is revoked waits without holding back later reports.
    app.link(null)
    assertEquals("offline", call { outbox.enqueue(owner, "admin", admin.put("id", newId()).toString(), it) }.value)
    // The admin claim is removed after the report is queued, so the gate is closed when delivery
    // is next attempted.
    FirebaseAuth.setCustomUserClaims(owner, emptyMap())
    assertFalse(FeedbackOwner.allowed())
    val later = newId()
    app.link(TRANSPORT_WIFI)
    enqueue(owner, report(later))
    idleUntil { state(owner, later) == "sent" }
  }

  @Test fun malformedInputAndAnotherUidAreRejected() {
    val uid = signIn()
    val id = newId()
    // An empty uid, a uid other than the signed-in one and an unknown kind are all refused as
    // auth_invalid.
    for ((who, kind) in listOf("" to "user", "someone-else" to "user", uid to "support")) {
      assertEquals("auth_invalid", code { outbox.enqueue(who, kind, send(report(id)), it) })
    }
    assertEquals("auth_invalid", code { outbox.inspect("someone-else", it) })
    // Each body breaks one rule: an extra top-level key, an action other than send, an uppercase
    // id, schema 2, blank text, an unknown audio field, and a video whose mime is webm.
    val bad = listOf(
      JSONObject(send(report(id))).put("extra", 1).toString(),
      JSONObject(send(report(id))).put("action", "save").toString(),
      send(report(id.uppercase())),
      send(report(id).put("schema", 2)),
      send(report(id, text = "   ")),
      send(report(id).put("audio", "x")),
      send(report(id, video = JSONObject().put("sha256", sha256(byteArrayOf(1))).put("bytes", 1).put("mime", "video/webm"))),
    )
    // The body is passed as the assertion message, so a failure names the case that was accepted.
    bad.forEach { assertEquals(it, "invalid", code { p -> outbox.enqueue(uid, "user", it, p) }) }
    assertEquals("invalid", code { outbox.inspectPreviews(uid, "[\"not-an-id\"]", it) })
    assertEquals("invalid", code { outbox.approve(uid, id, "always", it) })
    assertEquals("invalid", code { outbox.pending(uid, id, "not-a-hash", it) })
    // None of the refused calls left a row in the queue.
    assertEquals(0, rows(uid).size)
  }

  @Test fun aVideoOrAStoredReportNoLongerMatchingItsHashIsRefused() {
    val uid = signIn()
    val clip = ByteArray(4096) { (it * 7).toByte() }
    // Video files are stored per account, under the SHA-256 of the uid, as the report id with an
    // .mp4 extension.
    fun file(id: String) = File(app.activity.noBackupFilesDir, "feedback-video-v1/${sha256(uid.toByteArray())}/$id.mp4")
    fun video(id: String) = JSONObject().put("sha256", sha256(clip)).put("bytes", clip.size).put("mime", "video/mp4")
      .also { file(id).apply { parentFile!!.mkdirs() }.writeBytes(clip) }
    val kept = newId()
    val altered = newId()
    // enqueue compares the stored file with the declared hash and byte count; a wrong hash or a
    // size one byte short is media_missing.
    assertEquals("media_missing", enqueue(uid, report(kept, video = video(kept).put("sha256", sha256(byteArrayOf(1))))).code)
    assertEquals("media_missing", enqueue(uid, report(kept, video = video(kept).put("bytes", 4095))).code)
    assertEquals("offline", enqueue(uid, report(kept, video = video(kept))).value)
    assertEquals("offline", enqueue(uid, report(altered, video = video(altered))).value)
    // The file is changed after it was accepted, so the mismatch shows up only when delivery is
    // attempted.
    file(altered).writeBytes(clip.reversedArray())
    assertEquals(listOf("offline", "offline"), rows(uid).map { it.getString("state") })
    app.link(TRANSPORT_WIFI)
    call { outbox.kick(it) }
    idleUntil { state(uid, kept) == "sent" }
    call { outbox.kick(it) }
    // The altered report is rejected rather than uploaded, and only the intact one reaches the
    // server.
    idleUntil { state(uid, altered) == "rejected" }
    assertTrue(FeedbackServer.videos.getValue(kept).bytes.contentEquals(clip))
    assertEquals(listOf(kept), FeedbackServer.reports.map { it.id })
    // A video file is deleted once its report has been sent.
    assertFalse(file(kept).exists())

    app.link(null)
    enqueue(uid, report(newId(), text = "Scale reads zero"))
    val store = File(app.activity.noBackupFilesDir, "feedback-outbox-v1.json")
    // Changing the stored queue text directly makes inspect fail with storage instead of returning
    // the edited row.
    store.writeText(store.readText().replace("Scale reads zero", "Scale reads one"))
    assertEquals("storage", code { outbox.inspect(uid, it) })
  }
}
