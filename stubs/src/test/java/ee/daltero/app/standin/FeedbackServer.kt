// Stand-in for the feedback server, https://feedback.example: POST /api/feedback (a user report,
// {"action":"send","report":{...}}), /api/admin/feedback (an admin report, for accounts with the admin claim) and
// /api/feedback/video (a user report's MP4, named by X-Feedback-Id and X-Video-Sha256, sent before its report).
// The caller is the account of the Firebase ID token in the bearer header. A new valid report is kept and answered
// {"id": id, "saved": true}, and so is the same report sent again; a refusal is {"error": code} with 400 (malformed,
// or a video whose bytes do not match its hash), 401 (no valid token, or the account is disabled), 403 (an admin
// report from a non-admin), 404 (no such endpoint), 409 (the id already holds something else, or the report names a
// video the server does not hold) or 413 (over 2,900,000 bytes of JSON or 10 MiB of video).
package ee.daltero.app.standin

import com.google.firebase.auth.FirebaseAuth
import ee.daltero.app.standin.StandInServer.sha256
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object FeedbackServer {
  class Report(val uid: String, val kind: String, val id: String, val body: String)
  class Video(val uid: String, val id: String, val sha256: String, val bytes: ByteArray)

  private const val MAX_REPORT = 2_900_000
  private const val MAX_VIDEO = 10 * 1024 * 1024
  private val idPattern = Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
  private val hashPattern = Regex("[a-f0-9]{64}")

  /** Accepted reports, in the order they came. */
  val reports = CopyOnWriteArrayList<Report>()
  val videos = ConcurrentHashMap<String, Video>()
  /** Accounts disabled on the server side: their tokens are refused as Firebase refuses a disabled user's. */
  val disabled: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Serves feedback.example from now on, holding nothing yet. */
  fun serve() {
    reports.clear()
    videos.clear()
    disabled.clear()
    StandInServer.route("feedback.example", ::handle)
  }

  private fun handle(exchange: HttpExchange) {
    fun answer(status: Int, json: JSONObject) = StandInServer.json(exchange, status, json.toString())
    fun refuse(status: Int, code: String) = StandInServer.refuse(exchange, status, code)
    val path = exchange.requestURI.path
    if (exchange.requestMethod != "POST" || path !in setOf("/api/feedback", "/api/admin/feedback", "/api/feedback/video")) {
      return refuse(404, "not_found")
    }
    val uid = StandInServer.caller(exchange)?.takeIf { it !in disabled } ?: return refuse(401, "auth_invalid")
    val video = path == "/api/feedback/video"
    val limit = if (video) MAX_VIDEO else MAX_REPORT
    if ((exchange.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0L) > limit) return refuse(413, "too_large")
    val body = ByteArrayOutputStream()
    exchange.requestBody.use { input ->
      val chunk = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(chunk)
        if (read < 0) break
        if (body.size() + read > limit) return refuse(413, "too_large")
        body.write(chunk, 0, read)
      }
    }
    val bytes = body.toByteArray()
    val type = exchange.requestHeaders.getFirst("Content-Type")
    if (video) {
      val id = exchange.requestHeaders.getFirst("X-Feedback-Id").orEmpty()
      val hash = exchange.requestHeaders.getFirst("X-Video-Sha256").orEmpty()
      if (type != "video/mp4" || !idPattern.matches(id) || !hashPattern.matches(hash) || bytes.isEmpty() || sha256(bytes) != hash) {
        return refuse(400, "invalid")
      }
      synchronized(videos) {
        val held = videos[id]
        if (held != null && (held.uid != uid || held.sha256 != hash)) return refuse(409, "conflict")
        videos[id] = Video(uid, id, hash, bytes)
      }
      return answer(200, JSONObject().put("id", id).put("sha256", hash).put("bytes", bytes.size))
    }
    val kind = if (path == "/api/admin/feedback") "admin" else "user"
    if (kind == "admin" && FirebaseAuth.claimsOf(uid)["admin"] != true) return refuse(403, "forbidden")
    val text = String(bytes, Charsets.UTF_8)
    val report = try {
      check(type == "application/json")
      val json = JSONObject(text)
      val report = if (kind == "user") {
        check(json.keys().asSequence().toSet() == setOf("action", "report") && json.getString("action") == "send")
        json.getJSONObject("report")
      } else {
        json
      }
      val fields = if (kind == "user") setOf("schema", "id", "screen", "version", "text", "images", "video") else setOf("schema", "id", "screen", "version", "text", "image")
      check(report.keys().asSequence().all { it in fields } && report.getInt("schema") == 1 && idPattern.matches(report.getString("id")))
      check(report.getString("text").isNotBlank() && report.getString("text").length <= 12_000)
      report
    } catch (_: Exception) {
      return refuse(400, "invalid")
    }
    val id = report.getString("id")
    synchronized(reports) {
      reports.firstOrNull { it.id == id }?.let {
        // The same report sent again (its answer was lost) is saved already; anything else under its id conflicts.
        return if (it.uid == uid && it.kind == kind && it.body == text) answer(200, JSONObject().put("id", id).put("saved", true))
        else refuse(409, "conflict")
      }
      report.optJSONObject("video")?.let { named ->
        val held = videos[id]
        if (held == null || held.uid != uid || held.sha256 != named.optString("sha256") || held.bytes.size != named.optInt("bytes")) {
          return refuse(409, "video_missing")
        }
      }
      reports.add(Report(uid, kind, id, text))
    }
    answer(200, JSONObject().put("id", id).put("saved", true))
  }
}
