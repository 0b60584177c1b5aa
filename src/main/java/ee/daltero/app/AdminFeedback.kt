/*
 * Exposes an admin-only feedback composer to React Native, with access decided by
 * FeedbackOwner.allowed() both when JS asks and again before opening. Every Firebase auth state
 * change pushes the current access flag to JS as an "AdminFeedbackAccess" event. Opening runs on
 * the UI thread and aims the composer at the window that feedbackWindow picks. Photo picking uses
 * one pending callback slot: pickPhoto fills it and the activity-result listener empties it.
 * invalidate unregisters both listeners and drops any waiting callback.
 */
package ee.daltero.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.views.modal.ReactModalHostView
import com.google.firebase.auth.FirebaseAuth

class AdminFeedback(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "AdminFeedback"

    private val auth = FirebaseAuth.getInstance()
    private val listener = FirebaseAuth.AuthStateListener {
        // Events are only sent while a React instance is running, since getJSModule needs one.
        if (ctx.hasActiveReactInstance()) {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("AdminFeedbackAccess", FeedbackOwner.allowed())
        }
    }

    private var pickedPhoto: ((Uri?) -> Unit)? = null
    private val pickerListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQ_GALLERY) return
            val callback = pickedPhoto
            // The slot is cleared before the callback runs, so a callback that starts another pick
            // is not turned away as busy.
            pickedPhoto = null
            callback?.invoke(if (resultCode == Activity.RESULT_OK) data?.data else null)
        }
    }

    init {
        auth.addAuthStateListener(listener)
        ctx.addActivityEventListener(pickerListener)
    }

    /**
     * These are empty so that a JS NativeEventEmitter can subscribe, and events are emitted
     * whether or not anyone listens.
     */
    @ReactMethod fun addListener(name: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    override fun invalidate() {
        auth.removeAuthStateListener(listener)
        ctx.removeActivityEventListener(pickerListener)
        pickedPhoto = null
        super.invalidate()
    }

    @ReactMethod fun status(p: Promise) {
        p.resolve(FeedbackOwner.allowed())
    }

    internal fun pickPhoto(callback: (Uri?) -> Unit) {
        // Only one pick runs at a time, so a second request while one is pending gets null at once
        // and the first keeps waiting.
        if (pickedPhoto != null) return callback(null)
        val activity = ctx.currentActivity ?: return callback(null)
        pickedPhoto = callback
        try {
            activity.startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                },
                REQ_GALLERY
            )
        } catch (_: Exception) {
            // If the launch throws, the slot is reset so later picks are not blocked.
            pickedPhoto = null
            callback(null)
        }
    }

    @ReactMethod fun open(
        screen: String,
        lang: String,
        dark: Boolean,
        reduce: Boolean,
        p: Promise,
    ) {
        if (!FeedbackOwner.allowed()) return p.reject("access_denied", "Admin only")
        val activity = ctx.currentActivity ?: return p.reject("unavailable", "Screen unavailable")
        activity.runOnUiThread {
            // Access is checked again here because it can change between the bridge call and this
            // UI-thread run.
            if (!FeedbackOwner.allowed()) return@runOnUiThread p.reject("access_denied", "Admin only")
            FeedbackComposer(
                activity = activity,
                screen = screen.take(60),
                en = lang == "en",
                dark = dark,
                reduce = reduce,
                target = feedbackWindow(activity.window),
                pickPhoto = ::pickPhoto,
                captureVisibility = { visible ->
                    if (ctx.hasActiveReactInstance()) {
                        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit("AdminFeedbackCapture", visible)
                    }
                },
            ).open()
            p.resolve(true)
        }
    }

    companion object {
        /**
         * Results with any other request code are ignored by pickerListener.
         */
        private const val REQ_GALLERY = 28541
    }
}

// Walks the view tree (at most 5000 views), following shown React Native modals into their dialog windows.
internal fun feedbackWindow(initial: Window): FeedbackTarget {
    // With no modal found, the result is the starting window with nothing beneath it.
    var target = FeedbackTarget(initial, null)
    val visited = mutableSetOf<View>()
    var budget = 5_000

    fun visit(view: View) {
        // The budget drops on every call, even for views already visited.
        if (budget-- <= 0 || !visited.add(view)) return
        if (view is ReactModalHostView) {
            val dialog = view.dialog?.takeIf { it.isShowing }
            val window = dialog?.window
            if (window != null) {
                val below = target.window
                // A transparent modal keeps the window beneath it as the second value, while an
                // opaque one sets null. For example, an opaque modal holding a transparent modal
                // gives (inner window, opaque modal's window). A modal visited later replaces the
                // target.
                target = FeedbackTarget(window, if (view.transparent) below else null)
                visit(window.decorView)
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) visit(view.getChildAt(index))
        }
    }

    visit(initial.decorView)
    return target
}
