/*
 * Lets a user write a feedback report, optionally with a screenshot of the current screen or a
 * gallery photo, and hand it to FeedbackOutbox for delivery. open() checks the saved draft: it
 * either offers to continue that draft, or clears it and takes a new screenshot before show()
 * builds the full-screen form. Text, route, version, report id and the uncertain flag go through
 * persist() into an atomic draft.json, and the bitmap goes into image.jpg beside it. Typing saves
 * the draft after a short pause. submit() marks the draft uncertain and saves it before enqueueing
 * on a single-thread executor; its callback either clears the draft or routes to failed(). Most
 * exit paths shut that executor down.
 */
package ee.daltero.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AtomicFile
import android.util.Base64
import android.view.Gravity
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * screen is the route recorded in new drafts. en picks the English string in s(), dark picks the
 * colour set, and reduce turns window animations off. pickPhoto starts a picker and calls back
 * with a Uri or null. captureVisibility(true) runs before the pixels are copied, and
 * captureVisibility(false) runs after the copy finishes or fails.
 */
class FeedbackComposer(
    private val activity: Activity,
    private val screen: String,
    private val en: Boolean,
    private val dark: Boolean,
    private val reduce: Boolean,
    private val target: FeedbackTarget,
    private val pickPhoto: ((Uri?) -> Unit) -> Unit,
    private val captureVisibility: (Boolean) -> Unit,
) {
    /**
     * These views are created in show(). persist() and updateSend() can run before show() exists,
     * so they check ::status and ::send first.
     */
    private lateinit var dialog: Dialog
    private lateinit var preview: ImageView
    private lateinit var imageActions: LinearLayout
    private lateinit var field: EditText
    private lateinit var status: TextView
    private lateinit var send: TextView
    /**
     * Created when the composer is built, and holds only draft.json and image.jpg.
     */
    private val dir = File(activity.noBackupFilesDir, "owner-feedback").also { it.mkdirs() }

    /**
     * Read once at construction. Later checks compare the signed-in user against this value, so a
     * change of account stops saves, sends and queue actions.
     */
    private val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    private val stateFile = AtomicFile(File(dir, "draft.json"))
    /**
     * Fresh for each composer, and replaced by restore() so a continued draft keeps its report id.
     * The same id goes into the sent body and into the data-approval call.
     */
    private var id = UUID.randomUUID().toString()
    private var version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "0.0.0"
    private var route = screen
    private var image: Bitmap? = null
    /**
     * True when image.jpg on disk does not match image. persist() writes or deletes the file only
     * while this is set. It starts true so the first save writes the new screenshot or removes a
     * stale file.
     */
    private var imageDirty = true
    /**
     * Set to false by any failed persist(). While false, updateSend() keeps Send disabled and
     * submit() stops before enqueueing.
     */
    private var storageHealthy = true
    private val draftHandler = Handler(Looper.getMainLooper())
    /**
     * Reposted on every text change, so only the last change in a 250 ms burst triggers a save.
     */
    private val saveDraft = Runnable { persist() }
    private var text = ""
    /**
     * busy is true from the moment a send starts until its callback or failure path runs. While it
     * is set, close, photo, annotate and remove-image requests are ignored.
     */
    private var busy = false
    /**
     * Set true before a send is handed off, and saved with the draft. A draft interrupted mid-send
     * therefore reopens locked to retrying the same report, and "New feedback" is hidden for it.
     */
    private var uncertain = false
    /**
     * One worker thread. Only reading image.jpg, building the body and enqueueing run on it.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val paper = if (dark) 0xFF111111.toInt() else Color.WHITE
    private val ink = if (dark) Color.WHITE else 0xFF111111.toInt()
    private val muted = if (dark) 0xFFB0B0B0.toInt() else 0xFF666666.toInt()
    private val surface = if (dark) 0xFF252525.toInt() else 0xFFF3F3F3.toInt()
    private val lime = 0xFFD0F500.toInt()
    private fun s(et: String, english: String) = if (en) english else et
    /**
     * Converts dp to pixels and rounds. For example, with density 2.75, 16.dp() = 44.
     */
    private fun Int.dp() = (this * activity.resources.displayMetrics.density).roundToInt()
    private fun rounded(col: Int, r: Int = 14) = GradientDrawable().apply { setColor(col); cornerRadius = r.dp().toFloat() }
    private fun label(t: String, size: Float = 16f) = TextView(activity).apply { text = t; textSize = size; setTextColor(ink); setPadding(12.dp(), 10.dp(), 12.dp(), 10.dp()); gravity = Gravity.CENTER_VERTICAL }
    /**
     * A button labelled "×" gets a localized close description, because the symbol alone is not
     * spoken usefully. Primary buttons use the accent fill with black text.
     */
    private fun button(t: String, primary: Boolean = false, action: () -> Unit) = label(t).apply { gravity = Gravity.CENTER; minHeight = 44.dp(); background = rounded(if (primary) lime else surface); if (primary) setTextColor(Color.BLACK); setOnClickListener { action() }; isFocusable = true; contentDescription = if (t == "×") s("Sulge", "Close") else t }
    private fun backButton(action: () -> Unit) = object : View(activity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; style = Paint.Style.STROKE; strokeWidth = 2.dp().toFloat(); strokeCap = Paint.Cap.ROUND }

        // Left-pointing chevron centred in the view.
        override fun onDraw(canvas: Canvas) {
            val size = 7.dp().toFloat()
            val x = width / 2f
            val y = height / 2f
            // Two round-capped strokes meet at the left point. With size 7 dp, the chevron spans
            // 3.5 dp either side of centre horizontally and 7 dp above and below vertically.
            canvas.drawLine(x + size / 2, y - size, x - size / 2, y, paint)
            canvas.drawLine(x - size / 2, y, x + size / 2, y + size, paint)
        }
    }.apply { contentDescription = s("Tagasi", "Back"); isFocusable = true; setOnClickListener { action() } }
    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun pad(view: View, v: Int = 16) = view.setPadding(v.dp(), v.dp(), v.dp(), v.dp())

    /**
     * A missing or unparseable draft file becomes null through the catch, so it is treated like no
     * draft.
     */
    fun open() {
        val draft = try { JSONObject(String(stateFile.readFully())) } catch (e: Exception) { null }
        // A draft saved under another account is never shown: both files are deleted and a fresh
        // screenshot is taken.
        if (draft == null || draft.optString("uid") != uid) {
            clear(); capture(); return
        }
        val options = Dialog(activity)
        val choice = column().apply { pad(this, 20); background = rounded(paper, 22) }
        choice.addView(row().apply {
            addView(label(s("Pooleli tagasiside", "Feedback draft"), 19f), LinearLayout.LayoutParams(0, -2, 1f))
            // Closing this chooser ends the composer, so the executor is shut down as well.
            addView(button("×") { options.dismiss(); io.shutdown() }, LinearLayout.LayoutParams(44.dp(), 44.dp()))
        })
        // Continuing reuses the saved image and text without taking a new screenshot.
        choice.addView(button(s("Jätka mustandit", "Continue draft"), true) { options.dismiss(); restore(draft); show() }, LinearLayout.LayoutParams(-1, 50.dp()).apply { topMargin = 16.dp() })
        // An uncertain draft may already be queued, so starting over is offered only when its
        // delivery state is known.
        if (!draft.optBoolean("uncertain")) choice.addView(button(s("Uus tagasiside", "New feedback")) { options.dismiss(); clear(); capture() }, LinearLayout.LayoutParams(-1, 50.dp()).apply { topMargin = 10.dp() })
        options.setContentView(choice)
        options.window?.setBackgroundDrawableResource(android.R.color.transparent)
        options.setOnCancelListener { io.shutdown() }
        options.show()
        // Sized after show(): screen width minus 40 dp, but never below 240 dp. For example, 1080
        // px at density 3 gives 1080 − 120 = 960 px.
        options.window?.setLayout((activity.resources.displayMetrics.widthPixels - 40.dp()).coerceAtLeast(240.dp()), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun capture() {
        captureVisibility(true)
        // The 80 ms delay gives the window time to redraw after the visibility change before its
        // pixels are copied.
        draftHandler.postDelayed({ capturePixels() }, 80)
    }

    private fun capturePixels() {
        // When an underlay window exists, its pixels are copied and the target window is drawn on
        // top afterwards.
        val root = target.underlay ?: target.window
        val decor = root.decorView
        // Shrinks the window so the bitmap fits inside 1080 by 2400, and never enlarges it. For
        // example, 1440 by 3200 gives min(0.75, 0.75) = 0.75, which produces a 1080 by 2400
        // bitmap.
        val scale = minOf(1f, minOf(1080f / decor.width.coerceAtLeast(1), 2400f / decor.height.coerceAtLeast(1)))
        // A window with no size yet gets no screenshot; the form opens text-only and shows the
        // screenshot-unavailable status.
        if (decor.width < 1 || decor.height < 1) { captureVisibility(false); show(); return }
        val bitmap = Bitmap.createBitmap((decor.width * scale).roundToInt(), (decor.height * scale).roundToInt(), Bitmap.Config.ARGB_8888)
        // PixelCopy from a Window needs API 26, so older devices skip the copy and open the form
        // without an image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { bitmap.recycle(); captureVisibility(false); show(); return }
        try {
            PixelCopy.request(root, bitmap, { result ->
                try {
                    if (result == PixelCopy.SUCCESS) {
                        // The copied underlay lacks the front window, so that window is drawn over
                        // it at scaled coordinates. The dim is applied first; for example,
                        // dimAmount 0.6 gives alpha 153. The front view is then shifted by its
                        // on-screen offset from the underlay: a 600 px vertical offset lands at
                        // 450 px when the scale is 0.75.
                        if (target.underlay != null) {
                            val canvas = Canvas(bitmap)
                            canvas.scale(scale, scale)
                            val lp = target.window.attributes; if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).roundToInt(), 0, 0, 0))
                            val base = IntArray(2).also(decor::getLocationOnScreen)
                            val front = IntArray(2).also { target.window.decorView.getLocationOnScreen(it) }
                            canvas.translate((front[0] - base[0]).toFloat(), (front[1] - base[1]).toFloat())
                            target.window.decorView.draw(canvas)
                        }
                        image = bitmap
                    } else bitmap.recycle()
                } catch (e: Exception) { bitmap.recycle() }
                // Runs after success and failure alike, so the hidden UI is always restored and
                // the form always opens. On failure, image stays null.
                captureVisibility(false); show()
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) { bitmap.recycle(); captureVisibility(false); show() }
    }

    private fun show() {
        // When FeedbackOwner.allowed() is false or the activity is finishing, no form is built and
        // the executor is shut down.
        if (!FeedbackOwner.allowed() || activity.isFinishing) { io.shutdown(); return }
        dialog = Dialog(activity, android.R.style.Theme_Material_NoActionBar)
        // The dialog fills the screen, so its root pads itself by the system window insets.
        val shell = column().apply { setBackgroundColor(paper); setOnApplyWindowInsetsListener { view, insets -> view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom); insets } }
        shell.addView(row().apply {
            setPadding(12.dp(), 6.dp(), 12.dp(), 6.dp())
            addView(backButton { close() }, LinearLayout.LayoutParams(44.dp(), 44.dp()))
            addView(label(s("Tagasiside", "Feedback"), 18f), LinearLayout.LayoutParams(0, 52.dp(), 1f))
        })
        val scroll = ScrollView(activity).apply {
            isFillViewport = false
            val content = column().apply { pad(this) }
            preview = ImageView(activity).apply {
                adjustViewBounds = true
                maxHeight = 330.dp()
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(surface)
                contentDescription = s("Ekraanipilt. Ava ja märgi.", "Screenshot. Open and annotate.")
                setOnClickListener { if (!uncertain && !busy) annotate() }
            }
            content.addView(preview, LinearLayout.LayoutParams(-1, 310.dp()))
            imageActions = row().apply { setPadding(0, 10.dp(), 0, 0) }
            imageActions.addView(button(s("Ava ja märgi", "Open & mark")) { annotate() }, LinearLayout.LayoutParams(0, 46.dp(), 1f))
            imageActions.addView(Space(activity), LinearLayout.LayoutParams(10.dp(), 1))
            // Marking the image dirty with no image makes the following persist() delete
            // image.jpg.
            imageActions.addView(button(s("Eemalda pilt", "Remove image")) { if (!uncertain && !busy) { image = null; imageDirty = true; updatePreview(); persist() } }, LinearLayout.LayoutParams(0, 46.dp(), 1f))
            content.addView(imageActions)
            content.addView(button(s("Vali pilt galeriist", "Choose a gallery photo")) {
                if (!busy && !uncertain) pickPhoto { uri ->
                    if (uri == null || !FeedbackOwner.allowed() || FirebaseAuth.getInstance().currentUser?.uid != uid || busy || uncertain || !dialog.isShowing) return@pickPhoto
                    attachPhoto(uri)
                }
            }, LinearLayout.LayoutParams(-1, 46.dp()).apply { topMargin = 10.dp() })
            content.addView(button(s("Saatmisjärjekord", "Delivery queue")) { showQueue() }, LinearLayout.LayoutParams(-1, 46.dp()).apply { topMargin = 12.dp() })
            field = EditText(activity).apply {
                setText(this@FeedbackComposer.text); hint = s("Mis vajab parandamist?", "What needs improving?"); setTextColor(ink); setHintTextColor(muted); textSize = 17f; gravity = Gravity.TOP; minLines = 3; maxLines = 9
                setPadding(14.dp(), 14.dp(), 14.dp(), 14.dp()); background = rounded(surface); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                filters = arrayOf(InputFilter.LengthFilter(12_000))
                isEnabled = !uncertain
                // Each edit stores the text, pushes the save back to 250 ms after the latest
                // change and refreshes Send. For example, five keystrokes 100 ms apart produce one
                // save.
                addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun afterTextChanged(s: Editable?) = Unit; override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { this@FeedbackComposer.text = value.toString(); draftHandler.removeCallbacks(saveDraft); draftHandler.postDelayed(saveDraft, 250); updateSend() } })
            }
            content.addView(field, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 20.dp() })
            // Status priority: an unconfirmed delivery outranks a missing screenshot, which
            // outranks the default privacy note.
            val privacy = if (uncertain) s("Saatmise tulemus on teadmata. Kordus kontrollib sama tagasisidet.", "Delivery is unconfirmed. Retry checks this same feedback.") else if (image == null) s("Ekraanipilt ei õnnestunud. Saad saata teksti või sulgeda ja proovida uuesti.", "Screenshot unavailable. Send text or close and try again.") else s("Privaatne tagasiside Stuffy arendusele.", "Private feedback for Stuffy development.")
            status = label(privacy, 13f).apply { setTextColor(muted) }
            content.addView(status)
            addView(content)
        }
        shell.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        shell.addView(column().apply { pad(this); send = button(s("Saada", "Send"), true) { submit() }; addView(send, LinearLayout.LayoutParams(-1, 50.dp())) })
        dialog.setContentView(shell)
        dialog.window?.apply { setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); statusBarColor = paper; navigationBarColor = paper }
        // Back-cancel saves the draft before stopping the executor. A dismissal while a send is in
        // flight leaves the executor running.
        dialog.setOnCancelListener { persist(); io.shutdown() }
        dialog.setOnDismissListener { if (!busy) io.shutdown() }
        // Saving before the dialog appears puts a freshly captured screenshot on disk right away.
        updatePreview(); updateSend(); persist(); dialog.show()
        // The full-screen size is set again after show(), and animations are dropped when reduce
        // is set.
        dialog.window?.apply { setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); setWindowAnimations(if (reduce) 0 else android.R.style.Animation_Dialog) }
    }

    private fun updatePreview() {
        preview.setImageBitmap(image)
        preview.visibility = if (image == null) View.GONE else View.VISIBLE
        // The image buttons appear only with an image and are dimmed while delivery is
        // unconfirmed.
        imageActions.visibility = preview.visibility
        imageActions.alpha = if (uncertain) .45f else 1f
    }

    /**
     * Any failure reports the same toast and leaves the current image and draft untouched.
     * Failures include a null stream from the `!!`, a file over the byte limit, bad dimensions or
     * a failed decode.
     */
    private fun attachPhoto(uri: Uri) {
        val limit = 4 * 1024 * 1024
        lateinit var source: ByteArray
        try {
            val bytes = ByteArrayOutputStream()
            activity.contentResolver.openInputStream(uri)!!.use { input ->
                val buffer = ByteArray(16 * 1024); while (true) { val n = input.read(buffer); if (n < 0) break; if (bytes.size() + n > limit) error("large"); bytes.write(buffer, 0, n) }
            }
            source = bytes.toByteArray()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Decodes only the header to get the dimensions, without allocating pixels.
            BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 12_000 || bounds.outHeight > 12_000) error("bounds")
            val samplePixels = 2_592_000L
            var sample = 1
            // Halve the decode size until the pixel count fits the budget.
            while (bounds.outWidth / sample * (bounds.outHeight / sample).toLong() > samplePixels) sample *= 2
            val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error("decode")
            image = decoded
            imageDirty = true
            updatePreview()
            persist()
        } catch (e: Exception) {
            Toast.makeText(activity, s("Pilti ei saanud lisada. Vali teine pilt.", "Could not add this photo. Choose another."), Toast.LENGTH_LONG).show()
        }
    }

    private fun updateSend() {
        if (!::send.isInitialized) return
        // Whitespace-only text does not count, because it is trimmed before the check.
        send.isEnabled = !busy && storageHealthy && text.trim().isNotEmpty()
        send.alpha = if (send.isEnabled) 1f else .45f
        // Shows "Retry delivery" while the draft is uncertain, so the same button sends the same
        // report id again.
        send.text = if (busy) s("Saadan…", "Sending…") else if (uncertain) s("Kontrolli saatmist", "Retry delivery") else s("Saada", "Send")
    }

    private fun restore(draft: JSONObject) {
        // The id must be present. The other fields fall back to this composer's defaults when
        // missing.
        id = draft.getString("id")
        route = draft.optString("screen", screen)
        version = draft.optString("version", version)
        text = draft.optString("text")
        uncertain = draft.optBoolean("uncertain")
        // Null when image.jpg is missing or cannot be decoded. The file matches the bitmap, so
        // nothing is marked dirty.
        image = BitmapFactory.decodeFile(File(dir, "image.jpg").path)
        imageDirty = false
    }

    private fun persist() {
        // A pending debounced save is dropped because this call saves the current state now.
        draftHandler.removeCallbacks(saveDraft)
        // While the account differs or FeedbackOwner.allowed() is false, nothing is written and
        // storageHealthy is left as it was.
        if (!FeedbackOwner.allowed() || FirebaseAuth.getInstance().currentUser?.uid != uid) return
        try {
            val imageFile = File(dir, "image.jpg")
            if (imageDirty) {
                if (image != null) AtomicFile(imageFile).also { file ->
                    val output = file.startWrite()
                    // JPEG at quality 88 goes through AtomicFile. A failed write is rolled back
                    // and rethrown to the outer catch.
                    try { image!!.compress(Bitmap.CompressFormat.JPEG, 88, output); file.finishWrite(output) } catch (error: Exception) { file.failWrite(output); throw error }
                } else imageFile.delete()
                imageDirty = false
            }
            // The image is handled before the JSON, so a new draft.json is only written after the
            // image step succeeds.
            val encoded = JSONObject().put("uid", uid).put("id", id).put("screen", route).put("version", version).put("text", text).put("uncertain", uncertain)
            val output = stateFile.startWrite()
            try { output.write(encoded.toString().toByteArray()); stateFile.finishWrite(output) } catch (error: Exception) { stateFile.failWrite(output); throw error }
            storageHealthy = true
        } catch (e: Exception) {
            storageHealthy = false
            // The status text is updated only once the form exists; updateSend() then disables
            // Send.
            if (::status.isInitialized) status.text = s("Mustandit ei saanud salvestada. Saatmine peatatud.", "Could not save draft. Sending paused.")
            updateSend()
        }
    }

    private fun clear() {
        stateFile.delete()
        File(dir, "image.jpg").delete()
    }

    private fun close() {
        // Ignored during a send, so the form cannot close while it is non-cancelable.
        if (busy) return
        persist()
        dialog.dismiss()
    }

    private fun annotate() {
        // Does nothing without an image, during a send, or while delivery is unconfirmed.
        val source = image ?: return
        if (busy || uncertain) return
        val annotation = Dialog(activity, android.R.style.Theme_Material_NoActionBar)
        val shell = column().apply { setBackgroundColor(paper); setOnApplyWindowInsetsListener { view, insets -> view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom); insets } }
        val pen = FeedbackPenStyle.read(activity)
        // The canvas opens with the saved pen colour and width from FeedbackPenStyle.
        val drawing = FeedbackCanvas(activity, source).apply { color = pen.color; stroke = pen.width.toFloat(); contentDescription = s("Ekraanipilt. Kahe sõrmega suumi ja liiguta.", "Screenshot. Pinch to zoom and move.") }
        shell.addView(drawing, LinearLayout.LayoutParams(-1, 0, 1f))
        val toolPanel = column().apply { pad(this) }
        val tools = ArrayList<FeedbackToolButton>()
        // Index order matters: 0 to 2 are modes handled by selectTool(), 3 undoes and 4 resets
        // zoom.
        val toolButtons = arrayOf(
            s("Joonista", "Draw"), s("Liiguta", "Move"),
            s("Kustuta joon", "Erase stroke"), s("Võta tagasi", "Undo"), s("Mahuta", "Fit"),
        ).mapIndexed { index, text ->
            FeedbackToolButton(activity, index, ink, surface).apply {
                contentDescription = text
                isClickable = true
                isFocusable = true
                if (Build.VERSION.SDK_INT >= 26) tooltipText = text
                setOnClickListener {
                    when (index) {
                        0, 1, 2 -> selectTool(drawing, tools, index)
                        3 -> drawing.undo()
                        4 -> drawing.resetZoom()
                    }
                }
            }
        }
        tools += toolButtons
        selectTool(drawing, tools, 0)
        // Below 280 dp width, the five tools split into rows of 3 and 2. Otherwise they share one
        // row.
        val toolRows = if (activity.resources.configuration.screenWidthDp < 280) tools.chunked(3) else listOf(tools)
        toolRows.forEach { rowButtons ->
            toolPanel.addView(row().apply {
                gravity = Gravity.CENTER
                rowButtons.forEachIndexed { buttonIndex, button -> addView(button, LinearLayout.LayoutParams(0, 44.dp(), 1f).apply { if (buttonIndex > 0) marginStart = 4.dp() }) }
            }, LinearLayout.LayoutParams(-1, 44.dp()))
        }
        val colors = FeedbackPenStyle.colors()
        // Names follow the colour order from FeedbackPenStyle.colors(); index / 5 places 0 to 4 in
        // the first palette row and 5 to 9 in the second.
        val colorNames = if (en) arrayOf("Red", "Orange", "Yellow", "Lime", "Green", "Cyan", "Blue", "Purple", "Black", "White") else arrayOf("Punane", "Oranž", "Kollane", "Laim", "Roheline", "Helesinine", "Sinine", "Lilla", "Must", "Valge")
        val palette = column()
        val paletteRows = Array(2) { row().apply { gravity = Gravity.CENTER } }
        paletteRows.forEach { palette.addView(it, LinearLayout.LayoutParams(-1, 44.dp())) }
        val swatches = ArrayList<FeedbackColor>()
        colors.forEachIndexed { index, value ->
            swatches += FeedbackColor(activity, value, ink, surface).apply {
                contentDescription = colorNames[index]; isFocusable = true
                // Each colour choice is saved together with the current stroke width.
                setOnClickListener { selectColor(drawing, swatches, value); FeedbackPenStyle.remember(activity, drawing.color, drawing.stroke.toInt()) }
            }
            paletteRows[index / 5].addView(swatches[index], LinearLayout.LayoutParams(0, 44.dp(), 1f))
        }
        // Highlights the swatch matching the saved pen colour.
        selectColor(drawing, swatches, drawing.color)
        toolPanel.addView(palette, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 8.dp() })
        val width = FeedbackWidth(activity, ink, surface, en).apply {
            // The progress index is one below the width in pixels, so width 1 maps to progress 0.
            setProgress(pen.width - 1)
            contentDescription = s("Pliiatsi paksus, ${pen.width} pikslit", "Pen thickness, ${pen.width} pixels")
            onWidth = { value -> drawing.stroke = value.toFloat(); FeedbackPenStyle.remember(activity, drawing.color, value) }
        }
        toolPanel.addView(width, LinearLayout.LayoutParams(-1, 48.dp()))
        toolPanel.addView(button(s("Valmis", "Done"), true) {
            // Only Done replaces the image. Leaving the editor any other way keeps the previous
            // bitmap.
            image = drawing.flatten(); imageDirty = true; updatePreview(); persist(); annotation.dismiss()
        }, LinearLayout.LayoutParams(-1, 50.dp()).apply { topMargin = 12.dp() })
        shell.addView(toolPanel)
        annotation.setContentView(shell)
        annotation.window?.apply { setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); statusBarColor = paper; navigationBarColor = paper }
        annotation.show()
        annotation.window?.apply { setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); setWindowAnimations(if (reduce) 0 else android.R.style.Animation_Dialog) }
    }

    /**
     * Move (1) turns drawing off, Erase stroke (2) turns drawing and erasing on, and Draw (0)
     * draws without erasing.
     */
    private fun selectTool(drawing: FeedbackCanvas, tools: List<FeedbackToolButton>, index: Int) {
        drawing.drawing = index != 1
        drawing.erasing = index == 2
        tools.forEachIndexed { i, button -> button.isSelected = i == index; button.invalidate() }
    }

    /**
     * Only a swatch whose value equals the colour is highlighted. An unmatched colour leaves none
     * selected.
     */
    private fun selectColor(drawing: FeedbackCanvas, swatches: List<FeedbackColor>, color: Int) {
        drawing.color = color
        swatches.forEach {
            it.isSelected = it.value == color
            it.invalidate()
        }
    }

    private fun submit() {
        if (busy || text.trim().isEmpty()) return
        if (!FeedbackOwner.allowed()) return
        // Flushes the latest text first; a failed save stops the send before any state changes.
        persist()
        if (!storageHealthy) return
        busy = true
        dialog.setCancelable(false)
        // retry keeps the earlier flag so a local failure can restore it. The draft is then marked
        // uncertain and saved before anything leaves the device. If that second save fails, every
        // change is rolled back and the form is editable again.
        val retry = uncertain
        uncertain = true
        field.isEnabled = false
        updateSend(); persist()
        if (!storageHealthy) { busy = false; dialog.setCancelable(true); uncertain = false; field.isEnabled = true; updateSend(); return }
        // The body is built from image.jpg, the saved JPEG, rather than the in-memory bitmap. An
        // exception before enqueueing calls failed(retry): a first attempt becomes a plain failure
        // with an editable draft, and a retry stays uncertain.
        io.execute {
            try {
                val imageFile = File(dir, "image.jpg")
                val imageBytes = if (image == null || !imageFile.exists()) null else imageFile.readBytes()
                // Images over 2 MiB fail the send before anything is queued, so the draft stays as
                // it was before Send.
                require(imageBytes == null || imageBytes.size <= 2_097_152)
                val body = JSONObject().put("schema", 1).put("id", id).put("screen", route).put("version", version)
                    .put("text", text.trim()).put("image", imageBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: JSONObject.NULL).toString()
                FeedbackOutbox.enqueueNative(uid, "admin", body) { delivery, error ->
                    if (error != null) return@enqueueNative failed(true)
                    busy = false; dialog.setCancelable(true)
                    // If the account changed meanwhile, the form closes without deleting that
                    // user's draft files.
                    if (FirebaseAuth.getInstance().currentUser?.uid != uid || !FeedbackOwner.allowed()) { dialog.dismiss(); return@enqueueNative }
                    clear(); dialog.dismiss()
                    Toast.makeText(activity, s("Tagasiside salvestatud saatmisjärjekorda", "Feedback saved to delivery queue"), Toast.LENGTH_LONG).show()
                    // A mobile or roaming delivery state offers the data prompt, sized by the
                    // UTF-8 length of the body.
                    if (delivery in setOf("mobile", "roaming")) dataWarning(id, delivery!!, body.toByteArray().size)
                }
            } catch (e: Exception) { activity.runOnUiThread { failed(retry) } }
        }
    }

    /**
     * The size uses decimal megabytes. For example, 1,234,567 bytes shows as "1.23 MB".
     */
    private fun dataWarning(reportId: String, mode: String, bytes: Int) {
        if (FirebaseAuth.getInstance().currentUser?.uid != uid || !FeedbackOwner.allowed()) return
        val megabytes = String.format(Locale.ROOT, "%.2f MB", bytes / 1_000_000.0)
        AlertDialog.Builder(activity)
            .setTitle(s("Mobiilse andmeside kinnitus", "Mobile data confirmation"))
            .setMessage((if (mode == "roaming") s("Oled rändluses või rändluse olek pole teada. ", "You are roaming, or roaming status is unknown. ") else s("Mahukas saatmine mobiilse andmesidega. ", "Large transfer over mobile data. ")) + megabytes + s(" + võrgu üldkulu. Hind sõltub sinu paketist. Raport ootab vaikimisi WiFi-t.", " + network overhead. Cost depends on your plan. The report waits for WiFi by default."))
            .setNegativeButton(s("Oota WiFi-t", "Wait for WiFi")) { option, _ -> option.dismiss() }
            .setPositiveButton(s("Luba see raport", "Allow this report")) { _, _ ->
                FeedbackOutbox.approveNative(uid, reportId, mode) { _, error ->
                    if (error != null) Toast.makeText(activity, s("Kinnitus jäi ootele", "Confirmation paused"), Toast.LENGTH_LONG).show()
                }
            }.show()
    }

    /**
     * Works from a JSON array snapshot from the outbox. Nothing opens on error, while the activity
     * is finishing, or after an account change.
     */
    private fun showQueue() {
        FeedbackOutbox.inspectNative(uid) { snapshot, error ->
            if (error != null || activity.isFinishing ||
                FirebaseAuth.getInstance().currentUser?.uid != uid || !FeedbackOwner.allowed()) return@inspectNative
            val records = JSONArray(snapshot)
            val queueDialog = Dialog(activity, android.R.style.Theme_Material_NoActionBar)
            val issuesColumn = column().apply { setBackgroundColor(paper); setOnApplyWindowInsetsListener { view, insets -> view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom); insets } }
            issuesColumn.addView(label(s("Saatmisjärjekord", "Delivery queue"), 20f))
            val list = column().apply { pad(this) }
            var count = 0
            for (position in 0 until records.length()) {
                val item = records.getJSONObject(position)
                // Only records of kind "admin", the kind submit() enqueues, are listed and
                // counted.
                if (item.optString("kind") != "admin") continue
                count++
                val card = column().apply { background = rounded(surface); setPadding(8.dp(), 4.dp(), 8.dp(), 8.dp()) }
                val summary = item.optString("summary")
                val summaryLabel = label(summary, 16f).apply {
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                }
                card.addView(summaryLabel)
                if (summary.isNotBlank()) {
                    var expanded = false
                    // Declared first so the button's own click handler can change its label.
                    lateinit var readMore: TextView
                    readMore = button(s("Loe täisteksti", "Read full text")) {
                        if (!isQueueDialogCurrent(queueDialog)) return@button
                        expanded = !expanded
                        summaryLabel.apply {
                            maxLines = if (expanded) Int.MAX_VALUE else 3
                            ellipsize = if (expanded) null else TextUtils.TruncateAt.END
                        }
                        readMore.text = if (expanded) s("Näita vähem", "Show less") else s("Loe täisteksti", "Read full text")
                    }
                    card.addView(readMore)
                }
                val state = item.optString("state")
                // Any unlisted state, including an empty one, reads as waiting to send.
                val stateText = when (state) {
                    "offline" -> s("Telefonis; ootab internetti", "On phone; waiting for internet")
                    "mobile", "roaming" -> s("Ootab WiFi-t või kinnitust", "Waiting for WiFi or approval")
                    "retry_later" -> s("Korduskatsete piir; proovib hiljem", "Retry limit; will try later")
                    "rejected" -> s("Vastuvõtt peatas raporti", "Receiving blocked this report")
                    "feature_off" -> s("Vastuvõtt pole veel avatud", "Receiving is not enabled yet")
                    "auth" -> s("Vajab sama kontoga sisselogimist", "Requires signing in to the same account")
                    "sent" -> s("Saadetud", "Sent")
                    else -> s("Ootab saatmist", "Waiting to send")
                }
                card.addView(label(stateText, 14f).apply { setTextColor(muted) })
                if (state in setOf("mobile", "roaming")) card.addView(button(s("Andmeside valik", "Data transfer choice")) {
                    if (!isQueueDialogCurrent(queueDialog)) return@button
                    dataWarning(item.getString("id"), state, item.getInt("bytes"))
                })
                // Only auth and feature_off records offer a retry of the same report id.
                if (state in setOf("auth", "feature_off")) card.addView(button(s("Proovi sama raportit uuesti", "Retry this same report")) {
                    if (!isQueueDialogCurrent(queueDialog)) return@button
                    FeedbackOutbox.retryNative(uid, item.getString("id")) { _, error ->
                        if (error != null && isQueueDialogCurrent(queueDialog)) Toast.makeText(activity, s("Raport on telefonis alles", "Report is still on this phone"), Toast.LENGTH_LONG).show()
                    }
                })
                list.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 12.dp() })
            }
            if (count == 0) list.addView(label(s("Järjekord on tühi", "Queue is empty")))
            val scroll = ScrollView(activity).apply { isFillViewport = false; setBackgroundColor(paper); clipToPadding = false; addView(list) }
            issuesColumn.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            issuesColumn.addView(column().apply { setPadding(16.dp(), 8.dp(), 16.dp(), 12.dp()); setBackgroundColor(paper); addView(button(s("Sulge", "Close")) { queueDialog.dismiss() }) }, LinearLayout.LayoutParams(-1, -2))
            queueDialog.setContentView(issuesColumn)
            queueDialog.setCancelable(true)
            val auth = FirebaseAuth.getInstance()
            // Closes the queue as soon as the account changes or FeedbackOwner.allowed() turns
            // false. The listener is removed again when the dialog is dismissed.
            val authGuard = FirebaseAuth.AuthStateListener {
                if (auth.currentUser?.uid != uid || !FeedbackOwner.allowed()) activity.runOnUiThread { queueDialog.dismiss() }
            }
            queueDialog.setOnDismissListener { auth.removeAuthStateListener(authGuard) }
            queueDialog.show()
            auth.addAuthStateListener(authGuard)
            queueDialog.window?.apply { setBackgroundDrawable(ColorDrawable(paper)); setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
            // Asks for insets again so the new content root gets its system padding.
            issuesColumn.requestApplyInsets()
        }
    }

    /**
     * Every queue action calls this first. It closes the queue on an account change and returns
     * true only while the account matches and the dialog is still showing.
     */
    private fun isQueueDialogCurrent(queueDialog: Dialog): Boolean {
        val current = FirebaseAuth.getInstance().currentUser?.uid == uid && FeedbackOwner.allowed()
        if (!current) queueDialog.dismiss()
        return current && queueDialog.isShowing
    }

    private fun failed(unknown: Boolean) {
        // After an account change, only the send lock is released and the form closes. Nothing is
        // saved for the new user.
        if (FirebaseAuth.getInstance().currentUser?.uid != uid) { busy = false; dialog.dismiss(); return }
        busy = false
        dialog.setCancelable(true)
        uncertain = unknown
        // An unknown outcome keeps the text locked so a retry sends exactly the stored report. A
        // known failure unlocks it for editing.
        field.isEnabled = !unknown
        status.text = s(
            if (unknown) "Saatmine jäi kinnitamata. Proovi sama tagasisidet uuesti." else "Saatmine ei õnnestunud. Mustand on alles.",
            if (unknown) "Delivery unconfirmed. Retry this same feedback." else "Could not send. Your draft is kept.",
        )
        // Saving records the new uncertain value, so a reopened draft shows the same choices.
        persist()
        updateSend()
    }
}
