// Stand-in for the Android device that hosts the app: under Robolectric it starts the app as Android does
// (the Application the manifest names, then the launcher activity, whose delegate starts the React host)
// and prints what the host built. Run it with the README's start command.
package ee.daltero.app.standin

import com.facebook.react.ReactApplication
import ee.daltero.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidHost {
  @Test fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactHost
    println("Native modules: " + host.currentReactContext!!.nativeModules.joinToString { it.name })
    println("View managers: " + host.viewManagers.joinToString { it.name })
  }
}
