/*
 * Registers the AppUpdater native module with React Native, handing it the application context,
 * and contributes no view managers.
 */
package ee.daltero.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppUpdaterPackage : ReactPackage {
    /**
     * Each call builds a new AppUpdater bound to the given context.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(AppUpdater(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
