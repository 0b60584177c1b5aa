package ee.daltero.app

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate.
    setTheme(R.style.AppTheme)
    // Saved instance state is not restored.
    super.onCreate(null)
  }

  // Keep getIntent() in sync with the most recent intent.
  override fun onNewIntent(intent: Intent) {
    setIntent(intent)
    super.onNewIntent(intent)
  }

  /**
   * Must match the component name registered on the JS side; the delegate below uses it too.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate], wrapped for Expo modules.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled,
      ) {},
    )

  // On API 30 and lower, back moves the task to the background instead of finishing
  // the activity, falling back to the default only if that fails.
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) only succeeds when this activity is the task root. Otherwise it
      // returns false and the default back handling runs.
      if (!moveTaskToBack(false)) {
        @Suppress("DEPRECATION")
        super.invokeDefaultOnBackPressed()
      }
      // Returning here keeps the default handler from running a second time after the task was
      // moved back.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
