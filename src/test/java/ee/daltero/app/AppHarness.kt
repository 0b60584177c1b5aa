package ee.daltero.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import com.facebook.react.bridge.JsSide
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import ee.daltero.app.standin.ShadowGoogleAccountChooser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The app started as Android starts it: MainApplication from the manifest, then MainActivity, whose delegate starts the React host. */
class StartedApp(val controller: ActivityController<MainActivity>) {
  val activity: MainActivity get() = controller.get()
  val app get() = activity.application as MainApplication
  val react get() = app.reactHost.currentReactContext as ReactApplicationContext

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = react.getNativeModule(name) as T

  fun viewManager(name: String): ViewManager<*, *> = app.reactHost.viewManagers.first { it.name == name }

  /** Puts the device on a link (null: offline) and tells the registered network callbacks, as the system does. */
  fun link(transport: Int?, metered: Boolean = false, roaming: Boolean = false) {
    val manager = activity.getSystemService(ConnectivityManager::class.java)!!
    val shadow = shadowOf(manager)
    if (transport == null) {
      shadow.setActiveNetworkInfo(null)
      return
    }
    val type = if (transport == NetworkCapabilities.TRANSPORT_WIFI) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
    shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    val network = manager.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).apply {
      addTransportType(transport)
      addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      if (!metered) addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
      if (!roaming) addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
    }
    shadow.setNetworkCapabilities(network, capabilities)
    shadow.networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
  }
}

fun startApp(): StartedApp {
  JsSide.clear()
  return StartedApp(Robolectric.buildActivity(MainActivity::class.java).setup())
}

/** Runs the main looper, and waits for other threads, until the condition holds. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10)
  }
}

fun events(name: String): List<JsSide.Received> = JsSide.events().filter { it.name == name }

/** A promise as JS holds one: it records how it settled. */
class TestPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled = true }
  override fun reject(code: String, message: String?) { this.code = code; settled = true }
  override fun reject(code: String, throwable: Throwable?) { this.code = code; settled = true }
  override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code; settled = true }

  fun await(timeoutMs: Long = 10_000): TestPromise = apply { idleUntil(timeoutMs) { settled } }
}

/** Calls a module method as JS does and waits for its answer. */
fun call(block: (Promise) -> Unit): TestPromise = TestPromise().also(block).await()

/** Signs an account in through the Firebase stand-in; an admin gets the admin claim. Gives its uid. */
fun signIn(email: String = "user@example.com", admin: Boolean = false): String {
  val auth = FirebaseAuth.getInstance()
  val account = ShadowGoogleAccountChooser.Account(email, "Test User", "", email)
  val token = ShadowGoogleAccountChooser.idToken(account, RuntimeEnvironment.getApplication().getString(R.string.default_web_client_id), null)
  val user = auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).result.user
  if (admin) FirebaseAuth.setCustomUserClaims(user.uid, mapOf("admin" to true))
  shadowOf(Looper.getMainLooper()).idle()
  return user.uid
}
