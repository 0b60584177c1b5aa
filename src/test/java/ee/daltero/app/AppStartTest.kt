/*
 * Starts the app through startApp and checks what Android's launch leaves behind: the theme, the
 * React context's native modules and view managers, a live React instance bound to the activity,
 * and a FeedbackNetworkCallback registered with ConnectivityManager. A second test presses back on
 * the main screen and expects the activity to finish.
 */
package ee.daltero.app

import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test fun startBuildsTheHostWithEveryPackageAndStartsTheOutbox() {
    val started = startApp()
    assertEquals(R.style.AppTheme, started.activity.themeResId)
    // Both lists are compared in order, so reordering the registration fails this test just as
    // adding or dropping a module or view manager would.
    assertEquals(
      listOf("AppUpdater", "PrivateCredentials", "GoogleAccount", "AccountSync", "UserFeedback", "AppUtilities", "AdminFeedback", "FeedbackOutbox", "BarcodeVerifier"),
      started.react.nativeModules.map { it.name },
    )
    assertEquals(
      listOf("DalteroChecklistGrip", "DalteroGalleryTouchSurface", "DalteroSheetDragSurface", "DalteroBackGestureSurface", "DalteroBackGestureExclusion"),
      started.app.reactHost.viewManagers.map { it.name },
    )
    assertTrue(started.react.hasActiveReactInstance())
    assertEquals(started.activity, started.react.currentActivity)
    // The outbox is started with the app: it listens to the network.
    val connectivity = started.app.getSystemService(ConnectivityManager::class.java)
    assertTrue(shadowOf(connectivity).networkCallbacks.any { it is FeedbackNetworkCallback })
  }

  @Test fun backOnTheMainScreenFinishesOnCurrentAndroid() {
    val activity = startApp().activity
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
