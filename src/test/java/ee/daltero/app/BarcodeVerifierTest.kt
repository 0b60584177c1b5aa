/*
 * Writes real barcode images with ZXing into the app's cache, then checks that the BarcodeVerifier
 * module decodes them into type, data, image size and bounds, and that it refuses images outside
 * the app's folders. Each decode goes through call, and the first entry of the returned array is
 * read.
 */
package ee.daltero.app

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.facebook.react.bridge.ReadableArray
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeVerifierTest {
  /** A PNG of the code as a label printer would make it, written with ZXing and Android's Bitmap. */
  private fun png(file: File, format: BarcodeFormat, data: String, width: Int, height: Int): String {
    val matrix = MultiFormatWriter().encode(data, format, width, height)
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    // Each matrix cell becomes one black or white pixel, so the decoder sees a clean code at the
    // matrix's size.
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file).toString()
  }

  @Test fun decodesProductCodesInLocalImagesOnly() {
    val app = startApp()
    val verifier = app.module<BarcodeVerifier>("BarcodeVerifier")
    val cache = app.activity.cacheDir

    fun decode(uri: String) = call { verifier.decode(uri, it) }
    fun found(name: String, format: BarcodeFormat, data: String, width: Int, height: Int) =
      (decode(png(File(cache, name), format, data, width, height)).value as ReadableArray).getMap(0).toHashMap()

    val ean = found("ean.png", BarcodeFormat.EAN_13, "4006381333931", 400, 160)
    // The image width and height come back as the PNG's pixel size of 400 by 160.
    assertEquals(listOf("ean13", "4006381333931", 400, 160), listOf(ean["type"], ean["data"], ean["imageWidth"], ean["imageHeight"]))
    @Suppress("UNCHECKED_CAST") val line = ean["bounds"] as Map<String, Double>
    // A 1D code's points lie across the bars on one row.
    assertTrue(line.toString(), line["x"]!! in 1.0..100.0 && line["width"]!! > 200.0 && line["y"]!! in 0.0..160.0)

    val qr = found("qr.png", BarcodeFormat.QR_CODE, "https://daltero.example/p/42", 240, 240)
    assertEquals(listOf("qr", "https://daltero.example/p/42"), listOf(qr["type"], qr["data"]))
    @Suppress("UNCHECKED_CAST") val square = qr["bounds"] as Map<String, Double>
    // A QR code's bounds cover an area in both directions, unlike the single row of a 1D code.
    assertTrue(square.toString(), square["width"]!! > 100.0 && square["height"]!! > 100.0)

    // Only files in the app's own folders are read, however the path is written.
    val outside = png(File(cache.parentFile, "code.png"), BarcodeFormat.QR_CODE, "x", 120, 120)
    // A file beside cacheDir, a path that climbs out with .., and a media content URI are each
    // refused with barcode_verification_failed.
    for (uri in listOf(outside, "file://${cache.path}/../code.png", "content://media/external/images/1")) {
      assertEquals(uri, "barcode_verification_failed", decode(uri).code)
    }
  }
}
