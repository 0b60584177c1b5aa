package ee.daltero.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Registered as UserFeedback alongside GoogleAccount; it offers JS no methods.
 */
class UserFeedbackModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    override fun getName(): String = "UserFeedback"
}
