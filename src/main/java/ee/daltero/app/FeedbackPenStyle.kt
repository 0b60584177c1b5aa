/*
 * Persists a pen color and stroke width in private shared preferences. read falls back to the
 * defaults whenever a stored value is missing, has the wrong type, or lies outside the palette or
 * 1..10. remember drops invalid pairs and skips writing when the stored pair already matches.
 */
package ee.daltero.app

import android.content.Context

object FeedbackPenStyle {
    private const val RED = 0xFFE53935.toInt()
    const val NAME = "stuffy.feedback.pen.v1"

    data class Value(val color: Int = RED, val width: Int = 3)

    fun colors() = intArrayOf(
        RED, 0xFFF57C00.toInt(), 0xFFFFC107.toInt(), 0xFF8BC34A.toInt(),
        0xFF00A878.toInt(), 0xFF00A8E8.toInt(), 0xFF3268E8.toInt(), 0xFF8E44AD.toInt(),
        0xFF000000.toInt(), 0xFFFFFFFF.toInt(),
    )

    fun read(context: Context): Value {
        val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val color = runCatching { prefs.getInt("color", RED) }.getOrDefault(RED).takeIf { it in colors() } ?: RED
        val width = runCatching { prefs.getInt("width", 3) }.getOrDefault(3).takeIf { it in 1..10 } ?: 3
        return Value(color, width)
    }

    fun remember(context: Context, color: Int, width: Int) {
        if (color !in colors() || width !in 1..10) return
        val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // A missing key reads as 0, which is neither a palette color nor a valid width, so the
        // first valid call always writes.
        if (runCatching { prefs.getInt("color", 0) == color && prefs.getInt("width", 0) == width }.getOrDefault(false)) return
        prefs.edit().putInt("color", color).putInt("width", width).apply()
    }
}
