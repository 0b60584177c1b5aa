// Stand-in for React Native's ReactModalHostView (host framework, not served): the native view of <Modal>,
// which shows its content in a dialog of its own.
package com.facebook.react.views.modal

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup

open class ReactModalHostView(context: Context) : ViewGroup(context) {
  var dialog: Dialog? = null
  var transparent: Boolean = false

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
