/*
 * Registers the app's native code with React Native: one AppUtilities module and five view
 * managers, all created anew for the given context each time React asks.
 */
package ee.daltero.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppUtilitiesPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(AppUtilities(context))
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(ChecklistGripManager(), GalleryTouchSurfaceManager(), SheetDragSurfaceManager(), BackGestureSurfaceManager(), BackGestureExclusionManager())
}
