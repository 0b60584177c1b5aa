/*
 * Prepares the app process for React Native with Expo. A React host, built on demand, carries the
 * autolinked packages plus the app's own. onCreate sets the release level, loads React Native,
 * notifies Expo lifecycle listeners and then starts FeedbackOutbox, in that order. Configuration
 * changes are also forwarded to Expo.
 */
package ee.daltero.app

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  /**
   * Built on first access rather than when the application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // The app's own packages are appended after the autolinked ones.
          add(AppUpdaterPackage())
          add(PrivateCredentialsPackage())
          add(GoogleAccountPackage())
          add(AppUtilitiesPackage())
          add(AdminFeedbackPackage())
          add(BarcodeVerifierPackage())
        },
      useDevSupport = false,
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        // Used if the parsed name matches no ReleaseLevel constant.
        ReleaseLevel.STABLE
      }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
    FeedbackOutbox.start(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
