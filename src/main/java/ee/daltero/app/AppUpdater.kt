/*
 * Downloads, checks and hands an update package to the system installer for a React Native screen.
 * `download` fetches the file named in a request map into a cache folder, resuming a matching
 * partial file through `UpdateDownloadCache`, then renames it and runs `verify`. `ready` reports
 * whether an already downloaded file still passes `verify`, and `install` opens the installer for
 * it. The shared `busy` flag lets only one of these three run at a time, and each runs on its own
 * thread. The `cancelled` and `invalidated` flags, together with the open connection, let other
 * threads stop a download in progress.
 */
package ee.daltero.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdater(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  /**
   * Kept in the companion object, so it is shared by every instance of this module, not held per
   * instance.
   */
  companion object { private val busy = AtomicBoolean(false) }
  override fun getName() = "AppUpdater"
  /**
   * The getter calls `mkdirs` on every access, so the folder is recreated if the cache has been
   * cleared.
   */
  private val folder get() = File(ctx.cacheDir, "app-update").apply { mkdirs() }
  private val apk get() = File(folder, "update.apk")
  private val partial get() = File(folder, "update.part")
  /**
   * Volatile because `cancel` and `invalidate` read it from other threads to disconnect a blocked
   * read.
   */
  @Volatile private var connection: HttpURLConnection? = null
  private val invalidated = AtomicBoolean(false)
  private val cancelled = AtomicBoolean(false)
  private val signer = "fac61745dc0903786fb9ede62a962b399f7348f0bb6f899b8332667591033b9c"
  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
  /**
   * Throws on the first mismatch. The URL must use https on the default port, with no user info,
   * query or fragment. Its path must match the pattern for its host, and any other host fails with
   * "update_origin".
   */
  private fun valid(r: ReadableMap) {
    val url = URL(r.getString("apkUrl")?:"")
    val prefix = when(url.host){"releases-primary.example"->"/daltero/releases/"; "releases-mirror.example"->"/releases/"; else->error("update_origin")}
    require(url.protocol=="https" && (url.port==-1 || url.port==443) && url.userInfo==null && url.ref==null && url.query==null && Regex(Regex.escape(prefix)+"stuffy-android-\\d+\\.\\d+\\.\\d+-arm64\\.apk").matches(url.path))
    // bytes must be a whole number from 1 to MAX_BYTES (25 MiB); versionCode must be a whole
    // number above 142.
    require(r.getString("packageId")==ctx.packageName && r.getString("signerSha256")==signer && r.getDouble("bytes") in 1.0..UpdateDownloadCache.MAX_BYTES.toDouble() && r.getDouble("bytes")%1==0.0 && r.getDouble("versionCode")>142 && r.getDouble("versionCode")%1==0.0 && Regex("[a-f0-9]{64}").matches(r.getString("sha256")?:""))
  }
  /**
   * Checks the file's length and SHA-256, then the package name, version code and version name
   * read from the archive. Last, it checks that there is exactly one signer certificate and that
   * its digest equals `signer`.
   */
  private fun verify(r: ReadableMap) {
    valid(r); require(apk.length() == r.getDouble("bytes").toLong())
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(apk).use { input -> val b = ByteArray(64*1024); while(true){ val n=input.read(b); if(n<0)break; md.update(b,0,n) } }
    require(hex(md.digest()) == r.getString("sha256"))
    // From API 28, signing certificates replace the deprecated signatures field.
    val flags = if(Build.VERSION.SDK_INT>=28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val p = ctx.packageManager.getPackageArchiveInfo(apk.absolutePath, flags) ?: error("archive")
    val code = if(Build.VERSION.SDK_INT>=28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    require(p.packageName==ctx.packageName && code==r.getDouble("versionCode").toLong() && p.versionName==r.getString("version"))
    val signers = if(Build.VERSION.SDK_INT>=28) p.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") p.signatures
    require(signers!=null && signers.size==1 && hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())) == signer)
  }
  /**
   * Disconnecting makes a read blocked inside `copy` fail, so the worker reaches its interrupted
   * path.
   */
  @ReactMethod fun cancel() { cancelled.set(true); connection?.disconnect() }
  /**
   * Once this is set, the worker threads no longer settle their promises.
   */
  override fun invalidate() { invalidated.set(true); connection?.disconnect(); super.invalidate() }
  /**
   * Joins a leading "1" and the request fields with newlines. The cache uses this key to reuse a
   * partial file only for an identical request.
   */
  private fun identity(r: ReadableMap) = listOf("1", r.getString("sha256"), r.getDouble("bytes").toLong().toString(), r.getDouble("versionCode").toLong().toString(), r.getString("packageId"), r.getString("signerSha256"), r.getString("apkUrl")).joinToString("\n")
  @ReactMethod fun download(r: ReadableMap, promise: Promise) {
    // A second call is rejected, not queued.
    if(!busy.compareAndSet(false,true)){ promise.reject("busy","Download already running"); return }
    cancelled.set(false)
    Thread {
      // failures before this is set leave the cached download untouched
      var started = false
      try {
        valid(r)
        if(invalidated.get()) throw InterruptedIOException("update_context")
        started = true
        // `prepare` returns how many bytes can be reused. The old apk is deleted so no earlier
        // verified file survives the attempt.
        val total = r.getDouble("bytes").toLong(); val resume = UpdateDownloadCache.prepare(folder, identity(r), total); apk.delete()
        if(resume==total){
          // the partial file already holds the whole download
          if(cancelled.get()||invalidated.get()) throw InterruptedIOException("update_interrupted")
          check(partial.renameTo(apk)); verify(r); check(!cancelled.get()); UpdateDownloadCache.clear(folder)
          if(!invalidated.get()) promise.resolve(true)
          return@Thread
        }
        val http = URL(r.getString("apkUrl")).openConnection() as HttpURLConnection
        connection = http
        // Redirects are refused so the checked host is the one actually contacted. The identity
        // encoding keeps the received byte count equal to the file length.
        http.instanceFollowRedirects = false; http.connectTimeout = 15000; http.readTimeout = 15000; http.setRequestProperty("Accept-Encoding", "identity")
        // For example, with 1000 bytes cached this sends "bytes=1000-".
        if(resume>0) http.setRequestProperty("Range", "bytes=$resume-")
        if(cancelled.get()||invalidated.get()) throw InterruptedIOException("update_interrupted")
        http.connect()
        // Derives the file offset where writing starts from the status code, Content-Range and
        // length. This lets the cache handle a server that ignores the Range header.
        val startAt=UpdateDownloadCache.responseOffset(http.responseCode, http.getHeaderField("Content-Range"), http.contentLengthLong, resume, total)
        // Holds the start time; `check` aborts once 180000 ms have passed since then.
        val deadline=SystemClock.elapsedRealtime(); var lastSent=0L
        http.inputStream.use{ input -> UpdateDownloadCache.copy(input, partial, startAt, total, object:UpdateDownloadCache.Progress{
          override fun check(){ if(cancelled.get()||invalidated.get()||SystemClock.elapsedRealtime()-deadline>=180000) throw InterruptedIOException("update_interrupted") }
          // Sends at most one event every 200 ms or so. Emit errors are swallowed so progress
          // events cannot end the download.
          override fun received(done: Long, target: Long){ if(SystemClock.elapsedRealtime()-lastSent>200){ val payload=Arguments.createMap().apply{putDouble("received",done.toDouble());putDouble("total",target.toDouble())}; if(ctx.hasActiveReactInstance()) runCatching{ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("AppUpdateProgress",payload)}; lastSent=SystemClock.elapsedRealtime() } }
        }) }
        if(cancelled.get()||invalidated.get()) throw InterruptedIOException("update_interrupted")
        // The length check comes before the rename, so a short file is never promoted to apk.
        check(partial.length()==total&&partial.renameTo(apk)); verify(r); check(!cancelled.get()); UpdateDownloadCache.clear(folder)
        if(!invalidated.get()) promise.resolve(true)
      } catch(error:Exception){
        // The cache is cleared unless the failure was a plain IOException that was not `Rejected`
        // or a cancel, and the cache still reports a positive resume offset. Only that case keeps
        // the partial file for a later retry.
        if(started){ apk.delete(); if(cancelled.get()||error !is IOException||error is UpdateDownloadCache.Rejected||!runCatching{UpdateDownloadCache.resumeOffset(folder, identity(r), r.getDouble("bytes").toLong())>0}.getOrDefault(false)) runCatching{UpdateDownloadCache.clear(folder)} }
        // A cancel is reported as "cancelled" and every other failure as "download_failed".
        if(!invalidated.get()) promise.reject(if(cancelled.get())"cancelled" else "download_failed", "Update download did not complete", error)
      } finally { connection?.disconnect(); connection=null; busy.set(false) }
    }.start()
  }
  /**
   * When busy, this resolves false instead of rejecting.
   */
  @ReactMethod fun ready(r: ReadableMap, promise: Promise) {
    if(!busy.compareAndSet(false,true)){ promise.resolve(false); return }
    // On a failed check, the apk is deleted and the cache is cleared only when no resumable bytes
    // remain. A request that fails `valid` simply resolves false.
    Thread { try { valid(r); try { verify(r); promise.resolve(true) } catch(e: Exception){ apk.delete(); val saved=runCatching{UpdateDownloadCache.resumeOffset(folder, identity(r), r.getDouble("bytes").toLong())}.getOrDefault(0L); if(saved==0L) runCatching{UpdateDownloadCache.clear(folder)}; promise.resolve(false) } } catch(error:Exception){ promise.resolve(false) } finally { busy.set(false) } }.start()
  }
  @ReactMethod fun install(r: ReadableMap, promise: Promise) {
    if(!busy.compareAndSet(false,true)){ promise.reject("busy","Update operation running"); return }
    // On API 26 and up, without permission to install packages, this opens that settings page and
    // resolves "permission" instead of the installer.
    Thread { try { check(!invalidated.get()); verify(r); check(!invalidated.get()); if(Build.VERSION.SDK_INT>=26&&!ctx.packageManager.canRequestPackageInstalls()){ ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); promise.resolve("permission"); return@Thread }
      // The authority is the package name followed by ".updater".
      val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updater", apk)
      ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)); promise.resolve("opened") } catch(error:Exception){ promise.reject("install_failed", "Could not open installer", error) } finally { busy.set(false) } }.start()
  }
  /**
   * Both listener methods are empty; events are emitted whatever these calls register.
   */
  @ReactMethod fun addListener(name: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}
