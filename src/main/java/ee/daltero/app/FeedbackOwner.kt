package ee.daltero.app

import com.google.firebase.auth.FirebaseAuth

/**
 * The gate for admin feedback: open only while the signed-in account's current ID token carries
 * the admin claim.
 */
object FeedbackOwner {
    /**
     * Never waits: a token that is still being fetched, or a failed fetch, keeps the gate shut.
     */
    fun allowed(): Boolean = try {
        val token = FirebaseAuth.getInstance().currentUser?.getIdToken(false)
        token != null && token.isComplete && token.isSuccessful && token.result?.claims?.get("admin") == true
    } catch (_: Exception) {
        false
    }
}
