/*
 * Runs the outbox as a system job, pumping it and reporting completion from the pump callback.
 */
package ee.daltero.app

import android.app.job.JobParameters
import android.app.job.JobService

class FeedbackOutboxJob : JobService() {
  override fun onStartJob(p: JobParameters): Boolean {
    FeedbackOutbox.start(this)
    // False means no reschedule is requested once the pump finishes.
    FeedbackOutbox.pump { jobFinished(p, false) }
    return true
  }

  override fun onStopJob(p: JobParameters): Boolean {
    FeedbackOutbox.stop()
    // True asks the system to reschedule the interrupted job.
    return true
  }
}
