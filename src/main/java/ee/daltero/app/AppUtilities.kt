/*
 * A React Native bridge module that hands shared-link, chat-image and product-photo calls to
 * helper objects and itself reports the network country code, takes one location fix and copies
 * text to the clipboard. The only state it shares across calls is cancelLocation, the closure that
 * settles the location request in flight. That closure is set and cleared only inside
 * runOnUiQueueThread blocks, so starting a new request or cancelling one settles the earlier
 * promise with null first. invalidate closes the shared-link and chat-image helpers before the
 * base teardown runs.
 */
package ee.daltero.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AppUtilities(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Holds finish(null) for the pending getScanLocation call, so a later request or
   * cancelScanLocation settles that call's promise with null.
   */
  private var cancelLocation: (() -> Unit)? = null
  private val sharedLinks = SharedLinkInbox(context)
  private val chatImages = ChatImageLoader(context)
  private val productPhotos = ProductPhotoShare(context)

  override fun getName() = "AppUtilities"

  @ReactMethod fun pendingSharedLink(promise: Promise) { sharedLinks.peek(promise) }

  @ReactMethod fun prepareSharedPhoto(id: String, promise: Promise) { sharedLinks.prepare(id, promise) }

  @ReactMethod fun dismissSharedLink(id: String, promise: Promise) { sharedLinks.dismiss(id, promise) }

  @ReactMethod fun shareProductPhoto(message: String, uri: String, promise: Promise) {
    productPhotos.share(message, uri, promise)
  }

  @ReactMethod fun chatImageNetwork(promise: Promise) { chatImages.network(promise) }

  @ReactMethod fun loadChatImage(value: String, promise: Promise) { chatImages.load(value, promise) }

  @ReactMethod fun loadChatImageWithDataChoice(value: String, mode: String, promise: Promise) { chatImages.load(value, mode, promise) }

  override fun invalidate() {
    sharedLinks.close()
    chatImages.close()
    super.invalidate()
  }

  @ReactMethod
  fun getSearchCountry(promise: Promise) {
    // Any failure reading the telephony service falls back to an empty string.
    val country = try {
      val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      (telephony.networkCountryIso ?: "").uppercase(Locale.US)
    } catch (_: Exception) {
      ""
    }
    // Only a two-letter code passes: "ee" becomes "EE" and resolves, while "" or "eea" resolve to
    // "".
    promise.resolve(if (Regex("[A-Z]{2}").matches(country)) country else "")
  }

  @ReactMethod
  fun cancelScanLocation() {
    context.runOnUiQueueThread { cancelLocation?.invoke() }
  }

  @ReactMethod
  fun getScanLocation(promise: Promise) {
    context.runOnUiQueueThread {
      // Settles any earlier request first, so at most one listener and one timeout are live at a
      // time.
      cancelLocation?.invoke()
      // Either coarse or fine permission is enough; without both, the promise resolves to null
      // instead of rejecting.
      val permitted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      if (!permitted) {
        promise.resolve(null)
        return@runOnUiQueueThread
      }

      val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val handler = Handler(Looper.getMainLooper())
      // The listener, the timeout, the cancel closure and the cached fix can all call finish; this
      // flag makes only the first call count.
      var finished = false
      // lateinit lets finish refer to listener and timeout before they are assigned below; both
      // are assigned before finish can first run.
      lateinit var listener: LocationListener
      lateinit var timeout: Runnable
      // Settles the promise once, stopping the timeout and location updates.
      fun finish(location: Location?) {
        if (finished) return
        finished = true
        handler.removeCallbacks(timeout)
        try {
          manager.removeUpdates(listener)
        } catch (_: Exception) {}
        cancelLocation = null
        if (location == null) {
          promise.resolve(null)
          return
        }

        // Formats the fix time in UTC ISO form, so location.time 0 gives
        // "1970-01-01T00:00:00.000Z".
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
          .apply { timeZone = TimeZone.getTimeZone("UTC") }
          .format(Date(location.time))
        promise.resolve(Arguments.createMap().apply {
          putDouble("latitude", location.latitude)
          putDouble("longitude", location.longitude)
          putDouble("accuracyM", location.accuracy.toDouble())
          putString("capturedAt", timestamp)
        })
      }
      listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
          // Stale fixes, or fixes with an implausible accuracy, are ignored, and the request keeps
          // waiting for the timeout.
          if (isValidLocation(location)) {
            finish(location)
          }
        }
      }
      timeout = Runnable { finish(null) }

      cancelLocation = { finish(null) }
      // A provider whose enabled check throws counts as disabled.
      val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { provider -> runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false) }
      // A recent cached fix answers at once without registering any listener, and the smallest
      // radius wins: a 5 m GPS fix beats a 30 m network fix.
      val lastKnown = providers
        .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        .filter(::isValidLocation)
        .minByOrNull { it.accuracy }
      if (lastKnown != null) {
        finish(lastKnown)
        return@runOnUiQueueThread
      }

      // After 8 seconds with no valid fix, the promise resolves to null.
      handler.postDelayed(timeout, 8_000)
      var listening = false
      for (provider in providers) {
        try {
          // A zero interval and zero distance ask for every update, and updates arrive on the main
          // looper, the same one the timeout handler uses.
          manager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper())
          listening = true
        } catch (_: Exception) {}
      }
      // When no provider is enabled or none accepted the listener, the promise resolves to null at
      // once instead of waiting out the timeout.
      if (!listening) finish(null)
    }
  }

  /**
   * A fix is valid when its accuracy is between 0 and 10,000 m and its age on the elapsed-realtime
   * clock is between 0 and 60 s; a fix 61 s old is rejected.
   */
  private fun isValidLocation(location: Location) =
    location.hasAccuracy() &&
      location.accuracy in 0f..10_000f &&
      (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos).let { it in 0..60_000_000_000L }

  @ReactMethod
  fun copyText(value: String, promise: Promise) {
    // Empty text and text longer than 16,000 characters are rejected before the clipboard is
    // touched.
    if (value.isEmpty() || value.length > 16_000) {
      promise.reject("COPY_INVALID", "Invalid text")
      return
    }

    context.runOnUiQueueThread {
      try {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
          .setPrimaryClip(ClipData.newPlainText("Stuffy", value))
        promise.resolve(true)
      } catch (_: Exception) {
        promise.reject("COPY_FAILED", "Could not copy")
      }
    }
  }
}
