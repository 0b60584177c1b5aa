package ee.daltero.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

// Bridge between JS and the shared outbox: starts it and forwards its change notifications to JS
// as events.
class FeedbackOutboxModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "FeedbackOutbox"

  /**
   * Encoded JSON of the last link state emitted by this module instance. The first notification
   * always emits.
   */
  private var lastLink: String? = null

  init {
    // Started when the module is built, so the outbox is ready before any JS call reaches it.
    FeedbackOutbox.start(ctx)
    FeedbackOutbox.changed = {
      // With no active React instance there is no JS to receive events, so the notification is
      // dropped, and lastLink stays unchanged.
      if (ctx.hasActiveReactInstance()) {
        val events = ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        events.emit("FeedbackOutboxChanged", null)
        // Also emit a connectivity event, but only when the link state actually changed.
        val link = FeedbackOutbox.link()
        val enc = link.json().toString()
        // Link states are compared by their encoded JSON, so any field change counts as a change.
        if (enc != lastLink) {
          lastLink = enc
          val map = Arguments.createMap()
          map.putBoolean("online", link.online)
          map.putBoolean("metered", link.metered)
          map.putBoolean("roaming", link.roaming)
          events.emit("DalteroConnectivityChanged", map)
        }
      }
    }
  }

  @ReactMethod
  fun network(p: Promise) { p.resolve(FeedbackOutbox.link().json().toString()) }

  // NativeEventEmitter requires these lifecycle methods even though the actual event source is the
  // shared outbox listener above, not a JS-visible listener count.
  @ReactMethod
  fun addListener(name: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun enqueue(uid: String, kind: String, raw: String, p: Promise) { FeedbackOutbox.enqueue(uid, kind, raw, p) }

  @ReactMethod
  fun inspect(uid: String, p: Promise) { FeedbackOutbox.inspect(uid, p) }

  @ReactMethod
  fun inspectPreviews(uid: String, ids: String, p: Promise) { FeedbackOutbox.inspectPreviews(uid, ids, p) }

  @ReactMethod
  fun pending(uid: String, id: String, hash: String, p: Promise) { FeedbackOutbox.pending(uid, id, hash, p) }

  @ReactMethod
  fun editPending(uid: String, id: String, hash: String, text: String, p: Promise) {
    FeedbackOutbox.editPending(uid, id, hash, text, p)
  }

  @ReactMethod
  fun discardPending(uid: String, id: String, hash: String, p: Promise) {
    FeedbackOutbox.discardPending(uid, id, hash, p)
  }

  @ReactMethod
  fun approve(uid: String, id: String, mode: String, p: Promise) { FeedbackOutbox.approve(uid, id, mode, p) }

  @ReactMethod
  fun retry(uid: String, id: String, p: Promise) { FeedbackOutbox.retry(uid, id, p) }

  // Schedule the outbox and run it right away.
  @ReactMethod
  fun kick(p: Promise) {
    FeedbackOutbox.schedule()
    // Runs without a completion callback. The promise resolves once the pump is started, not when
    // it finishes.
    FeedbackOutbox.pump()
    p.resolve(true)
  }

  override fun invalidate() {
    // Drop the callback so the shared outbox doesn't keep this module's React context alive.
    FeedbackOutbox.changed = null
    super.invalidate()
  }
}
