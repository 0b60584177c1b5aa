package ee.daltero.app

/**
 * Process-wide gate for account changes: one session mutation (sign-in, sign-out) or one fresh
 * reauthentication holds it at a time. Once the holder has been handed off to the auth SDK, its
 * outcome can no longer be stopped, so abandoning it then leaves the process needing a restart.
 */
class FreshReauthGuard {
    /** One reauthentication of uid, asked for as requestId while the account-change count was epoch. */
    class Attempt internal constructor(val uid: String, internal val requestId: String, internal val epoch: Long)

    // The session mutation owner or the Attempt holding the guard, null when free.
    private var holder: Any? = null
    private var handedOff = false
    private var cancelled = false
    private var restart = false

    private fun take(next: Any) {
        // A guard needing a restart admits nothing more.
        check(!restart && holder == null) { "busy" }
        holder = next
        handedOff = false
        cancelled = false
    }

    private fun release(owner: Any, abandoned: Boolean): Boolean {
        if (holder !== owner) return false
        // A handed-off call may still change the session after it is abandoned.
        if (abandoned && handedOff) restart = true
        holder = null
        return true
    }

    /** True while a session mutation or reauthentication holds the guard. */
    @Synchronized fun hasPending(): Boolean = holder != null

    /** True once a handed-off call was abandoned; stays so until the process ends. */
    @Synchronized fun requiresRestart(): Boolean = restart

    /** Takes the guard for a sign-in or sign-out; the returned owner settles it. Throws when busy. */
    @Synchronized fun beginSessionMutation(): Any = Any().also { take(it) }

    /** Marks the owner's mutation as passed to the auth SDK. Throws if owner no longer holds the guard. */
    @Synchronized fun handoffSessionMutation(owner: Any) {
        check(holder === owner) { "not_current" }
        handedOff = true
    }

    /** Releases the guard; false if owner no longer holds it, so its result must be dropped. */
    @Synchronized fun finishSessionMutation(owner: Any): Boolean = release(owner, false)

    /** Gives up owner's mutation (timeout, teardown); false if it had already been settled. */
    @Synchronized fun abandonSessionMutation(owner: Any): Boolean = release(owner, true)

    /** Takes the guard to reauthenticate uid, which must be the signed-in account. Throws otherwise. */
    @Synchronized fun begin(uid: String, requestId: String, currentUid: String?, epoch: Long): Attempt {
        require(currentUid == uid && requestId.isNotEmpty())
        return Attempt(uid, requestId, epoch).also { take(it) }
    }

    /** Throws unless attempt still holds the guard, uncancelled, for the same account and epoch. */
    @Synchronized fun checkCurrent(attempt: Attempt, currentUid: String?, epoch: Long) {
        check(holder === attempt && !cancelled && currentUid == attempt.uid && epoch == attempt.epoch) { "not_current" }
    }

    /** Checks attempt as checkCurrent does and marks it as passed to the auth SDK; it can no longer be cancelled. */
    @Synchronized fun handoff(attempt: Attempt, currentUid: String?, epoch: Long) {
        checkCurrent(attempt, currentUid, epoch)
        handedOff = true
    }

    /** Cancels the attempt for uid and requestId if it has not been handed off; true if it is now cancelled. */
    @Synchronized fun cancel(uid: String, requestId: String): Boolean {
        val attempt = holder as? Attempt ?: return false
        if (attempt.uid != uid || attempt.requestId != requestId || handedOff) return false
        cancelled = true
        return true
    }

    /**
     * Ends attempt and releases the guard: "ok" if it stayed current, "cancelled" if it was
     * cancelled, "auth_invalid" if the account changed since begin, or null if it had already been
     * settled elsewhere.
     */
    @Synchronized fun finish(attempt: Attempt, currentUid: String?, epoch: Long): String? {
        if (holder !== attempt) return null
        val terminal = when {
            cancelled -> "cancelled"
            currentUid != attempt.uid || epoch != attempt.epoch -> "auth_invalid"
            else -> "ok"
        }
        release(attempt, false)
        return terminal
    }

    /** Gives up attempt (SDK timeout, teardown); false if it had already been settled. */
    @Synchronized fun abandon(attempt: Attempt): Boolean = release(attempt, true)
}
