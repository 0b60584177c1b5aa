/*
 * Keeps a per-user queue of feedback reports in one JSON file and sends them one at a time over
 * HTTPS when the network policy allows it. Every public operation runs on the single-thread `io`
 * executor, so each file read, change and write is serialized against the others and against
 * `sendOne`. Each operation reads and validates the whole file, changes the JSON tree, writes it
 * back atomically, then reschedules the background job and may start `pump`. `start` must run
 * first, because it sets `app`, which file access and scheduling need. Daily counters reset at UTC
 * midnight.
 */
package ee.daltero.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object FeedbackOutbox {
  /**
   * Used both as the largest allowed file size and as the daily byte budget for transfers: 24 ×
   * 1024 × 1024 = 25,165,824 bytes.
   */
  private const val MAX_STORAGE = 24 * 1024 * 1024
  /**
   * Fixed job id, so each `schedule` call replaces the previously pending job instead of adding
   * another one.
   */
  private const val JOB = 7241
  private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
  private lateinit var app: Context
  /**
   * A single worker thread, which is what keeps concurrent enqueue, edit and send calls from
   * overwriting each other's file writes.
   */
  private val io = Executors.newSingleThreadExecutor()
  /**
   * True while a `sendOne` task is queued or running, so `pump` never queues two sends.
   */
  private val running = AtomicBoolean(false)
  /**
   * Volatile so that `stop` on another thread sees the connection that `sendOne` opened and can
   * disconnect it.
   */
  @Volatile private var activeConnection: HttpsURLConnection? = null
  /**
   * Runs the hard deadlines that disconnect a request even while it is blocked inside a stream
   * call.
   */
  private val deadlines = Executors.newSingleThreadScheduledExecutor()

  data class Link(val online: Boolean, val metered: Boolean, val roaming: Boolean) {
    fun json() = JSONObject().put("online", online).put("metered", metered).put("roaming", roaming)
  }

  /**
   * The code becomes the promise rejection code, for example "capacity", "conflict" or
   * "auth_invalid".
   */
  class Failure(val code: String) : Exception(code)
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Set by `stop` and cleared by `pump`; `sendOne` checks it between steps and returns early.
   */
  @Volatile private var stopped = false
  /**
   * Invoked on the main thread after every successful write and after every auth state change.
   */
  var changed: (() -> Unit)? = null

  /**
   * The file lives in the no-backup directory; AtomicFile keeps a ".bak" sibling during writes,
   * which `read` also inspects.
   */
  private fun file() = AtomicFile(File(app.noBackupFilesDir, "feedback-outbox-v1.json"))
  /**
   * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, the same form that is
   * stored in "hash".
   */
  private fun digest(value: String) =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

  /**
   * Throws unless the given uid is non-empty and still belongs to the signed-in user. Callers
   * repeat it after slow steps, so a sign-out or account switch aborts the operation before it
   * writes or resolves.
   */
  private fun identity(uid: String) {
    if (uid.isEmpty() || auth.currentUser?.uid != uid) throw Failure("auth_invalid")
  }

  /**
   * A missing network, missing capabilities or any exception all yield offline, metered and
   * roaming, the most restrictive answer.
   */
  fun link(): Link {
    return try {
      val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network = manager.activeNetwork ?: return Link(false, true, true)
      val capabilities = manager.getNetworkCapabilities(network) ?: return Link(false, true, true)
      // Online needs both internet and validated connectivity, so a captive portal counts as
      // offline.
      val online = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      val metered = manager.isActiveNetworkMetered
      val wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
      // On API 28 and later, roaming is read from the NOT_ROAMING capability, and Wi-Fi or
      // Ethernet never count as roaming. On older releases every network other than Wi-Fi or
      // Ethernet counts as roaming.
      val roaming = if (Build.VERSION.SDK_INT >= 28) {
        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) && !wifi
      } else {
        !wifi
      }
      Link(online, metered, roaming)
    } catch (_: Exception) {
      Link(false, true, true)
    }
  }

  /**
   * Synchronized and returns at once when `app` is already set, so repeated calls register the
   * callback and the auth listener only once.
   */
  @Synchronized fun start(ctx: Context) {
    if (::app.isInitialized) return
    app = ctx.applicationContext
    try {
      val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      manager.registerDefaultNetworkCallback(FeedbackNetworkCallback())
    } catch (_: Exception) { }
    auth.addAuthStateListener { schedule(); notifyChange() }
    schedule()
  }

  internal fun notifyChange() {
    handler.post { changed?.invoke() }
  }

  /**
   * Adapts a callback to the Promise interface. Resolve passes the first argument as a string, and
   * reject reads the "code" entry when the first argument is a map, falling back to "storage".
   * Both post to the main thread.
   */
  private fun nativePromise(done: (String?, String?) -> Unit) = PromiseImpl(
    { args -> handler.post { done(args.firstOrNull()?.toString(), null) } },
    { args ->
      val code = (args.firstOrNull() as? ReadableMap)?.getString("code") ?: "storage"
      handler.post { done(null, code) }
    }
  )

  fun enqueueNative(uid: String, kind: String, raw: String, done: (String?, String?) -> Unit) =
    enqueue(uid, kind, raw, nativePromise(done))

  fun inspectNative(uid: String, done: (String?, String?) -> Unit) = inspect(uid, nativePromise(done))
  fun approveNative(uid: String, id: String, mode: String, done: (String?, String?) -> Unit) =
    approve(uid, id, mode, nativePromise(done))
  fun retryNative(uid: String, id: String, done: (String?, String?) -> Unit) =
    retry(uid, id, nativePromise(done))

  /**
   * When neither the file nor its backup exists, returns a fresh empty root with zeroed counters.
   * Otherwise it checks the sizes before loading, then validates every row and throws "storage" on
   * the first row it cannot use.
   */
  private fun read(): JSONObject {
    val file = file()
    val backup = File(file.baseFile.path + ".bak")
    val exists = file.baseFile.exists() || backup.exists()
    if (!exists) {
      return JSONObject().put("schema", 1).put("reports", JSONArray())
        .put("day", "").put("bytes", 0).put("mobileBytes", 0).put("attempts", 0)
    }
    // Both files are size-checked because AtomicFile may read the backup instead of the base file.
    val largest = maxOf(file.baseFile.length(), backup.length())
    if (largest > MAX_STORAGE) throw Failure("storage")
    val bytes = file.readFully()
    if (bytes.size > MAX_STORAGE) throw Failure("storage")
    val root = JSONObject(String(bytes))
    // Only schema 1 is accepted, with at most 128 rows, which matches the eviction limit in
    // `enqueue`.
    if (root.optInt("schema") != 1 || root.getJSONArray("reports").length() > 128) {
      throw Failure("storage")
    }
    val reports = root.getJSONArray("reports")
    for (index in 0 until reports.length()) {
      val report = reports.getJSONObject(index)
      // Older rows without "transferBytes" fall back to "bytes". The transfer limit of 13,385,760
      // is the 2,900,000-byte body limit plus 10,485,760 bytes.
      val fieldsAreUsable =
        report.optString("uid").length in 1..128 &&
        report.optString("kind") in setOf("user", "admin") &&
        report.optString("state") in setOf("queued", "sent", "discarded", "auth", "feature_off", "rejected") &&
        report.optInt("bytes") in 2..2_900_000 &&
        report.optLong("transferBytes", report.optLong("bytes")) in 2L..13_385_760L &&
        FeedbackPending.hashPattern.matches(report.optString("hash"))
      if (!fieldsAreUsable) throw Failure("storage")
      // Rows that are sent or discarded skip the payload check, since a successful send removes
      // "payload".
      if (report.getString("state") !in setOf("sent", "discarded")) {
        val payload = report.getString("payload").toByteArray()
        if (payload.size != report.getInt("bytes") || digest(report.getString("payload")) != report.getString("hash")) {
          throw Failure("storage")
        }
      }
    }
    return root
  }

  /**
   * Refuses with "capacity" when the serialized tree exceeds 24 MiB or less than 48 MiB of space
   * remains. The `failWrite` call in the catch block discards the partial write and leaves the
   * previous file intact.
   */
  private fun write(root: JSONObject) {
    val bytes = root.toString().toByteArray()
    if (bytes.size > MAX_STORAGE || app.noBackupFilesDir.usableSpace < 48 * 1024 * 1024) {
      throw Failure("capacity")
    }
    val file = file()
    val stream = file.startWrite()
    try {
      stream.write(bytes)
      file.finishWrite(stream)
    } catch (error: Exception) {
      file.failWrite(stream)
      throw error
    }
    notifyChange()
  }

  /**
   * Uses a UTC date, so every device starts a new counting day at the same instant.
   */
  private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }.format(Date())

  /**
   * Resets the root's daily bytes, mobile bytes and attempt counters once the stored day differs
   * from today.
   */
  private fun day(root: JSONObject) {
    if (root.optString("day") != today()) {
      root.put("day", today()).put("bytes", 0).put("mobileBytes", 0).put("attempts", 0)
    }
  }

  /**
   * An approval counts only before its expiry and only while "approvalHash" equals the current
   * hash, so any change to the payload voids it. Only "mobile" and "roaming" are returned.
   */
  private fun approval(report: JSONObject): String? {
    if (
      report.optLong("approvalUntil") > System.currentTimeMillis() &&
      report.optString("approvalHash") == report.getString("hash") &&
      report.optString("approval") in setOf("mobile", "roaming")
    ) return report.optString("approval")
    return null
  }

  private fun transfer(report: JSONObject) = report.optLong("transferBytes", report.getLong("bytes"))

  /**
   * Passes the current link, the report's transfer size, today's mobile bytes and any valid
   * approval to the shared policy. Callers look for "send", "mobile" and "roaming" in the result.
   */
  private fun decision(root: JSONObject, report: JSONObject): String {
    val current = link()
    return FeedbackTransferPolicy.decision(
      current.online,
      current.metered,
      current.roaming,
      transfer(report),
      root.optLong("mobileBytes"),
      approval(report)
    )
  }

  /**
   * Returns without doing anything before `start`. Otherwise it computes how long the job must
   * wait and which network type it needs, from the signed-in user's queued reports only. Every
   * error is swallowed.
   */
  fun schedule(delay: Long = 0) {
    if (!::app.isInitialized) return
    io.execute {
      try {
        val root = read()
        day(root)
        val uid = auth.currentUser?.uid ?: return@execute
        val reports = root.getJSONArray("reports")
        val pending = (0 until reports.length()).map { reports.getJSONObject(it) }
          .filter { it.optString("uid") == uid && it.optString("state") == "queued" }
          // Admin reports wait, unscheduled and unsent, while the owner gate is shut.
          .filter { it.optString("kind") != "admin" || FeedbackOwner.allowed() }
        if (pending.isEmpty()) return@execute
        val now = System.currentTimeMillis()
        // Milliseconds until the next UTC midnight: at 23:00 UTC, now % 86,400,000 is 82,800,000,
        // which gives 3,600,000 ms (one hour).
        val fallback = 86_400_000L - now % 86_400_000L
        // The queue is blocked for the rest of the day after 12 send attempts in total or once the
        // daily byte budget is used up.
        val blocked = root.optInt("attempts") >= 12 || root.optLong("bytes") >= MAX_STORAGE
        // Skips reports that already had 3 attempts today and reports that would push the day's
        // bytes past the cap.
        val candidates = pending.filter {
          (it.optString("day") != today() || it.optInt("attempts") < 3) &&
          root.optLong("bytes") + transfer(it) <= MAX_STORAGE
        }
        // Waits for the soonest "nextAt" among the candidates, clamped to zero when it is overdue,
        // or until midnight when nothing can go today.
        val wait = if (blocked || candidates.isEmpty()) fallback
        else candidates.minOf { (it.optLong("nextAt") - now).coerceAtLeast(0L) }
        // Reports that only wait for a mobile or roaming approval need an unmetered network.
        val anyNetwork = pending.any { decision(root, it) !in setOf("mobile", "roaming") }
        // The job is persisted and never runs before the larger of the caller's delay and the
        // computed wait; its backoff starts at 15 minutes and grows exponentially.
        val builder = JobInfo.Builder(JOB, ComponentName(app, FeedbackOutboxJob::class.java))
          .setRequiredNetworkType(if (anyNetwork) JobInfo.NETWORK_TYPE_ANY else JobInfo.NETWORK_TYPE_UNMETERED)
          .setPersisted(true)
          .setMinimumLatency(maxOf(delay, wait))
          .setBackoffCriteria(900_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(builder.build())
      } catch (_: Exception) { }
    }
  }

  /**
   * Validates the caller, the kind and the envelope, then either returns the stored state for a
   * duplicate or appends a new queued row. It resolves with the transfer decision, so the caller
   * learns whether an approval is needed.
   */
  fun enqueue(uid: String, kind: String, raw: String, p: Promise) {
    io.execute {
      val code = try {
        identity(uid)
        if (kind !in setOf("user", "admin") || (kind == "admin" && !FeedbackOwner.allowed())) {
          throw Failure("auth_invalid")
        }
        // Kotlin encodes with UTF-8 by default, so this limit counts bytes, not characters.
        val length = raw.toByteArray().size
        if (length !in 2..2_900_000) throw Failure("invalid")
        var envelope = JSONObject(raw)
        // A user request arrives wrapped, as {"action":"send","report":{…}}, and only the inner
        // report is checked from here on. An admin request is the report itself.
        if (kind == "user") {
          if (envelope.keys().asSequence().any { it !in setOf("action", "report") } || envelope.optString("action") != "send") {
            throw Failure("invalid")
          }
          envelope = envelope.getJSONObject("report")
        }
        val id = envelope.getString("id")
        if (!FeedbackPending.idPattern.matches(id) || envelope.optInt("schema") != 1) throw Failure("invalid")
        // Text that is blank after trimming, or longer than 12,000 characters, is rejected.
        if (envelope.optString("text").trim().isEmpty() || envelope.optString("text").length > 12_000) {
          throw Failure("invalid")
        }
        val allowed = if (kind == "user") {
          setOf("schema", "id", "screen", "version", "text", "images", "video")
        } else {
          setOf("schema", "id", "screen", "version", "text", "image")
        }
        if (envelope.keys().asSequence().any { it !in allowed }) {
          throw Failure("invalid")
        }
        // Only user reports may carry a video. The descriptor must have exactly the keys "sha256",
        // "bytes" and "mime", with the type "video/mp4", and the file check must pass or the call
        // fails with "media_missing".
        val video = if (kind == "user") envelope.optJSONObject("video") else null
        if (video != null) {
          if (
            video.keys().asSequence().toSet() != setOf("sha256", "bytes", "mime") ||
            video.optString("mime") != "video/mp4"
          ) throw Failure("invalid")
          try {
            FeedbackVideoFiles.inspect(
              app,
              uid,
              id,
              video.getString("sha256"),
              video.getInt("bytes")
            )
          } catch (_: Exception) {
            throw Failure("media_missing")
          }
        }

        val root = read()
        day(root)
        val reports = root.getJSONArray("reports")
        val hash = digest(raw)
        // A row with the same uid and id but another kind is a conflict. With the same kind,
        // identical bytes resolve with the stored state, which makes retries of one submission
        // harmless, and different bytes are a conflict.
        var saved: JSONObject? = null
        for (index in 0 until reports.length()) {
          val report = reports.getJSONObject(index)
          if (report.optString("uid") == uid && report.optString("id") == id) {
            if (report.optString("kind") != kind) throw Failure("conflict")
            saved = report
          }
        }
        saved?.let {
          if (it.getString("hash") != hash) throw Failure("conflict")
          p.resolve(it.getString("state"))
          return@execute
        }
        // At most 20 rows may be unsent at once, and the serialized rows plus the new body must
        // fit in 20 × 1,024 × 1,024 = 20,971,520 bytes.
        val unsent = (0 until reports.length()).count {
          reports.getJSONObject(it).optString("state") !in setOf("sent", "discarded")
        }
        if (unsent >= 20 || (reports.toString().toByteArray().size + length) > 20 * 1_024 * 1_024) {
          throw Failure("capacity")
        }
        // At 128 rows the oldest sent row is dropped to make room; when no row is sent, the call
        // fails with "capacity".
        if (reports.length() >= 128) {
          val sentIndex = (0 until reports.length()).firstOrNull {
            reports.getJSONObject(it).optString("state") == "sent"
          } ?: throw Failure("capacity")
          reports.remove(sentIndex)
        }
        identity(uid)
        // Transfer size is the body plus the video, for example 50,000 + 4,000,000 = 4,050,000
        // bytes. A "nextAt" of 0 makes the row due at once.
        val report = JSONObject()
          .put("uid", uid)
          .put("kind", kind)
          .put("id", id)
          .put("payload", raw)
          .put("hash", hash)
          .put("bytes", length)
          .put("transferBytes", length.toLong() + (video?.getInt("bytes") ?: 0))
          .put("summary", envelope.optString("text").take(160))
          .put("state", "queued")
          .put("createdAt", System.currentTimeMillis())
          .put("nextAt", 0)
          .put("attempts", 0)
          .put("day", today())
          .put("delivery", "local")
        reports.put(report)
        write(root)
        schedule()
        pump()
        // `pump` only queues its task on `io`, so this resolve happens before any send attempt
        // starts.
        p.resolve(decision(root, report))
        return@execute
      } catch (error: Failure) {
        error.code
      } catch (_: Exception) {
        "storage"
      }
      // Reached only through a caught error; the message is fixed and the code tells the causes
      // apart.
      p.reject(code, "Feedback queue unavailable")
    }
  }

  fun inspect(uid: String, p: Promise) {
    inspectSnapshot(uid, p, null)
  }

  fun inspectPreviews(uid: String, ids: String, p: Promise) {
    inspectSnapshot(uid, p, ids)
  }

  /**
   * Builds a public list of the user's rows without their payloads. A queued row shows
   * "retry_later" after 3 attempts today and otherwise the current transfer decision. Thumbnails
   * are produced only when ids were requested, and all of them draw on one shared budget.
   */
  private fun inspectSnapshot(uid: String, p: Promise, requested: String?) {
    io.execute {
      val code = try {
        identity(uid)
        val selected = requested?.let {
          try {
            FeedbackQueuePreview.ids(it)
          } catch (_: Exception) {
            throw Failure("invalid")
          }
        } ?: emptySet()
        val root = read()
        day(root)
        val reports = root.getJSONArray("reports")
        val public = JSONArray()
        val previewBudget = FeedbackQueuePreview.Budget()
        for (index in 0 until reports.length()) {
          val report = reports.getJSONObject(index)
          if (report.optString("uid") != uid) continue
          val state = report.getString("state")
          val row = JSONObject()
            .put("id", report.getString("id"))
            .put("kind", report.getString("kind"))
            .put("bytes", transfer(report))
            .put("summary", report.optString("summary"))
            .put("createdAt", report.getLong("createdAt"))
            .put(
              "state",
              if (state == "queued") {
                if (report.optInt("attempts") >= 3 && report.optString("day") == today()) {
                  "retry_later"
                } else {
                  decision(root, report)
                }
              } else {
                state
              }
            )
          if (FeedbackPending.editable(report)) row.put("localHash", report.getString("hash"))
          if (requested != null) {
            // Checked again for each row because making a thumbnail can take time.
            identity(uid)
            val preview = if (
              report.optString("kind") == "user" &&
              state !in setOf("sent", "discarded") &&
              report.getString("id") in selected
            ) {
              FeedbackQueuePreview.thumbnail(
                "user",
                report.getString("payload"),
                previewBudget
              )
            } else {
              null
            }
            // When previews were requested, every row gets a "thumbnail" key, which is JSON null
            // when the row has no preview.
            row.put("thumbnail", preview ?: JSONObject.NULL)
          }
          public.put(row)
        }
        identity(uid)
        p.resolve(public.toString())
        return@execute
      } catch (error: Failure) {
        error.code
      } catch (_: Exception) {
        "storage"
      }
      p.reject(code, "Feedback queue unavailable")
    }
  }

  fun pending(uid: String, id: String, hash: String, p: Promise) =
    localPending(uid, p) { FeedbackPending.read(it, uid, id, hash).toString() }

  fun editPending(uid: String, id: String, hash: String, text: String, p: Promise) =
    localPending(uid, p) {
      // The edited tree is written only after the user is confirmed again, then the job is
      // rescheduled and a send is tried.
      val result = FeedbackPending.edit(it, uid, id, hash, text)
      identity(uid)
      write(it)
      schedule()
      pump()
      result.toString()
    }

  fun discardPending(uid: String, id: String, hash: String, p: Promise) =
    localPending(uid, p) {
      FeedbackPending.discard(it, uid, id, hash)
      identity(uid)
      write(it)
      schedule()
      true
    }

  /**
   * Runs a read-and-modify task on `io` against a freshly read tree. A plain exception whose
   * message is "invalid", "capacity" or "conflict" keeps that message as its code; any other
   * becomes "storage".
   */
  private fun localPending(uid: String, p: Promise, task: (JSONObject) -> Any?) {
    io.execute {
      val code = try {
        identity(uid)
        val result = task(read())
        identity(uid)
        p.resolve(result)
        return@execute
      } catch (error: Failure) {
        error.code
      } catch (error: Exception) {
        error.message?.takeIf { it in setOf("invalid", "capacity", "conflict") } ?: "storage"
      }
      p.reject(code, "Feedback queue unavailable")
    }
  }

  /**
   * Grants a 24-hour approval for mobile or roaming data on the matching queued row, bound to its
   * current hash. Fails with "invalid" for an unknown mode or when no queued row matches.
   */
  fun approve(uid: String, id: String, mode: String, p: Promise) {
    io.execute {
      val code = try {
        identity(uid)
        if (mode !in setOf("mobile", "roaming")) throw Failure("invalid")
        val root = read()
        val reports = root.getJSONArray("reports")
        var changed = false
        for (index in 0 until reports.length()) {
          val report = reports.getJSONObject(index)
          if (
            report.optString("uid") == uid &&
            report.optString("id") == id &&
            report.optString("state") == "queued"
          ) {
            report.put("approval", mode)
              .put("approvalHash", report.getString("hash"))
              .put("approvalUntil", System.currentTimeMillis() + 86_400_000L)
            changed = true
          }
        }
        if (!changed) throw Failure("invalid")
        identity(uid)
        write(root)
        schedule()
        pump()
        p.resolve(true)
        return@execute
      } catch (error: Failure) {
        error.code
      } catch (_: Exception) {
        "storage"
      }
      p.reject(code, "Feedback queue unavailable")
    }
  }

  /**
   * The compare-and-set lets only one send task be queued at a time; a caller that loses it gets
   * `done` at once on its own thread. After the send task the flag is released, the job is
   * rescheduled and `done` runs on the `io` thread.
   */
  fun pump(done: (() -> Unit)? = null) {
    if (!running.compareAndSet(false, true)) {
      done?.invoke()
      return
    }
    stopped = false
    io.execute {
      try {
        sendOne()
      } catch (_: Exception) {
      } finally {
        running.set(false)
        schedule()
        done?.invoke()
      }
    }
  }

  /**
   * Requeues only rows that stopped for "auth" or "feature_off", making them due at once. Rejected
   * rows stay rejected.
   */
  fun retry(uid: String, id: String, p: Promise) {
    io.execute {
      val code = try {
        identity(uid)
        val root = read()
        val reports = root.getJSONArray("reports")
        var changed = false
        for (index in 0 until reports.length()) {
          val report = reports.getJSONObject(index)
          if (
            report.optString("uid") == uid &&
            report.optString("id") == id &&
            report.optString("state") in setOf("auth", "feature_off")
          ) {
            report.put("state", "queued").put("nextAt", 0)
            changed = true
          }
        }
        if (!changed) throw Failure("invalid")
        identity(uid)
        write(root)
        schedule()
        pump()
        p.resolve(true)
        return@execute
      } catch (error: Failure) {
        error.code
      } catch (_: Exception) {
        "storage"
      }
      p.reject(code, "Feedback queue unavailable")
    }
  }

  /**
   * Disconnecting makes a blocked stream call in `sendOne` throw, and the flag stops it at its
   * next check.
   */
  fun stop() {
    stopped = true
    activeConnection?.disconnect()
  }

  /**
   * Picks the first due, eligible row and records the attempt before any network work. It then
   * uploads the video if there is one, posts the JSON report, and maps the HTTP status to a final
   * state or leaves the row queued.
   */
  private fun sendOne() {
    val root = read()
    day(root)
    val reports = root.getJSONArray("reports")
    val uid = auth.currentUser?.uid ?: return
    val now = System.currentTimeMillis()
    var item: JSONObject? = null
    for (index in 0 until reports.length()) {
      val report = reports.getJSONObject(index)
      // A row's own attempt count restarts on a new day, so the per-row limit of 3 is per UTC day.
      if (report.optString("day") != today()) report.put("day", today()).put("attempts", 0)
      if (
        report.optString("uid") == uid &&
        report.optString("state") == "queued" &&
        (report.optString("kind") != "admin" || FeedbackOwner.allowed()) &&
        report.optLong("nextAt") <= now &&
        report.optInt("attempts") < 3 &&
        root.optInt("attempts") < 12 &&
        root.optLong("bytes") + transfer(report) <= MAX_STORAGE &&
        decision(root, report) == "send"
      ) {
        item = report
        break
      }
    }
    val report = item ?: return
    if (stopped || (report.getString("kind") == "admin" && !FeedbackOwner.allowed())) return
    val body = report.getInt("bytes")
    val transferBytes = transfer(report)
    if (root.optInt("attempts") >= 12 || root.optLong("bytes") + transferBytes > MAX_STORAGE) {
      // Sets the job's minimum latency to one full day.
      schedule(86_400_000L)
      return
    }
    val requestBody = report.getString("payload")
    // The payload must still match its stored hash before it is sent.
    if (digest(requestBody) != report.getString("hash")) throw Failure("storage")
    val video = if (report.optString("kind") == "user") {
      JSONObject(requestBody).getJSONObject("report").optJSONObject("video")
    } else {
      null
    }
    // A video file that is missing or does not match marks the row "rejected" and saves it,
    // without spending an attempt.
    val videoFile = video?.let {
      try {
        FeedbackVideoFiles.inspect(
          app,
          uid,
          report.getString("id"),
          it.getString("sha256"),
          it.getInt("bytes")
        )
      } catch (_: Exception) {
        report.put("state", "rejected")
        write(root)
        return
      }
    }
    // The attempt is saved before the request so that a crash or kill still counts it. Retry is
    // delayed 15 minutes, for example from 1,000,000 to 1,900,000 ms.
    report.put("delivery", "attempted").put("attempts", report.optInt("attempts") + 1).put("nextAt", now + 15 * 60_000L)
    root.put("attempts", root.optInt("attempts") + 1).put("bytes", root.optLong("bytes") + transferBytes)
    val observedMobile = root.optLong("mobileBytes")
    val observedLink = link()
    // The transfer counts toward mobile data only when the link reports metered.
    if (observedLink.metered) root.put("mobileBytes", observedMobile + transferBytes)
    write(root)
    identity(uid)

    var connection: HttpsURLConnection? = null
    var deadline: ScheduledFuture<*>? = null
    try {
      // Waits at most 10 seconds for the ID token; a null token is treated as invalid auth, and a
      // timeout escapes to `pump`.
      val token = Tasks.await(auth.currentUser!!.getIdToken(false), 10, TimeUnit.SECONDS).token
            ?: throw Failure("auth_invalid")
      identity(uid)
      if (stopped) return
      // The policy is checked again on a copy whose mobile total leaves out this attempt's own
      // charge, so the transfer is not counted against itself.
      val current = JSONObject(root.toString()).put("mobileBytes", observedMobile)
      if (decision(current, report) != "send") return
      if (report.getString("kind") == "admin" && !FeedbackOwner.allowed()) return

      val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network = manager.activeNetwork ?: return
      val capabilities = manager.getNetworkCapabilities(network) ?: return
      // Here "metered" comes from the capability of the exact network used for the request, which
      // can differ from the earlier reading of the active network.
      val networkMetered = !capabilities.hasCapability(
        NetworkCapabilities.NET_CAPABILITY_NOT_METERED
      )
      val networkWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
      val networkRoaming = if (Build.VERSION.SDK_INT >= 28) {
        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) && !networkWifi
      } else {
        !networkWifi
      }
      // This check passes validation alone as the online flag for the network the request will
      // use.
      if (
        FeedbackTransferPolicy.decision(
          capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
          networkMetered,
          networkRoaming,
          transferBytes,
          observedMobile,
          approval(report)
        ) != "send"
      ) return
      // The network turned out metered after the first check, so count this transfer as mobile data.
      if (networkMetered && !observedLink.metered) {
        root.put("mobileBytes", observedMobile + transferBytes)
        write(root)
        identity(uid)
      }
      if (stopped) return

      // The video goes first, on its own connection, with a 90-second hard deadline that covers
      // the whole upload and response.
      if (video != null && videoFile != null) {
        val upload = network.openConnection(
          URL("https://feedback.example/api/feedback/video")
        ) as HttpsURLConnection
        connection = upload
        activeConnection = upload
        val timer = deadlines.schedule(Runnable { upload.disconnect() }, 90, TimeUnit.SECONDS)
        deadline = timer
        upload.instanceFollowRedirects = false
        upload.connectTimeout = 8_000
        upload.readTimeout = 90_000
        upload.requestMethod = "POST"
        upload.doOutput = true
        upload.setFixedLengthStreamingMode(videoFile.length())
        upload.setRequestProperty("Authorization", "Bearer $token")
        upload.setRequestProperty("Content-Type", "video/mp4")
        upload.setRequestProperty("X-Feedback-Id", report.getString("id"))
        upload.setRequestProperty("X-Video-Sha256", video.getString("sha256"))
        upload.setRequestProperty("Accept-Encoding", "identity")
        videoFile.inputStream().use { input ->
          upload.outputStream.use { output -> input.copyTo(output, 16 * 1024) }
        }
        val uploadStatus = upload.responseCode
        upload.disconnect()
        timer.cancel(false)
        deadline = null
        activeConnection = null
        identity(uid)
        // 404, 401/403 and 400/409/413/507 set a final state and are saved. Any other failure
        // returns with the row still queued, due again at "nextAt".
        if (uploadStatus != 200) {
          when (uploadStatus) {
            404 -> report.put("state", "feature_off")
            401, 403 -> report.put("state", "auth")
            400, 409, 413, 507 -> report.put("state", "rejected")
          }
          if (uploadStatus in setOf(401, 403, 400, 404, 409, 413, 507)) {
            write(root)
          }
          return
        }
      }

      val endpoint = URL(
        if (report.getString("kind") == "admin") {
          "https://feedback.example/api/admin/feedback"
        } else {
          "https://feedback.example/api/feedback"
        }
      )
      val request = network.openConnection(endpoint) as HttpsURLConnection
      connection = request
      activeConnection = request
      // A 45-second hard deadline covers connecting, writing and waiting for the status.
      deadline = deadlines.schedule(Runnable { request.disconnect() }, 45, TimeUnit.SECONDS)
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 8_000
      connection.readTimeout = 12_000
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setFixedLengthStreamingMode(body)
      connection.setRequestProperty("Authorization", "Bearer $token")
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Accept-Encoding", "identity")

      connection.outputStream.use { it.write(requestBody.toByteArray()) }

      // A 200 body is read in 1 KB chunks and fails with "unavailable" beyond 4,096 bytes or 45
      // seconds.
      val started = System.currentTimeMillis()
      val status = connection.responseCode
      val response = if (status == 200) connection.inputStream.use { input ->
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(1024)
        while (true) {
          if (System.currentTimeMillis() - started > 45_000) throw Failure("unavailable")
          val read = input.read(chunk)
          if (read < 0) break
          if (output.size() + read > 4096) throw Failure("unavailable")
          output.write(chunk, 0, read)
        }
        output.toByteArray()
      } else null
      identity(uid)
      if (status == 200) {
        // Success needs the server to echo the report id and "saved": true. The payload is then
        // dropped, which `read` allows for sent rows.
        val result = JSONObject(String(response ?: ByteArray(0)))
        if (result.optString("id") != report.getString("id") || !result.optBoolean("saved")) {
          throw Failure("unavailable")
        }
        report.put("state", "sent").put("sentAt", System.currentTimeMillis())
        report.remove("payload")
      } else if (status in setOf(401, 403)) {
        report.put("state", "auth")
      } else if (status == 404) {
        report.put("state", "feature_off")
      } else if (status in setOf(400, 409, 413)) {
        report.put("state", "rejected")
      }
      // Any other status keeps the row queued, but the tree is written anyway.
      write(root)
      // The local video is removed only after a confirmed send; errors during removal are ignored.
      if (status == 200 && video != null) {
        try {
          FeedbackVideoFiles.delete(
            app,
            uid,
            report.getString("id"),
            video.getString("sha256"),
            video.getInt("bytes")
          )
        } catch (_: Exception) { }
      }
    } catch (error: Failure) {
      // An auth failure marks the row "auth" only if the same user is still signed in. Other
      // Failure codes, such as "unavailable", leave it queued.
      if (error.code == "auth_invalid" && auth.currentUser?.uid == uid) {
        report.put("state", "auth")
        write(root)
      }
    } finally {
      // Runs on every exit path: cancels any deadline, closes the connection, clears the shared
      // reference and notifies listeners.
      deadline?.cancel(false)
      connection?.disconnect()
      activeConnection = null
      notifyChange()
    }
  }
}
