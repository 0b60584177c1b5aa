/*
 * Registers AdminFeedback and FeedbackOutboxModule as React Native native modules, created per
 * application context, and supplies no view managers.
 */
package ee.daltero.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AdminFeedbackPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(AdminFeedback(ctx), FeedbackOutboxModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
