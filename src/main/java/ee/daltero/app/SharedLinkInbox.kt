/*
 * Queues incoming ACTION_SEND shares of plain text or JPEG, PNG or WebP images and hands them to
 * JavaScript one at a time, head first. Intents reach capture through onNewIntent or through peek
 * reading the current activity's intent, and capture filters them before appending an entry.
 * JavaScript peeks at the head, may call prepare to copy its image into the cache directory on a
 * single worker thread, then calls dismiss to remove it. The preparing flag keeps dismiss from
 * dropping the head while a copy runs, and close stops any copy and clears the queue and its
 * files.
 */
package ee.daltero.app

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class SharedLinkInbox(
    private val context: ReactApplicationContext
) : BaseActivityEventListener() {

    private data class Entry(val id: String, val text: String, val image: Uri?)

    /**
     * Weak keys let an intent be recognised again without keeping it alive, so the activity intent
     * that peek re-reads each time is queued once.
     */
    private val seen = WeakHashMap<Intent, Boolean>()
    private val pending = ArrayDeque<Entry>()
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set while a copy runs, so only one prepare proceeds at a time and dismiss refuses meanwhile.
     */
    private val preparing = AtomicBoolean(false)
    /**
     * Kept so close, on another thread, can close the stream and end a blocked read.
     */
    @Volatile private var activeRead: InputStream? = null
    @Volatile private var closed = false

    init { context.addActivityEventListener(this) }

    /**
     * Each entry id maps to exactly one cache file, which prepare reuses and dismiss and close
     * delete.
     */
    private fun cache(id: String) = File(context.cacheDir.canonicalFile, "shared-photo-$id.bin")

    private fun capture(intent: Intent?) {
        if (closed || intent == null || seen.containsKey(intent) || intent.action != Intent.ACTION_SEND) {
            return
        }
        val type = intent.type
        val image = type in setOf("image/jpeg", "image/png", "image/webp")
        val text = type == "text/plain"
        // At most 8 entries queue; later shares are dropped without being marked seen.
        if ((!text && !image) || pending.size >= 8) {
            return
        }
        val value = if (text) {
            try {
                // Text is cut to 8193 characters, and a missing or unreadable extra becomes empty
                // text.
                intent.getStringExtra(Intent.EXTRA_TEXT)?.take(8193).orEmpty()
            } catch (_: RuntimeException) {
                ""
            }
        } else ""
        val uri = if (image) {
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                }
            } catch (_: RuntimeException) {
                null
            }
        } else null
        // A missing authority becomes empty, which the check below rejects.
        val authority = uri?.authority.orEmpty()
        // Images must be content URIs from another app's provider with a read grant.
        if (image && (
            uri == null ||
                uri.scheme != ContentResolver.SCHEME_CONTENT ||
                authority.isEmpty() ||
                authority == context.packageName ||
                authority.startsWith("${context.packageName}.") ||
                uri.toString().length > 4096 ||
                (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0
            )
        ) return
        // Marked only once accepted, so a rejected intent is checked again by each later peek.
        seen[intent] = true
        pending.addLast(Entry(UUID.randomUUID().toString(), value, uri))
    }

    override fun onNewIntent(intent: Intent) {
        capture(intent)
        // Without a running JavaScript instance no event fires, and the entry waits for the next
        // peek.
        if (context.hasActiveReactInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("DalteroSharedLinkAvailable", null)
        }
    }

    fun peek(promise: Promise) {
        context.runOnUiQueueThread {
            capture(context.currentActivity?.intent)
            // Resolves null on an empty queue; the image URI itself is never passed to JavaScript,
            // only a flag.
            promise.resolve(pending.firstOrNull()?.let {
                Arguments.createMap().apply {
                    putString("id", it.id)
                    putString("text", it.text)
                    if (it.image != null) putBoolean("image", true)
                }
            })
        }
    }

    fun prepare(id: String, promise: Promise) {
        context.runOnUiQueueThread {
            val entry = pending.firstOrNull()
            // Only the head entry with this id and an image can be prepared, and compareAndSet
            // rejects a second call while one is running.
            if (closed || entry == null || entry.id != id || entry.image == null || !preparing.compareAndSet(false, true)) {
                promise.reject("shared_photo_unavailable", "Shared photo unavailable")
                return@runOnUiQueueThread
            }
            worker.execute {
                var read: InputStream? = null
                var partialFile: File? = null
                try {
                    val destination = cache(id)
                    // Fails if the resolved path differs from the plain one, for example through a
                    // symbolic link.
                    require(destination.canonicalFile == destination.absoluteFile)
                    // A non-empty file of at most 12_582_912 bytes (12 × 1024 × 1024) left by an
                    // earlier prepare of this id is reused without reading again.
                    val cached = destination.isFile && destination.length() in 1..12_582_912L
                    if (!cached) {
                        // Writing to a separate .part file and renaming it means the destination
                        // holds only a complete copy.
                        val candidate = File("${destination.path}.part")
                        partialFile = candidate
                        read = requireNotNull(context.contentResolver.openInputStream(entry.image))
                        activeRead = read
                        var copied = 0L
                        read.use { input ->
                            candidate.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    // Checked before each 8192-byte read so close stops the copy
                                    // early.
                                    if (closed) throw IllegalStateException()
                                    val count = input.read(buffer)
                                    if (count < 0) {
                                        // An empty stream counts as a failure.
                                        require(copied > 0L)
                                        break
                                    }
                                    copied += count
                                    // Exceeding the limit throws, and the catch below deletes the
                                    // partial file.
                                    require(copied <= 12_582_912L)
                                    output.write(buffer, 0, count)
                                }
                            }
                        }
                        activeRead = null
                        if (closed) throw IllegalStateException()
                        require(candidate.renameTo(destination))
                    }
                    // After the rename the partial path no longer exists, so a later failure must
                    // not try to delete it.
                    partialFile = null
                    context.runOnUiQueueThread {
                        preparing.set(false)
                        // Since dismiss cannot remove the head during a copy, a different head
                        // here means close cleared the queue, so the file is removed.
                        if (closed || pending.firstOrNull()?.id != id) {
                            destination.delete()
                            promise.reject("shared_photo_stale", "Shared photo changed")
                        } else {
                            promise.resolve(Uri.fromFile(destination).toString())
                        }
                    }
                } catch (_: Exception) {
                    partialFile?.delete()
                    // Failures reset the flag from the worker thread rather than the UI queue.
                    preparing.set(false)
                    promise.reject("shared_photo_failed", "Could not prepare shared photo")
                } finally {
                    activeRead = null
                }
            }
        }
    }

    fun dismiss(id: String, promise: Promise) {
        context.runOnUiQueueThread {
            // Resolves false when the id is not the head or a copy is still running.
            val current = !preparing.get() && pending.firstOrNull()?.id == id
            if (current) {
                pending.removeFirst()
                cache(id).delete()
            }
            promise.resolve(current)
        }
    }

    fun close() {
        // Set first so capture, prepare and the copy loop all stop before the stream is closed and
        // the worker is interrupted.
        closed = true
        try { activeRead?.close() } catch (_: Exception) {}
        worker.shutdownNow()
        context.removeActivityEventListener(this)
        // Queue and seen map are cleared on the UI queue thread, where capture and the other calls
        // use them.
        context.runOnUiQueueThread {
            pending.forEach { cache(it.id).delete() }
            pending.clear()
            seen.clear()
        }
    }
}
