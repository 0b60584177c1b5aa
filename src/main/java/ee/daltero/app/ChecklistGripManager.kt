/*
 * Exposes ChecklistGrip to JavaScript as DalteroChecklistGrip. It maps the color prop, black when
 * null, and the enabled prop, true by default, and routes the topGripGesture direct event to the
 * onGripGesture handler.
 */
package ee.daltero.app

import android.graphics.Color
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ChecklistGripManager : SimpleViewManager<ChecklistGrip>() {
    override fun getName() = "DalteroChecklistGrip"
    override fun createViewInstance(context: ThemedReactContext) = ChecklistGrip(context)
    @ReactProp(name = "color", customType = "Color") fun setColor(view: ChecklistGrip, color: Int?) { view.setInk(color ?: Color.BLACK) }
    /**
     * A disabled grip lets touches pass through.
     */
    @ReactProp(name = "enabled", defaultBoolean = true) fun setEnabled(view: ChecklistGrip, enabled: Boolean) { view.isEnabled = enabled }
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        mapOf("topGripGesture" to mapOf("registrationName" to "onGripGesture"))
}
