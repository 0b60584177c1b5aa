package ee.daltero.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.random.Random

/**
 * The admin feedback composer, in legacy graphics since Robolectric's native graphics runtime has no
 * Linux Arm build: PixelCopy and image decoding keep real sizes, and a bitmap's shadow records the
 * strokes drawn on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class FeedbackComposerTest {
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  private fun tree(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()
  private inline fun <reified T : View> Dialog.all() = tree(window!!.decorView).filterIsInstance<T>()
  private fun Dialog.has(text: String) = all<TextView>().any { it.text.toString() == text }
  private fun Dialog.click(text: String) { all<TextView>().first { it.text.toString() == text }.performClick(); idle() }
  private fun Dialog.back() = all<View>().first { it.contentDescription == "Back" }.performClick()
  private fun Dialog.type(text: String) { all<EditText>().single().setText(text); idle(300) }
  private fun latest(): Dialog = ShadowDialog.getLatestDialog()
  private fun draft(app: StartedApp) = File(app.activity.noBackupFilesDir, "owner-feedback/draft.json")
  private fun queue(uid: String) = JSONArray(call { FeedbackOutbox.inspect(uid, it) }.value as String)
  private fun image(composer: Dialog) = (composer.all<ImageView>().first().drawable as BitmapDrawable).bitmap
  private fun strokes(b: Bitmap) = Regex("Path \\[").findAll(shadowOf(b).description).count()

  /** A finger drawn straight across the middle of the view. */
  private fun drag(view: View) = listOf(MotionEvent.ACTION_DOWN to .2f, MotionEvent.ACTION_MOVE to .8f, MotionEvent.ACTION_UP to .8f)
    .forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.width * x, view.height / 2f, 0)) }

  /** AdminFeedback.open as JS calls it; the capture runs 80 ms later. */
  private fun open(app: StartedApp, lang: String = "en"): TestPromise {
    val p = TestPromise()
    app.module<AdminFeedback>("AdminFeedback").open("Checkout", lang, false, false, p)
    idle(100)
    return p.await()
  }

  @Test fun adminCapturesAnnotatesAttachesDraftsAndQueuesFeedback() {
    val app = startApp()
    val uid = signIn("admin@example.com", admin = true)
    // Online over metered mobile data: a large report waits for approval.
    app.link(NetworkCapabilities.TRANSPORT_CELLULAR, metered = true)
    assertEquals(true, open(app).value)
    assertEquals(listOf(true, false), events("AdminFeedbackCapture").map { it.data })
    var composer = latest()
    assertTrue(composer.has("Send") && composer.has("Private feedback for Stuffy development."))
    val shot = image(composer)
    assertEquals(app.activity.window.decorView.width, shot.width)

    // Annotate: a blue, thickest stroke drawn with touch events, kept by Done.
    composer.click("Open & mark")
    val annotation = latest()
    val canvas = annotation.all<FeedbackCanvas>().single()
    val blue = annotation.all<FeedbackColor>().first { it.contentDescription == "Blue" }
    blue.performClick()
    assertTrue(blue.isSelected)
    val width = annotation.all<FeedbackWidth>().single()
    width.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width.width - 1f, width.height / 2f, 0))
    assertEquals("Pen thickness, 10 pixels", width.contentDescription)
    assertEquals(FeedbackPenStyle.Value(0xFF3268E8.toInt(), 10), FeedbackPenStyle.read(app.activity))
    assertTrue(annotation.all<FeedbackToolButton>().first { it.contentDescription == "Draw" }.isSelected)
    drag(canvas)
    annotation.click("Done")
    assertFalse(annotation.isShowing)
    assertEquals(0 to 1, strokes(shot) to strokes(image(composer)))

    // A gallery photo: the picker is started and its result comes back through the activity.
    val photo = File(app.activity.cacheDir, "photo.png")
    val noise = Random(7)
    Bitmap.createBitmap(IntArray(900 * 700) { noise.nextInt() or 0xFF000000.toInt() }, 900, 700, Bitmap.Config.ARGB_8888)
      .compress(Bitmap.CompressFormat.PNG, 100, photo.outputStream())
    composer.click("Choose a gallery photo")
    val pick = shadowOf(app.activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
    assertEquals("image/*", pick.intent.type)
    shadowOf(app.activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    idle()
    assertEquals(900 to 700, image(composer).let { it.width to it.height })

    // Typed text is saved as a draft; closing and opening again offers to continue it.
    composer.type("  Checkout total overlaps the button  ")
    composer.back()
    assertFalse(composer.isShowing)
    open(app)
    val chooser = latest()
    assertTrue(chooser.has("Feedback draft") && chooser.has("New feedback"))
    chooser.click("Continue draft")
    composer = latest()
    assertEquals("  Checkout total overlaps the button  ", composer.all<EditText>().single().text.toString())
    assertEquals(900 to 700, image(composer).let { it.width to it.height })

    // Send queues an admin report and clears the draft; on metered data it asks for approval.
    composer.click("Send")
    idleUntil { !composer.isShowing }
    assertEquals("Feedback saved to delivery queue", ShadowToast.getTextOfLatestToast())
    val queued = queue(uid)
    val report = queued.getJSONObject(0)
    assertEquals(1, queued.length())
    assertEquals("admin" to "mobile", report.getString("kind") to report.getString("state"))
    assertEquals("Checkout total overlaps the button", report.getString("summary"))
    assertFalse(draft(app).exists())
    val warning = latest() as AlertDialog
    assertEquals("Allow this report", warning.getButton(DialogInterface.BUTTON_POSITIVE).text)
    warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

    // No draft now: a new capture, whose Delivery queue lists the report with its data choice.
    open(app)
    val fresh = latest()
    fresh.click("Delivery queue")
    idleUntil { latest() !== fresh }
    val manager = latest()
    assertTrue(manager.has("Checkout total overlaps the button") && manager.has("Waiting for WiFi or approval"))
    manager.click("Data transfer choice")
    assertEquals("Mobile data confirmation", shadowOf(latest() as AlertDialog).title)
  }

  @Test fun annotationToolsFollowTheSelectedModeInEstonian() {
    val app = startApp()
    signIn("admin@example.com", admin = true)
    open(app, "et")
    latest().click("Ava ja märgi")
    val annotation = latest()
    val canvas = annotation.all<FeedbackCanvas>().single()
    val tools = annotation.all<FeedbackToolButton>().associateBy { it.contentDescription.toString() }
    fun strokes() = strokes(canvas.flatten())
    fun selected() = tools.filterValues { it.isSelected }.keys.toList()
    // Move pans and draws nothing; Draw draws; Erase draws nothing (legacy graphics cannot hit-test a
    // stroke's outline, so here it removes nothing either); Undo takes the stroke back.
    tools.getValue("Liiguta").performClick()
    drag(canvas)
    assertEquals(0 to listOf("Liiguta"), strokes() to selected())
    // A pinch zooms in; after its first finger lifts, the other finger pans by its own move alone.
    var time = 0L
    fun touch(action: Int, vararg at: Float) = canvas.dispatchTouchEvent(MotionEvent.obtain(0, time++ * 16, action, at.size / 2, IntArray(at.size / 2) { it },
      Array(at.size / 2) { MotionEvent.PointerCoords().apply { x = at[2 * it]; y = at[2 * it + 1] } }, 0, 1f, 1f, 0, 0, 0, 0))
    fun panY() = FeedbackCanvas::class.java.getDeclaredField("y").apply { isAccessible = true }.getFloat(canvas)
    touch(MotionEvent.ACTION_DOWN, 100f, 100f)
    touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 100f, 100f, 200f, 200f)
    for (span in 1..4) touch(MotionEvent.ACTION_MOVE, 100f - 20 * span, 100f - 20 * span, 200f + 20 * span, 200f + 20 * span)
    touch(MotionEvent.ACTION_POINTER_UP, 20f, 20f, 280f, 280f)
    val before = panY()
    touch(MotionEvent.ACTION_MOVE, 280f, 275f)
    assertEquals(-5f, panY() - before, 0.01f)
    tools.getValue("Joonista").performClick()
    drag(canvas)
    assertEquals(1, strokes())
    tools.getValue("Kustuta joon").performClick()
    drag(canvas)
    assertEquals(1, strokes())
    tools.getValue("Võta tagasi").performClick()
    assertEquals(0 to listOf("Kustuta joon"), strokes() to selected())
  }

  @Test fun ownerGateIsCheckedAgainAndWithoutAScreenOpenIsUnavailable() {
    val app = startApp()
    signIn("user@example.com")
    assertEquals("access_denied", open(app).code)
    val uid = signIn("admin@example.com", admin = true)
    // Revoked while the screen is captured: no composer opens.
    val p = TestPromise()
    app.module<AdminFeedback>("AdminFeedback").open("Checkout", "en", false, false, p)
    FirebaseAuth.setCustomUserClaims(uid, emptyMap())
    idle(100)
    assertEquals(true, p.await().value)
    assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    // Revoked while the composer is open: the text is neither saved nor sent.
    FirebaseAuth.setCustomUserClaims(uid, mapOf("admin" to true))
    open(app)
    val composer = latest()
    FirebaseAuth.setCustomUserClaims(uid, emptyMap())
    composer.type("Sent after the gate closed")
    composer.click("Send")
    assertEquals(0, queue(uid).length())
    assertEquals("", JSONObject(draft(app).readText()).getString("text"))
    composer.dismiss()
    // With no resumed activity there is no screen to capture.
    FirebaseAuth.setCustomUserClaims(uid, mapOf("admin" to true))
    app.controller.pause().stop().destroy()
    assertEquals("unavailable", open(app).code)
  }

  @Test fun blankTextIsNotSentAndAnotherAccountsDraftIsDropped() {
    val app = startApp()
    val first = signIn("admin@example.com", admin = true)
    open(app)
    var composer = latest()
    composer.type("   ")
    assertFalse(composer.all<TextView>().first { it.text.toString() == "Send" }.isEnabled)
    composer.click("Send")
    assertTrue(composer.isShowing && composer.has("Send"))
    assertEquals(0, queue(first).length())
    composer.type("Draft of the first admin")
    composer.back()
    // Another admin opens feedback: the first one's draft is deleted, not offered.
    val second = signIn("second@example.com", admin = true)
    open(app)
    composer = latest()
    assertTrue(composer.has("Send"))
    assertEquals("", composer.all<EditText>().single().text.toString())
    assertEquals(second, JSONObject(draft(app).readText()).getString("uid"))
    // An image over 2 MiB fails before anything is queued, so the draft stays editable.
    composer.type("Too large an image")
    File(draft(app).parentFile, "image.jpg").writeBytes(ByteArray(2_097_153))
    composer.click("Send")
    idleUntil { composer.has("Could not send. Your draft is kept.") }
    assertTrue(composer.all<EditText>().single().isEnabled && composer.has("Send"))
  }
}
