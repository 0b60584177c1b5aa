package ee.daltero.app

import com.google.firebase.auth.FirebaseAuth
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each test starts as a new process of the app would: Robolectric makes a new Application per test, but the
 * process-wide objects (the outbox, the sign-in service) live on in the JVM, so they are set back before
 * the Application is created.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    // Before the first test nothing has run; the objects cannot be touched then, as no main looper exists yet.
    if (!ran) { ran = true; return }
    FeedbackOutbox.stop()
    FeedbackOutbox.changed = null
    FeedbackOutbox::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    (FeedbackOutbox::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    val auth = FirebaseAuth.getInstance()
    auth.signOut()
    (FirebaseAuth::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(auth) as MutableList<*>).clear()
  }

  private companion object {
    var ran = false
  }
}
