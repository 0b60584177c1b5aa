/*
 * Registers the GoogleAccount, AccountSyncModule and UserFeedbackModule native modules with React
 * Native as one package, with no view managers.
 */
package ee.daltero.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GoogleAccountPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(GoogleAccount(context), AccountSyncModule(context), UserFeedbackModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
