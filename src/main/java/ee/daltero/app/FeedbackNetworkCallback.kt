/*
 * Forwards system network callbacks to the shared FeedbackOutbox object; a gained network or
 * changed capabilities both schedule the outbox and notify listeners.
 */
package ee.daltero.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// Re-schedules the outbox and notifies listeners when connectivity changes.
class FeedbackNetworkCallback : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(n: Network) { FeedbackOutbox.schedule(); FeedbackOutbox.notifyChange() }
  override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) { FeedbackOutbox.schedule(); FeedbackOutbox.notifyChange() }
  /**
   * Losing a network only notifies listeners; nothing is scheduled here.
   */
  override fun onLost(n: Network) { FeedbackOutbox.notifyChange() }
}
