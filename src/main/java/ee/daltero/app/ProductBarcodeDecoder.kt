package ee.daltero.app

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

/** Finds the barcodes in an image's ARGB pixels for BarcodeVerifier, decoded by ZXing. */
internal object ProductBarcodeDecoder {
    /**
     * One code found. bounds is x, y, width and height in the pixels' coordinates, or null when
     * ZXing gives no points; a 1D code's points lie on one row, so its height can be 0.
     */
    class Result(
        val type: String,
        val data: String,
        val bounds: FloatArray?,
        val imageWidth: Int,
        val imageHeight: Int
    )

    /** ZXing formats under the type names the app's camera scanner reports. */
    private val types = mapOf(
        BarcodeFormat.AZTEC to "aztec",
        BarcodeFormat.CODABAR to "codabar",
        BarcodeFormat.CODE_39 to "code39",
        BarcodeFormat.CODE_93 to "code93",
        BarcodeFormat.CODE_128 to "code128",
        BarcodeFormat.DATA_MATRIX to "datamatrix",
        BarcodeFormat.EAN_8 to "ean8",
        BarcodeFormat.EAN_13 to "ean13",
        BarcodeFormat.ITF to "itf14",
        BarcodeFormat.PDF_417 to "pdf417",
        BarcodeFormat.QR_CODE to "qr",
        BarcodeFormat.UPC_A to "upc_a",
        BarcodeFormat.UPC_E to "upc_e"
    )

    /** Every distinct code in the image; none found gives an empty list. */
    fun decode(pixels: IntArray, width: Int, height: Int): List<Result> {
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to types.keys.toList(),
            DecodeHintType.TRY_HARDER to true
        )
        val found = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, hints)
        } catch (_: NotFoundException) {
            return emptyList()
        }
        return found.mapNotNull { result ->
            val type = types[result.barcodeFormat] ?: return@mapNotNull null
            val points = result.resultPoints.orEmpty().filterNotNull()
            val bounds = if (points.isEmpty()) null else {
                val left = points.minOf { it.x }
                val top = points.minOf { it.y }
                floatArrayOf(left, top, points.maxOf { it.x } - left, points.maxOf { it.y } - top)
            }
            Result(type, result.text, bounds, width, height)
        }.distinctBy { it.type to it.data }
    }
}
