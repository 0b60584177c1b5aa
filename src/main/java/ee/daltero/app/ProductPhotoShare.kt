/*
 * Shares a locally stored product photo through the system share sheet, with optional text, and
 * reports the outcome on a React Native promise. share checks the message length and a
 * single-flight flag on the calling thread. A worker thread then decodes and downsamples the
 * image, prunes the cache folder, writes a JPEG there and builds a send intent, and the chooser is
 * started on the UI queue thread. Each path that takes the busy flag clears it again, either
 * through an early return, through fail, or in the UI task's finally.
 */
package ee.daltero.app

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class ProductPhotoShare(private val context: ReactApplicationContext) {
  /**
   * Set while a share is in progress, so a second call is rejected until the first one finishes.
   */
  private val busy = AtomicBoolean(false)

  fun share(message: String, uri: String, promise: Promise) {
    // The length check runs before compareAndSet, so an overlong message is rejected without
    // taking the flag; a call made while busy is rejected with the same code.
    if (message.length > 16000 || !busy.compareAndSet(false, true)) {
      promise.reject("SHARE_INVALID", "Sharing unavailable")
      return
    }
    val activity = context.currentActivity
    if (activity == null) {
      busy.set(false)
      promise.reject("SHARE_UNAVAILABLE", "No activity")
      return
    }
    Thread({
      var file: File? = null
      // Deletes any partly written output recorded in file, releases the busy flag and rejects.
      // file stays null for failures that happen before the output exists.
      fun fail() {
        file?.delete()
        busy.set(false)
        promise.reject("SHARE_FAILED", "Could not prepare product photo")
      }
      val bitmap: Bitmap
      val output: File
      try {
        val source = SharePhotoPolicy.source(context.filesDir, uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        // Rejects unreadable images and any over 80,000,000 pixels before the full decode; for
        // example, 10000 x 8001 is 80,010,000 and fails.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 80000000L) throw IllegalArgumentException()
        var sample = 1
        // Doubles the sample until both sides fit within 1600 px: a 4000 x 3000 image goes 1, then
        // 2 (2000 x 1500, still too wide), then 4 (1000 x 750), so the sample is 4.
        while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
        bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: throw IllegalArgumentException()
        val directory = File(context.cacheDir, "product-share").apply { mkdirs() }
        // Keeps only the nine newest cached files that are under 24 hours old, before the new file
        // is added.
        directory.listFiles()?.filter(File::isFile)?.sortedByDescending(File::lastModified)?.forEachIndexed { index, cached ->
          if (index >= 9 || cached.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000) cached.delete()
        }
        output = File(directory, "${UUID.randomUUID()}.jpg")
      } catch (e: Exception) {
        fail()
        return@Thread
      }
      // A false result from compress is turned into an exception, so both kinds of failure mark
      // the write as failed.
      val wrote = try {
        output.outputStream().use {
          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it)) {
            throw IllegalArgumentException()
          }
        }
        true
      } catch (e: Exception) {
        false
      }
      // The bitmap is recycled whether or not the write succeeded, because it is no longer needed
      // after this point.
      bitmap.recycle()
      if (!wrote) {
        file = output
        fail()
        return@Thread
      }
      try {
        // getUriForFile throws if output is not under a path configured for this authority, and
        // the outer catch then deletes the file and rejects.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.productshare", output)
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = "image/jpeg"
          putExtra(Intent.EXTRA_STREAM, uri)
          if (message.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, message)
          // The ClipData together with the read grant flag lets the receiving app open the content
          // URI.
          clipData = ClipData.newRawUri("Product photo", uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The activity captured earlier may be finishing by the time this runs, which is treated
        // as a failure and deletes the file.
        context.runOnUiQueueThread {
          try {
            if (!activity.isFinishing) {
              activity.startActivity(Intent.createChooser(intent, null))
              promise.resolve(true)
            } else {
              throw IllegalStateException()
            }
          } catch (e: Exception) {
            output.delete()
            promise.reject("SHARE_FAILED", "Could not open sharing")
          } finally {
            // The flag is released here rather than in the worker, so a new share cannot start
            // until the chooser has launched or failed.
            busy.set(false)
          }
        }
      } catch (e: Exception) {
        file = output
        fail()
      }
    }, "daltero-product-share").start()
  }
}
