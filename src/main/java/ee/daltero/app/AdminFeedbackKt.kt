@file:JvmName("AdminFeedbackKt")

package ee.daltero.app

import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.facebook.react.views.modal.ReactModalHostView

// Walks the view tree (at most 5000 views), following shown React Native modals into their dialog windows.
internal fun feedbackWindow(initial: Window): FeedbackTarget {
    var target = FeedbackTarget(initial, null)
    val visited = mutableSetOf<View>()
    var budget = 5_000

    fun visit(view: View) {
        // The budget counts every call, repeats included. The visited set stops a view reached
        // twice from being walked again.
        if (budget-- <= 0 || !visited.add(view)) return
        if (view is ReactModalHostView) {
            val dialog = view.dialog?.takeIf { it.isShowing }
            val window = dialog?.window
            if (window != null) {
                val below = target.window
                // A transparent modal keeps the window beneath it as a backdrop; an opaque one
                // drops it. The last shown modal found wins.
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
