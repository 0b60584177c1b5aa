/*
 * Decodes product barcodes from a local image file for React Native callers and resolves a promise
 * with the results. Each call runs on one background thread. The URI must name a file inside the
 * app's cache, files or no-backup directory, and its size and pixel dimensions are bounded. The
 * bitmap is then decoded at a power-of-two sample size, and its ARGB pixels go to
 * ProductBarcodeDecoder. Any failed check or exception ends in the same rejection.
 */
package ee.daltero.app

import android.graphics.BitmapFactory
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.Executors

class BarcodeVerifier(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    /**
     * A single worker thread runs the decodes one at a time, away from the calling thread.
     */
    private val queue = Executors.newSingleThreadExecutor()
    override fun getName(): String = "BarcodeVerifier"

    @ReactMethod
    fun decode(uri: String, promise: Promise) {
        queue.execute {
            try {
                val parsed = Uri.parse(uri); require(parsed.scheme == "file")
                val file = File(parsed.path ?: "").canonicalFile
                // Only files inside the app's own storage directories are accepted
                val roots = listOf(ctx.cacheDir, ctx.filesDir, ctx.noBackupFilesDir)
                    .map { it.canonicalPath + File.separator }
                // Roots end with a separator and the file path is canonical, so ".." segments and
                // sibling directories whose names merely start the same way fail the prefix test.
                require(roots.any { file.path.startsWith(it) } && file.isFile)
                require(file.length() in 1..20_971_520)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds only the header is read. An unreadable image leaves the
                // dimensions non-positive, so the next check fails.
                BitmapFactory.decodeFile(file.path, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
                    bounds.outWidth.toLong() * bounds.outHeight <= 100_000_000)
                // Halve the sample size until the decoded bitmap has at most 2048 x 2048 pixels
                var sample = 1
                // Example: 4000 x 3000 gives 12,000,000 at sample 1. At sample 2 it gives 2000 x
                // 1500 = 3,000,000, which ends the loop.
                while (bounds.outWidth.toLong() / sample * (bounds.outHeight / sample) > 4_194_304) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                val bitmap = BitmapFactory.decodeFile(file.path, options)
                    ?: throw IllegalStateException("image_decode")
                // The bitmap is recycled even when the decoder throws.
                val decoded = try {
                    val pixels = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    ProductBarcodeDecoder.decode(pixels, bitmap.width, bitmap.height)
                } finally { bitmap.recycle() }
                promise.resolve(Arguments.createArray().apply {
                    decoded.forEach { result ->
                        pushMap(Arguments.createMap().apply {
                            putString("type", result.type)
                            putString("data", result.data)
                            // Results without bounds carry only type and data.
                            result.bounds?.let { values ->
                                putMap("bounds", Arguments.createMap().apply {
                                    putDouble("x", values[0].toDouble())
                                    putDouble("y", values[1].toDouble())
                                    putDouble("width", values[2].toDouble())
                                    putDouble("height", values[3].toDouble())
                                })
                                putInt("imageWidth", result.imageWidth)
                                putInt("imageHeight", result.imageHeight)
                            }
                        })
                    }
                })
            } catch (_: Exception) { promise.reject("barcode_verification_failed", "Could not verify local code image") }
        }
    }
}
