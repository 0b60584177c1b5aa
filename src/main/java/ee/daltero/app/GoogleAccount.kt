/*
 * Bridges Google sign-in, sign-out, reauthentication, legal-consent storage and authenticated
 * AI-service calls to React Native as promise-returning methods. Account-changing calls run on a
 * main-thread scope and are serialized by the `active` flag plus a guard held in the companion
 * object, so every module instance in the process shares it. When fresh reauthentication is
 * enabled, sign-in and sign-out wrap their promise with ownedSessionPromise so only the call that
 * still owns the session mutation settles it, under a deadline that abandons ownership.
 * Reauthentication counts account switches with an auth-state listener and an epoch counter that
 * the guard checks at each step, and invalidate releases any held ownership before cancelling the
 * scope.
 */
package ee.daltero.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class GoogleAccount(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the sign-in coroutine so cancelSignIn can cancel it. signIn clears it once a
     * credential is chosen, so a later cancel cannot interrupt the Firebase step.
     */
    private var chooser: Job? = null
    /**
     * True while a sign-in, sign-out or reauthentication runs. Each of those methods rejects with
     * "busy" while it is set.
     */
    private var active = false
    private var aiServiceOrigin: String? = null
    private var freshReauthEnabled = false
    /**
     * Taken from the companion object, so a module created after a reload sees the same guard
     * state as the one it replaces.
     */
    private val freshGuard = processFreshGuard
    /**
     * Read by invalidate so a pending attempt can be abandoned with the guard.
     */
    @Volatile private var freshAttempt: FreshReauthGuard.Attempt? = null
    private var freshChooser: Job? = null
    /**
     * Set before the auth listener is added, so invalidate can detach the listener and reset state
     * without holding the listener itself.
     */
    @Volatile private var freshCleanup: (() -> Unit)? = null
    private var freshSdkDeadline: Job? = null
    private val legal by lazy { LegalConsentStore(ctx) }
    /**
     * Owner token returned by beginSessionMutation. signIn and endSession need it for the handoff,
     * and invalidate needs it to abandon ownership.
     */
    @Volatile private var ordinaryOwner: Any? = null
    private var ordinaryDeadline: Job? = null

    // Wraps the promise so it only settles while this call still owns the session mutation.
    private suspend fun ownedSessionPromise(promise: Promise): Promise? {
        // With fresh reauthentication disabled, the caller gets the raw promise: no ownership, no
        // deadline.
        if (!freshReauthEnabled) return promise
        val owner = try {
            // A throw means the guard refused ownership. The caller is rejected as busy, and null
            // tells signIn and endSession to stop.
            freshGuard.beginSessionMutation()
        } catch (_: Exception) {
            promise.reject("busy", "Account operation pending")
            return null
        }
        ordinaryOwner = owner
        // Captures the calling coroutine so the deadline below can cancel the operation itself,
        // not just the promise.
        val ordinary = coroutineContext.job
        // 180-second deadline. It acts only if the guard still lets this owner be abandoned. It
        // then settles the original promise directly, bypassing the wrapper.
        ordinaryDeadline = scope.launch {
            delay(180_000)
            if (freshGuard.abandonSessionMutation(owner)) {
                // Read before detaching so the rejection code reports whether the guard now
                // demands a restart.
                val recovery = freshGuard.requiresRestart()
                detachOwnedSession()
                active = false
                ordinary.cancel()
                // The promise is settled only while a React instance is active, so nothing is sent
                // to a torn-down bridge.
                if (ctx.hasActiveReactInstance()) {
                    promise.reject(if (recovery) "reauth_recovery_required" else "cancelled", "Account operation timed out; restart the app if required")
                }
            }
        }
        // Delegation forwards every Promise member. Only resolve and the two-argument reject, the
        // only forms this file calls, are gated.
        return object : Promise by promise {
            override fun resolve(value: Any?) {
                // The result is passed on only when the guard accepts finishing this owner.
                // Otherwise it is dropped.
                if (freshGuard.finishSessionMutation(owner)) {
                    detachOwnedSession()
                    if (ctx.hasActiveReactInstance()) promise.resolve(value)
                }
            }
            override fun reject(code: String, message: String?) {
                if (freshGuard.finishSessionMutation(owner)) {
                    detachOwnedSession()
                    if (ctx.hasActiveReactInstance()) promise.reject(code, message)
                }
            }
        }
    }

    /**
     * Cancelling the deadline keeps it from later abandoning an owner that has already finished.
     */
    private fun detachOwnedSession() {
        ordinaryDeadline?.cancel()
        ordinaryDeadline = null
        ordinaryOwner = null
    }

    private val auth get() = FirebaseAuth.getInstance()
    override fun getName(): String = "GoogleAccount"

    /**
     * Name fallback: a display name that is blank after trimming counts as missing, so the first
     * google.com provider entry with a non-blank name is used. The name is cut to 120 characters,
     * and a photo URL longer than 2048 characters becomes null.
     */
    private fun profile(): WritableMap {
        val result = Arguments.createMap()
        val user = auth.currentUser
        result.putBoolean("signedIn", user != null)
        if (user != null) {
            val direct = user.displayName?.trim()?.takeIf { it.isNotEmpty() }
            val name = direct ?: user.providerData.firstOrNull { it.providerId == "google.com" && !it.displayName.isNullOrBlank() }?.displayName?.trim()
            result.putString("uid", user.uid)
            result.putString("name", name?.take(120))
            result.putString("email", user.email)
            result.putString("photoUrl", user.photoUrl?.toString()?.takeIf { it.length <= 2048 })
        }
        return result
    }

    @ReactMethod
    fun aiRequest(operation: String, payload: String, promise: Promise) {
        // The map is an allow-list of operations. Any other name yields a null path and is
        // rejected as request_invalid below.
        val path = mapOf(
            "status" to "/api/ai/access",
            "overview" to "/api/admin/ai/overview",
            "change" to "/api/admin/ai/change",
            "subscriptionStatus" to "/api/subscription/status",
            "subscriptionOverview" to "/api/admin/subscription/overview",
        )[operation]
        val origin = aiServiceOrigin
        if (origin == null) {
            promise.reject("ai_not_connected", "AI service unavailable")
            return
        }
        // The limit counts UTF-8 bytes, not characters. For example, 2049 two-byte characters are
        // 4098 bytes and get rejected.
        if (path == null || payload.toByteArray().size > 4096) {
            promise.reject("request_invalid", "Invalid request")
            return
        }
        val user = auth.currentUser
        if (user == null) { promise.reject("auth_invalid", "Sign in required"); return }
        // false requests the cached ID token rather than forcing a refresh.
        user.getIdToken(false)
            .addOnSuccessListener result@{ token ->
                val tokenValue = token.token
                // The uid is compared again because the account may change while the token is
                // fetched.
                if (tokenValue == null || auth.currentUser?.uid != user.uid) {
                    promise.reject("auth_invalid", "Sign in required")
                    return@result
                }
                // IO dispatcher, because the HttpURLConnection calls below block.
                scope.launch(Dispatchers.IO) {
                    var connection: HttpURLConnection? = null
                    try {
                        // A failed require throws, and the catch below reports it as
                        // service_unavailable.
                        require(origin == "https://ai.example")
                        connection = (URL(origin + path).openConnection() as HttpURLConnection).apply {
                            // With redirects disabled, a 3xx answer arrives as a non-200 status
                            // and is rejected. The bearer token is not replayed to another host.
                            instanceFollowRedirects = false
                            connectTimeout = 8000
                            readTimeout = 8000
                            requestMethod = "POST"
                            doOutput = true
                            setRequestProperty("Authorization", "Bearer $tokenValue")
                            setRequestProperty("Content-Type", "application/json")
                        }
                        connection.outputStream.use { it.write(payload.toByteArray()) }
                        val status = connection.responseCode
                        // Only 403 gets its own code. Every other non-200 status maps to
                        // service_unavailable.
                        if (status != 200) {
                            promise.reject(
                                if (status == 403) "access_denied" else "service_unavailable",
                                "AI service unavailable",
                            )
                            return@launch
                        }
                        // Reads in 4096-byte chunks with a 262144-byte total cap. Exactly 64 full
                        // chunks pass; one more byte fails the require and ends as
                        // service_unavailable.
                        val body = connection.inputStream.use { input ->
                            ByteArrayOutputStream().apply {
                                val buffer = ByteArray(4096)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    require(size() + read <= 262144)
                                    write(buffer, 0, read)
                                }
                            }.toByteArray()
                        }
                        // A third uid check, so a response fetched for one account is never
                        // delivered after a switch to another.
                        if (auth.currentUser?.uid != user.uid) {
                            promise.reject("auth_invalid", "Account changed")
                        } else {
                            // Decodes the body as UTF-8, Kotlin's default for String(ByteArray).
                            promise.resolve(String(body))
                        }
                    } catch (_: Exception) {
                        promise.reject("service_unavailable", "AI service unavailable")
                    } finally {
                        // Runs on every path, including the early return on a non-200 status.
                        connection?.disconnect()
                    }
                }
            }
            .addOnFailureListener { promise.reject("auth_invalid", "Sign in required") }
    }

    /**
     * Legal calls delegate to LegalConsentStore. Any exception becomes a fixed rejection code with
     * no detail passed on.
     */
    @ReactMethod fun legalDigest(text: String, promise: Promise) {
        try {
            promise.resolve(legal.digest(text))
        } catch (_: Exception) {
            promise.reject("legal_unavailable", "Legal text unavailable")
        }
    }
    /**
     * Returns only the signed-in flag and the uid, unlike status, which returns the full profile.
     */
    @ReactMethod fun legalIdentity(promise: Promise) {
        try {
            val result = Arguments.createMap()
            val user = auth.currentUser
            result.putBoolean("signedIn", user != null)
            if (user != null) result.putString("uid", user.uid)
            promise.resolve(result)
        } catch (_: Exception) {
            promise.reject("legal_auth", "Account unavailable")
        }
    }
    @ReactMethod fun readLegalReceipt(uid: String, promise: Promise) {
        try {
            promise.resolve(legal.read(uid))
        } catch (_: Exception) {
            promise.reject("legal_storage", "Agreement unavailable")
        }
    }
    @ReactMethod fun saveLegalReceipt(raw: String, promise: Promise) {
        try {
            legal.save(raw)
            promise.resolve(true)
        } catch (_: Exception) {
            promise.reject("legal_unavailable", "Agreement cannot be saved")
        }
    }

    /**
     * Any failure while building the profile is reported as "unavailable".
     */
    @ReactMethod fun status(promise: Promise) {
        try { promise.resolve(profile()) } catch (_: Exception) { promise.reject("unavailable", "Account unavailable") }
    }

    @ReactMethod fun signIn(promise: Promise) {
        chooser = scope.launch {
            // Order matters: the restart requirement is checked first, then busy state, then
            // ownership is taken.
            if (freshGuard.requiresRestart()) {
                promise.reject("reauth_recovery_required", "Restart the app before changing accounts")
                return@launch
            }
            if (active || freshGuard.hasPending()) {
                promise.reject("busy", "Account operation pending")
                return@launch
            }
            // A null gate means ownedSessionPromise has already rejected the caller.
            val gate = ownedSessionPromise(promise) ?: return@launch
            val activity = ctx.currentActivity
            if (activity == null) { gate.reject("unavailable", "Account unavailable"); return@launch }
            // Set only after the activity check. The missing-activity path rejects through the
            // gate, so ownership is still released.
            active = true
            try {
                val serverId = ctx.getString(R.string.default_web_client_id)
                val googleOption = GetSignInWithGoogleOption.Builder(serverId).build()
                val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()
                // A 120-second timeout. Its exception is a CancellationException, so it is caught
                // below and reported as "cancelled".
                val selected = withTimeout(120_000) {
                    CredentialManager.create(activity).getCredential(activity, request)
                }
                chooser = null
                val credential = selected.credential
                // A credential of any other type throws here and ends as sign_in_failed.
                check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
                // Ownership passes to the guard's handoff before the Firebase call. ordinaryOwner
                // is always set when fresh reauthentication is enabled.
                if (freshReauthEnabled) freshGuard.handoffSessionMutation(checkNotNull(ordinaryOwner))
                // active is cleared only in the completion listener, so new account operations
                // stay busy until Firebase answers. The profile is then read after the sign-in has
                // taken effect.
                auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).addOnCompleteListener { task ->
                    active = false
                    if (task.isSuccessful) gate.resolve(profile()) else gate.reject("sign_in_failed", "Sign in failed")
                }
            } catch (_: CancellationException) {
                chooser = null
                active = false
                gate.reject("cancelled", "Sign in cancelled")
            } catch (_: GetCredentialCancellationException) {
                active = false
                gate.reject("cancelled", "Sign in cancelled")
            } catch (_: NoCredentialException) {
                active = false
                gate.reject("no_account", "Google account required")
            } catch (_: Exception) {
                active = false
                gate.reject("sign_in_failed", "Sign in failed")
            }
        }
    }

    @ReactMethod fun cancelSignIn(promise: Promise) {
        // Resolves true if a chooser job was stored, even if it had already finished.
        scope.launch { val job = chooser; job?.cancel(); promise.resolve(job != null) }
    }

    @ReactMethod fun reauthenticateForAccount(uid: String, requestId: String, promise: Promise) {
        // Checked before launching, so a disabled feature is rejected at once.
        if (!freshReauthEnabled) { promise.reject("reauth_not_connected", "Reauthentication unavailable"); return }
        scope.launch {
            if (freshGuard.requiresRestart()) {
                promise.reject("reauth_recovery_required", "Restart the app before changing accounts")
                return@launch
            }
            if (active || freshGuard.hasPending()) {
                promise.reject("busy", "Account operation pending")
                return@launch
            }
            val user = auth.currentUser
            val activity = ctx.currentActivity
            if (user == null || user.uid != uid || activity == null) {
                promise.reject("auth_invalid", "Account unavailable")
                return@launch
            }
            // epoch starts at 0, and the listener adds 1 per uid change. For example, signing out
            // and then back into the same account gives 2, which lets the guard detect a switch
            // the uid alone would hide.
            var epoch = 0L
            var knownUid: String? = user.uid
            val attempt = try {
                // If begin throws, the guard rejected the request. This happens before active is
                // set, so nothing needs undoing.
                freshGuard.begin(uid, requestId, auth.currentUser?.uid, epoch)
            } catch (_: Exception) {
                promise.reject("auth_invalid", "Account unavailable")
                return@launch
            }
            active = true
            freshAttempt = attempt
            // Counts account changes while the reauthentication is in flight.
            val authListener = FirebaseAuth.AuthStateListener { source ->
                val current = source.currentUser?.uid
                if (current != knownUid) { epoch += 1; knownUid = current }
            }
            // Set before the listener is added, so invalidate can clean up even if adding it
            // fails.
            freshCleanup = { detachFresh(authListener) }
            try { auth.addAuthStateListener(authListener) } catch (_: Exception) {
                // epoch is passed as a lambda so finishFresh reads the count at the time it
                // finishes, not a copy.
                finishFresh(attempt, { epoch }, promise, authListener, "reauth_failed")
                return@launch
            }
            // Stored separately so cancelReauthenticationForAccount can cancel just the chooser
            // phase.
            freshChooser = scope.launch {
                try {
                    val serverId = ctx.getString(R.string.default_web_client_id)
                    val googleOption = GetSignInWithGoogleOption.Builder(serverId).build()
                    val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()
                    val selected = withTimeout(120_000) {
                        CredentialManager.create(activity).getCredential(activity, request)
                    }
                    // Checks the account and epoch again after the chooser returns. If it throws,
                    // the generic catch reports reauth_failed.
                    freshGuard.checkCurrent(attempt, auth.currentUser?.uid, epoch)
                    val credential = selected.credential
                    check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                    val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
                    // After the handoff, freshChooser is cleared, so a later cancel request cannot
                    // interrupt the Firebase reauthentication.
                    freshGuard.handoff(attempt, auth.currentUser?.uid, epoch)
                    freshChooser = null
                    // A 60-second deadline on the Firebase call. If the guard lets the attempt be
                    // abandoned, state is detached and the caller is told to restart.
                    freshSdkDeadline = scope.launch {
                        delay(60_000)
                        if (freshGuard.abandon(attempt)) {
                            detachFresh(authListener)
                            if (ctx.hasActiveReactInstance()) {
                                promise.reject("reauth_recovery_required", "Reauthentication timed out; restart the app before changing accounts")
                            }
                        }
                    }
                    // Reauthenticates the user captured at the start. finishFresh uses the guard
                    // to reconcile this result with any account change.
                    user.reauthenticate(GoogleAuthProvider.getCredential(token, null)).addOnCompleteListener { task ->
                        finishFresh(attempt, { epoch }, promise, authListener, if (task.isSuccessful) null else "reauth_failed")
                    }
                } catch (_: CancellationException) {
                    finishFresh(attempt, { epoch }, promise, authListener, "cancelled")
                } catch (_: GetCredentialCancellationException) {
                    finishFresh(attempt, { epoch }, promise, authListener, "cancelled")
                } catch (_: NoCredentialException) {
                    finishFresh(attempt, { epoch }, promise, authListener, "no_account")
                } catch (_: Exception) {
                    finishFresh(attempt, { epoch }, promise, authListener, "reauth_failed")
                }
            }
        }
    }

    /**
     * Resets every piece of fresh-attempt state and active. Called from finishFresh, the 60-second
     * deadline and, through freshCleanup, invalidate.
     */
    private fun detachFresh(listener: FirebaseAuth.AuthStateListener) {
        auth.removeAuthStateListener(listener)
        freshSdkDeadline?.cancel()
        freshSdkDeadline = null
        active = false
        freshChooser = null
        freshAttempt = null
        freshCleanup = null
    }

    private fun finishFresh(
        attempt: FreshReauthGuard.Attempt,
        epoch: () -> Long,
        promise: Promise,
        listener: FirebaseAuth.AuthStateListener,
        failure: String?,
    ) {
        // A null result means the guard gives no outcome for this call, so it settles nothing and
        // leaves state as it is.
        val terminal = freshGuard.finish(attempt, auth.currentUser?.uid, epoch())
        if (terminal == null) return
        detachFresh(listener)
        // State is detached even when no React instance remains. Only the promise settling is
        // skipped.
        if (!ctx.hasActiveReactInstance()) return
        // "ok" still rejects if the Firebase step failed. Any other terminal code from the guard
        // replaces the local failure code.
        when (terminal) {
            "ok" -> if (failure != null) promise.reject(failure, "Reauthentication did not complete") else {
                val result = Arguments.createMap()
                result.putString("uid", attempt.uid)
                result.putBoolean("reauthenticated", true)
                promise.resolve(result)
            }
            else -> promise.reject(terminal, "Reauthentication did not complete")
        }
    }

    @ReactMethod fun cancelReauthenticationForAccount(uid: String, requestId: String, promise: Promise) {
        scope.launch {
            // The chooser is cancelled only when the guard confirms that the uid and requestId
            // match the pending attempt.
            val cancelled = freshGuard.cancel(uid, requestId)
            if (cancelled) freshChooser?.cancel()
            promise.resolve(cancelled)
        }
    }

    @ReactMethod fun signOut(promise: Promise) {
        endSession(null, promise)
    }

    @ReactMethod fun signOutForAccount(uid: String, promise: Promise) {
        endSession(uid, promise)
    }

    /**
     * A null expectedUid skips the account check. Otherwise it must be 1 to 128 characters and
     * equal the current uid.
     */
    private fun endSession(expectedUid: String?, promise: Promise) {
        scope.launch {
            if (freshGuard.requiresRestart()) {
                promise.reject("reauth_recovery_required", "Restart the app before changing accounts")
                return@launch
            }
            if (active || freshGuard.hasPending()) {
                promise.reject("busy", "Account operation pending")
                return@launch
            }
            val gate = ownedSessionPromise(promise) ?: return@launch
            if (expectedUid != null && (
                    expectedUid.isEmpty() ||
                        expectedUid.length > 128 ||
                        auth.currentUser?.uid != expectedUid
                    )
            ) {
                gate.reject("auth_invalid", "Account changed")
                return@launch
            }
            active = true
            try {
                if (freshReauthEnabled) freshGuard.handoffSessionMutation(checkNotNull(ordinaryOwner))
                auth.signOut()
                try {
                    // A failure to clear the credential state is ignored, so the sign-out still
                    // resolves once Firebase has signed out.
                    CredentialManager.create(ctx).clearCredentialState(ClearCredentialStateRequest())
                } catch (_: Exception) {
                }
                gate.resolve(profile())
            } catch (_: Exception) {
                gate.reject("sign_out_failed", "Sign out failed")
            } finally {
                // Runs after the promise has settled, so active is reset on success and on
                // failure.
                active = false
            }
        }
    }

    /**
     * Ownership and any pending attempt are released with the shared guard before the scope is
     * cancelled, since the guard outlives this instance.
     */
    override fun invalidate() {
        ordinaryOwner?.let { freshGuard.abandonSessionMutation(it) }
        ordinaryDeadline?.cancel()
        ordinaryDeadline = null
        ordinaryOwner = null
        freshAttempt?.let { freshGuard.abandon(it) }
        freshCleanup?.invoke()
        scope.cancel()
        super.invalidate()
    }

    companion object {
        private val processFreshGuard = FreshReauthGuard()
    }
}
