/*
 * Exposes an "AccountSync" module to React Native JavaScript. It sends a user's sync requests to
 * an HTTPS endpoint with a Firebase ID token and keeps a per-account cache of media files named by
 * content hash. Each promise-based method is handed to task, which runs it on a two-thread pool
 * and turns any SyncError into a rejection code. request checks the user, the body and the network
 * link, reserves mobile-data budget, and rechecks the user and link at every stage before reading
 * a capped reply. The media methods share store, whose quota check and atomic write run under
 * mediaLock, and sign-in changes reach JavaScript as an event.
 */
package ee.daltero.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.AtomicFile
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

class AccountSyncModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {
  private val auth = FirebaseAuth.getInstance()
  /**
   * Two threads match the limit of two in-flight calls enforced by task.
   */
  private val workers = Executors.newFixedThreadPool(2)
  /**
   * Counts calls admitted by task but not yet finished, whether queued or running.
   */
  private val active = AtomicInteger(0)
  /**
   * Serializes store so concurrent calls cannot both pass the quota check or write the same
   * staging file.
   */
  private val mediaLock = Any()
  /**
   * Limits are in bytes: maxMedia is 6 MiB and maxBody is 9 MiB.
   */
  private val maxMedia = 6_291_456
  private val maxBody = 9_437_184
  /**
   * Cache quotas are 64 MiB per account folder and 256 MiB for the whole account-sync-v1 tree.
   */
  private val perAccountCache = 67_108_864L
  private val totalCache = 268_435_456L
  /**
   * Fires on sign-in, sign-out and user switches, and sends a null payload only while a React
   * instance is active.
   */
  private val authListener = FirebaseAuth.AuthStateListener {
    if (ctx.hasActiveReactInstance()) {
      ctx.getJSModule(
        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
      ).emit("DalteroAccountChanged", null)
    }
  }

  init {
    // Stays registered until invalidate removes it.
    auth.addAuthStateListener(authListener)
  }

  // Adds bytes to the daily mobile-data budget kept outside backups.
  private fun reserveMobile(bytes: Long) = synchronized(transferLock) {
    // The file lives in noBackupFilesDir, so a restored backup does not carry over an earlier
    // count.
    val budgetFile = AtomicFile(
      File(ctx.noBackupFilesDir, "sync-mobile-budget-v1.json")
    )
    // Whole days since the epoch in UTC, for example 172_800_000 ms gives day 2.
    val day = System.currentTimeMillis() / 86_400_000L
    // AtomicFile may leave only its .bak copy after an interrupted write, so either file counts as
    // an existing budget.
    val current = if (budgetFile.baseFile.exists() ||
      File("${budgetFile.baseFile.path}.bak").exists()) {
      try {
        val text = budgetFile.openRead().use { input ->
          val output = ByteArrayOutputStream()
          val buffer = ByteArray(1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // A budget file over 4096 bytes is treated as corrupt, like an unreadable one, and
            // every such failure blocks metered transfer with sync_wait_wifi.
            if (output.size() + read > 4096) throw SyncError("sync_wait_wifi")
            output.write(buffer, 0, read)
          }
          output.toString(Charsets.UTF_8.name())
        }
        JSONObject(text)
      } catch (_: Exception) {
        throw SyncError("sync_wait_wifi")
      }
    } else {
      JSONObject()
        .put("day", day)
        .put("used", 0L)
    }
    // A file without a numeric day or used field throws here; task reports that as
    // sync_unavailable rather than sync_wait_wifi.
    val storedDay = current.getLong("day")
    val storedUsed = current.getLong("used")
    // Any failure from the policy, such as a budget that would be exceeded, becomes sync_wait_wifi
    // and nothing is written.
    val next = try {
      SyncTransferPolicy.reservedUsed(
        day,
        storedDay,
        storedUsed,
        bytes
      )
    } catch (_: Exception) {
      throw SyncError("sync_wait_wifi")
    }
    // Kept nullable so failWrite runs only if startWrite returned a stream.
    var output: FileOutputStream? = null
    try {
      output = budgetFile.startWrite()
      output.write(
        JSONObject()
          .put("day", day)
          .put("used", next)
          .toString()
          .toByteArray(Charsets.UTF_8)
      )
      // finishWrite completes the write atomically, so a crash leaves the old count or the new
      // one, never a partial file.
      budgetFile.finishWrite(output)
    } catch (_: Exception) {
      output?.let { budgetFile.failWrite(it) }
      throw SyncError("sync_wait_wifi")
    }
  }

  override fun getName() = "AccountSync"

  /**
   * Called when React tears the module down; shutdownNow interrupts running tasks and drops queued
   * ones.
   */
  override fun invalidate() {
    auth.removeAuthStateListener(authListener)
    workers.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun identity(promise: Promise) {
    // Runs on the caller's thread without task, so it is never refused as busy.
    val uid = auth.currentUser?.uid
    promise.resolve(Arguments.createMap().apply {
      putBoolean("signedIn", uid != null)
      if (uid != null) putString("uid", uid)
    })
  }

  private fun checkedUid(uid: String) {
    // Fails when the UID has the wrong length or is no longer the signed-in user, which catches a
    // sign-out or user switch between steps.
    if (uid.length !in 1..128 ||
      auth.currentUser?.uid != uid) {
      throw SyncError("auth_invalid")
    }
  }

  /**
   * Every promise is settled exactly once: resolved with the block's value or rejected with a
   * SyncError code or sync_unavailable.
   */
  private fun task(promise: Promise, block: () -> Any?) {
    // Increment-then-check admits at most two calls; a third gets sync_busy and its increment is
    // undone.
    if (active.incrementAndGet() > 2) {
      active.decrementAndGet()
      promise.reject("sync_busy", "Sync is busy")
      return
    }
    // After shutdownNow the executor refuses new work, and this catch releases the slot and
    // rejects.
    try {
      workers.execute {
        try { promise.resolve(block()) }
        catch (error: SyncError) { promise.reject(error.code, "Sync unavailable") }
        catch (_: Exception) { promise.reject("sync_unavailable", "Sync unavailable") }
        finally { active.decrementAndGet() }
      }
    } catch (_: Exception) {
      active.decrementAndGet()
      promise.reject("sync_unavailable", "Sync unavailable")
    }
  }

  @ReactMethod
  fun request(uid: String, rawBody: String, promise: Promise) =
    task(promise) {
      checkedUid(uid)
      // Two bytes is the shortest possible JSON object, "{}"; the size is measured in UTF-8 bytes,
      // not characters.
      if (rawBody.toByteArray(Charsets.UTF_8).size !in 2..maxBody) {
        throw SyncError("request_invalid")
      }
      val body = try {
        JSONObject(rawBody)
      } catch (_: Exception) {
        throw SyncError("request_invalid")
      }
      val action = body.optString("action")
      // The body must not carry its own identity or credentials; the bearer token is added only as
      // a header.
      if (action !in setOf(
        "read",
        "write",
        "lookup",
        "upload",
        "download",
        "mediaCheck"
      ) ||
        body.has("uid") || body.has("token") || body.has("authorization")
      ) {
        throw SyncError("request_invalid")
      }
      val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
        as ConnectivityManager
      // The network is captured once so the request is bound to it, and a later change of default
      // network aborts the call.
      val network = manager.activeNetwork ?: throw SyncError("network_offline")
      // This snapshot is the reference value; each later link() result must equal it exactly or
      // the call stops with sync_wait_wifi.
      val linkBeforeToken = FeedbackOutbox.link()
      // On a metered link the response is capped at CONTROL_REPLY (262_144) bytes instead of
      // maxBody, and the reservation covers body plus that cap plus one byte. For example, a
      // 1_000-byte body on mobile reserves 1_000 + 262_144 + 1 = 263_145 bytes.
      val operationLimit = (if (linkBeforeToken.metered) {
        SyncTransferPolicy.CONTROL_REPLY
      } else {
        maxBody
      }).toLong()
      val operationBytes = rawBody.toByteArray(Charsets.UTF_8).size.toLong() +
        operationLimit +
        1L
      // Any answer other than "send" is itself used as the rejection code.
      val decision = SyncTransferPolicy.decision(
        linkBeforeToken.online,
        linkBeforeToken.metered,
        linkBeforeToken.roaming,
        action,
        operationBytes,
        0L
      )
      if (decision != "send") throw SyncError(decision)
      // The reservation is made before the token fetch and the request, so it stays counted even
      // if either later fails.
      if (linkBeforeToken.metered) reserveMobile(operationBytes)
      val user = auth.currentUser ?: throw SyncError("auth_invalid")
      val token = try {
        // Passing false lets Firebase return its cached token while still valid; the wait is
        // capped at 12 seconds.
        Tasks.await(
          user.getIdToken(false),
          12,
          TimeUnit.SECONDS
        ).token
      } catch (_: Exception) {
        throw SyncError("auth_invalid")
      } ?: throw SyncError("auth_invalid")
      // Repeated because the token wait gives time for the account to change.
      checkedUid(uid)
      val requestBody = rawBody.toByteArray(Charsets.UTF_8)
      val linkBeforeRequest = FeedbackOutbox.link()
      if (manager.activeNetwork != network || linkBeforeRequest != linkBeforeToken) {
        throw SyncError("sync_wait_wifi")
      }
      checkedUid(uid)
      val connection = network.openConnection(
        URL("https://app.example/api/sync")
      ) as HttpsURLConnection
      try {
        connection.apply {
          // Redirects are not followed, so the bearer token is sent only to the one endpoint.
          instanceFollowRedirects = false
          connectTimeout = 10_000
          readTimeout = 25_000
          requestMethod = "POST"
          doOutput = true
          // The length is fixed from the UTF-8 bytes, so the connection sends no more and no less
          // than the checked body.
          setFixedLengthStreamingMode(requestBody.size)
          setRequestProperty("Authorization", "Bearer $token")
          setRequestProperty("Content-Type", "application/json; charset=utf-8")
          // Asking for identity encoding keeps the size cap applied to the bytes exactly as sent.
          setRequestProperty("Accept-Encoding", "identity")
        }
        connection.outputStream.use { output ->
          for (offset in requestBody.indices step 32_768) {
            checkedUid(uid)
            val linkInFlight = FeedbackOutbox.link()
            if (manager.activeNetwork != network || linkInFlight != linkBeforeToken) {
              throw SyncError("sync_wait_wifi")
            }
            output.write(requestBody, offset, minOf(32_768, requestBody.size - offset))
          }
        }
        val status = connection.responseCode
        val responseLimit = if (linkBeforeToken.metered) {
          SyncTransferPolicy.CONTROL_REPLY
        } else {
          maxBody
        }
        // Error replies are read too so a server error code can be passed through; a missing
        // stream becomes sync_unavailable.
        val responseText = (if (status == 200)
          connection.inputStream
        else
          connection.errorStream)
          ?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(32_768)
            while (true) {
              checkedUid(uid)
              val linkInFlight = FeedbackOutbox.link()
              if (manager.activeNetwork != network || linkInFlight != linkBeforeToken) {
                throw SyncError("sync_wait_wifi")
              }
              // Asking for at most one byte past the limit lets an overlong reply be detected
              // without buffering it. With limit 262_144 and 262_000 read, allowed is 145, and a
              // full read makes 262_145, which fails.
              val allowed = minOf(buffer.size, responseLimit - output.size() + 1)
              val read = input.read(buffer, 0, allowed)
              if (read < 0) break
              if (output.size() + read > responseLimit) {
                throw SyncError(
                  if (linkBeforeToken.metered) "sync_wait_wifi"
                  else "sync_unavailable"
                )
              }
              output.write(buffer, 0, read)
            }
            output.toString(Charsets.UTF_8.name())
          } ?: throw SyncError("sync_unavailable")
        checkedUid(uid)
        if (status != 200) {
          // Only these server error strings reach JavaScript; anything else falls back to a code
          // derived from the status.
          val safe = setOf(
            "auth_invalid",
            "auth_unavailable",
            "request_conflict",
            "request_invalid",
            "sync_payload_invalid",
            "sync_size",
            "sync_local_file",
            "sync_private_field",
            "sync_media_ref",
            "sync_media_invalid",
            "sync_media_missing",
            "sync_media_in_use",
            "sync_budget_exhausted",
            "sync_storage_limit",
            "service_capacity",
            "service_unavailable",
            "sync_unavailable"
          )
          val code = try {
            JSONObject(responseText).optString("error")
          } catch (_: Exception) {
            ""
          }
          throw SyncError(
            code.takeIf { it in safe } ?: when (status) {
              401, 403 -> "auth_invalid"
              409 -> "request_conflict"
              413 -> "capacity"
              507 -> "capacity"
              429 -> "sync_budget_exhausted"
              else -> "sync_unavailable"
            }
          )
        }
        responseText
      } finally {
        connection.disconnect()
      }
    }

  /**
   * Gives 64 lowercase hex characters, the form validSha accepts.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
    .digest(bytes).joinToString("") { "%02x".format(it) }

  private fun validSha(hash: String) {
    if (!Regex("[a-f0-9]{64}").matches(hash)) throw SyncError("request_invalid")
  }

  private fun accountDir(uid: String): File {
    checkedUid(uid)
    // Hashing the UID gives a fixed-length folder name with no path separators, whatever
    // characters the UID holds.
    val owner = sha256(uid.toByteArray(Charsets.UTF_8))
    return File(
      File(ctx.filesDir, "account-sync-v1"),
      owner
    )
  }

  private fun mediaFile(uid: String, hash: String): File {
    // Validating first means the file name is always 64 hex characters and cannot leave the
    // account folder.
    validSha(hash)
    return File(accountDir(uid), hash)
  }

  /**
   * Sniffs the leading signature bytes of JPEG, PNG, WebP and PDF; any other content gives null
   * and is refused by callers.
   */
  private fun mime(bytes: ByteArray): String? = when {
    bytes.size >= 3 && bytes[0] == 0xFF.toByte() &&
      bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
    bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(
      byteArrayOf(
        0x89.toByte(),
        'P'.code.toByte(),
        'N'.code.toByte(),
        'G'.code.toByte(),
        '\r'.code.toByte(),
        '\n'.code.toByte(),
        0x1A.toByte(),
        '\n'.code.toByte()
      )
    ) -> "image/png"
    bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
      String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
    bytes.size >= 5 && String(bytes, 0, 5, Charsets.US_ASCII) == "%PDF-" -> "application/pdf"
    else -> null
  }

  private fun boundedFile(file: File): ByteArray {
    // The length check alone could miss a file that grows during reading, so the read loop
    // enforces the same cap.
    if (!file.isFile || file.length() !in 1L..maxMedia.toLong()) {
      throw SyncError("media_invalid")
    }
    return FileInputStream(file).use { input ->
      val output = ByteArrayOutputStream()
      val buffer = ByteArray(32 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (output.size() + read > maxMedia) throw SyncError("media_invalid")
        output.write(buffer, 0, read)
      }
      output.toByteArray()
    }
  }

  /**
   * Sums every regular file below the folder, including leftover .part files; a folder that does
   * not exist sums to 0.
   */
  private fun folderBytes(folder: File) = folder.walkTopDown()
    .filter(File::isFile)
    .fold(0L) { total, file -> total + file.length() }

  private fun store(uid: String, bytes: ByteArray): String {
    return synchronized(mediaLock) {
      checkedUid(uid)
      if (bytes.size !in 1..maxMedia || mime(bytes) == null) throw SyncError("media_invalid")
      val hash = sha256(bytes)
      val dir = accountDir(uid)
      val target = mediaFile(uid, hash)
      // An existing file with the same hash is reused only after its content is rehashed and
      // matches.
      if (target.exists()) {
        if (sha256(boundedFile(target)) != hash) throw SyncError("media_invalid")
        return Uri.fromFile(target).toString()
      }
      val cacheDir = dir.parentFile!!
      // For example, a 5 MB file is refused when the account folder already holds 60 MiB, since 65
      // MiB passes the 64 MiB quota.
      if (folderBytes(dir) + bytes.size > perAccountCache ||
        folderBytes(cacheDir) + bytes.size > totalCache
      ) throw SyncError("capacity")
      if (!dir.exists() && !dir.mkdirs()) throw SyncError("sync_unavailable")
      // Writing under a .part name, syncing and renaming means the hash-named file never holds
      // partial content.
      val staging = File(dir, "$hash.part")
      try {
        FileOutputStream(staging).use { output ->
          output.write(bytes)
          output.fd.sync()
        }
        // Rechecked just before the file becomes visible, so a sign-out during the write leaves no
        // new cache entry.
        checkedUid(uid)
        if (!staging.renameTo(target)) throw SyncError("sync_unavailable")
        return Uri.fromFile(target).toString()
      } finally {
        // After a successful rename the staging file is gone, so this only deletes leftovers from
        // a failed write.
        staging.delete()
      }
    }
  }

  @ReactMethod
  fun mediaPrepare(uid: String, rawUri: String, promise: Promise) = task(promise) {
    checkedUid(uid)
    // The source must be a plain file URI inside the app's files or cache folder; see
    // localMediaSource.
    val parsedUri = parseLocalMediaUri(rawUri)
    val source = localMediaSource(
      parsedUri,
      ctx.filesDir,
      ctx.cacheDir,
      accountDir(uid)
    )
    val sourceBytes = boundedFile(source)
    val mime = mime(sourceBytes) ?: throw SyncError("media_invalid")
    val uri = store(uid, sourceBytes)
    val hash = sha256(sourceBytes)
    Arguments.createMap().apply {
      // The reference names content only by hash, which mediaLocal, mediaRead and mediaStore take
      // back as input.
      putString("ref", "daltero-media:" + hash)
      putString("uri", uri)
      putString("mime", mime)
    }
  }

  @ReactMethod
  fun mediaLocal(uid: String, hash: String, promise: Promise) = task(promise) {
    val file = mediaFile(uid, hash)
    // A file missing from the cache resolves with null rather than an error.
    if (!file.exists()) return@task null
    val bytes = boundedFile(file)
    checkedUid(uid)
    if (sha256(bytes) != hash || mime(bytes) == null) throw SyncError("media_invalid")
    Uri.fromFile(file).toString()
  }

  @ReactMethod
  fun mediaRead(uid: String, hash: String, promise: Promise) = task(promise) {
    // A missing file fails in boundedFile as media_invalid.
    val bytes = boundedFile(mediaFile(uid, hash))
    checkedUid(uid)
    val mime = mime(bytes)
    if (sha256(bytes) != hash || mime == null) throw SyncError("media_invalid")
    Arguments.createMap().apply {
      // NO_WRAP gives one line without line breaks, the same form mediaStore decodes.
      putString("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
      putString("mime", mime)
      putString("sha256", hash)
    }
  }

  @ReactMethod
  fun mediaStore(uid: String, hash: String, base64: String, contentType: String, promise: Promise) =
    task(promise) {
      checkedUid(uid)
      validSha(hash)
      // Base64 for maxMedia bytes is 8_388_608 characters, so this rejects clearly oversized input
      // before decoding; the exact size is checked afterward.
      if (base64.length > 8_392_704) throw SyncError("media_invalid")
      val bytes = try {
        Base64.decode(base64, Base64.NO_WRAP)
      } catch (_: Exception) {
        throw SyncError("media_invalid")
      }
      // The declared content type must equal the sniffed type exactly, and the bytes must hash to
      // the given value.
      if (bytes.size !in 1..maxMedia || sha256(bytes) != hash || mime(bytes) != contentType) {
        throw SyncError("media_invalid")
      }
      store(uid, bytes)
    }

  /**
   * No-ops that let a JavaScript NativeEventEmitter attach to this module; events go out through
   * the device emitter regardless.
   */
  @ReactMethod fun addListener(eventName: String) = Unit
  @ReactMethod fun removeListeners(count: Int) = Unit

  /**
   * The code becomes the promise rejection code, so it is what JavaScript sees.
   */
  private class SyncError(val code: String) : Exception(code)

  companion object {
    /**
     * Held in the companion object, so budget updates are serialized across all module instances.
     */
    private val transferLock = Any()

    fun parseLocalMediaUri(value: String): Uri {
      val parsed = try {
        Uri.parse(value)
      } catch (_: Exception) {
        throw SyncError("media_invalid")
      }
      if (parsed.scheme != "file" ||
        !parsed.authority.isNullOrEmpty() ||
        parsed.query != null ||
        parsed.fragment != null
      ) {
        throw SyncError("media_invalid")
      }
      return parsed
    }

    fun localMediaSource(
      parsed: Uri,
      filesDir: File,
      cacheDir: File,
      ownSyncFolder: File
    ): File {
      val path = parsed.path ?: throw SyncError("media_invalid")
      // The canonical form resolves ".." and symbolic links before the prefix checks, so a path
      // cannot escape the allowed folders that way.
      val candidate = File(path).canonicalFile
      val filesBase = filesDir.canonicalFile
      val cacheBase = cacheDir.canonicalFile
      // The trailing separator keeps a sibling such as files2 from matching files, and also
      // refuses the base folder itself.
      val allowed = candidate.path.startsWith("${filesBase.path}${File.separator}") ||
        candidate.path.startsWith("${cacheBase.path}${File.separator}")
      if (!allowed) throw SyncError("media_invalid")
      val generated = File(
        filesBase,
        "account-sync-v1"
      ).canonicalFile
      // Files inside the sync cache may only come from the caller's own folder.
      if (candidate.path.startsWith("${generated.path}${File.separator}") &&
        !candidate.path.startsWith("${ownSyncFolder.canonicalPath}${File.separator}")
      ) throw SyncError("media_invalid")
      return candidate
    }
  }
}
