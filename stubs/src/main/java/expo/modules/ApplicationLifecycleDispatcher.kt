// Stand-in for Expo's ApplicationLifecycleDispatcher (host framework, not served): on a device it hands the
// application's lifecycle to Expo modules' listeners; no Expo module is here, so none is called.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) {}
  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
