// Stand-in for Expo's ExpoReactHostFactory (host framework, not served): makes the app's React host from its packages.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  @JvmStatic fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>, useDevSupport: Boolean): ReactHost =
    ReactHost(context, packageList)
}
