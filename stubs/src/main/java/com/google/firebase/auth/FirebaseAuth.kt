// Stand-in for Firebase Auth (a sign-in service, not rebuilt): it holds its accounts in this process, signs in
// the account that a Google ID token names, signs out, tells auth-state listeners on the main thread, and
// issues ID tokens as real Tasks carrying each account's claims. verifyIdToken is the server side's check.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
  fun interface AuthStateListener {
    fun onAuthStateChanged(auth: FirebaseAuth)
  }

  private val listeners = CopyOnWriteArrayList<AuthStateListener>()
  private val main = Handler(Looper.getMainLooper())

  @Volatile var currentUser: FirebaseUser? = null
    private set

  /** As Firebase does, a new listener is told the current state once. */
  fun addAuthStateListener(listener: AuthStateListener) {
    listeners.add(listener)
    main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
  }

  fun removeAuthStateListener(listener: AuthStateListener) {
    listeners.remove(listener)
  }

  fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
    val account = accountOf(credential) ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Invalid Google ID token"))
    val user = synchronized(users) {
      users.getOrPut(account.getString("sub")) { FirebaseUser(newUid(), account.getString("sub")) }
    }
    user.profile(account.optString("name").ifEmpty { null }, account.optString("email").ifEmpty { null }, account.optString("picture").ifEmpty { null })
    currentUser = user
    notifyListeners()
    return Tasks.forResult(AuthResult(user))
  }

  fun signOut() {
    currentUser?.let { tokens.values.removeIf { uid -> uid == it.uid }; it.dropToken() }
    currentUser = null
    notifyListeners()
  }

  private fun notifyListeners() {
    main.post { listeners.forEach { it.onAuthStateChanged(this) } }
  }

  companion object {
    private val shared by lazy { FirebaseAuth() }
    private val users = LinkedHashMap<String, FirebaseUser>()
    private val claims = HashMap<String, Map<String, Any>>()
    private val tokens = java.util.concurrent.ConcurrentHashMap<String, String>()

    @JvmStatic fun getInstance(): FirebaseAuth = shared

    /** The uid that a Firebase ID token was issued to, or null for an unknown or revoked token. */
    @JvmStatic fun verifyIdToken(token: String?): String? = token?.let { tokens[it] }

    /** The admin side's custom claims of an account; they show in its next ID token. */
    @JvmStatic fun setCustomUserClaims(uid: String, values: Map<String, Any>) {
      synchronized(claims) { claims[uid] = values.toMap() }
      synchronized(users) { users.values.firstOrNull { it.uid == uid } }?.dropToken()
    }

    internal fun claimsOf(uid: String): Map<String, Any> = synchronized(claims) { claims[uid].orEmpty() }

    internal fun issue(uid: String): String = ("fbtoken-" + UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = uid }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    /** The claims of a Google ID token (header.payload.signature, base64url JSON) from Google's issuer, with a subject and not expired. */
    internal fun accountOf(credential: AuthCredential): JSONObject? = try {
      val parts = credential.idToken.orEmpty().split('.')
      val payload = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
      payload.takeIf {
        parts.size == 3 && it.optString("iss") == "https://accounts.google.com" && it.optString("sub").isNotEmpty() &&
          it.optLong("exp") * 1000 > System.currentTimeMillis()
      }
    } catch (_: Exception) { null }
  }
}

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class AuthResult(val user: FirebaseUser)

open class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
  const val PROVIDER_ID = "google.com"

  @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(PROVIDER_ID, idToken)
}

class GetTokenResult(val token: String?, val claims: Map<String, Any>)

interface UserInfo {
  val providerId: String
  val displayName: String?
}

class FirebaseUser internal constructor(val uid: String, private val googleSub: String) {
  var displayName: String? = null
    private set
  var email: String? = null
    private set
  var photoUrl: Uri? = null
    private set
  val providerData: List<UserInfo>
    get() = listOf(object : UserInfo {
      override val providerId = GoogleAuthProvider.PROVIDER_ID
      override val displayName = this@FirebaseUser.displayName
    })
  private var token: GetTokenResult? = null

  internal fun profile(name: String?, mail: String?, photo: String?) {
    displayName = name
    email = mail
    photoUrl = photo?.let(Uri::parse)
  }

  internal fun dropToken() = synchronized(this) { token = null }

  /** A cached token answers at once, as Firebase's does; a refresh or a claims change issues a new one. */
  fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = synchronized(this) {
    if (FirebaseAuth.getInstance().currentUser !== this) return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "Signed out"))
    val cached = token
    val result = if (cached == null || forceRefresh) GetTokenResult(FirebaseAuth.issue(uid), FirebaseAuth.claimsOf(uid)).also { token = it } else cached
    Tasks.forResult(result)
  }

  /** Reauthentication succeeds only with a valid Google ID token of this same account. */
  fun reauthenticate(credential: AuthCredential): Task<Void> {
    val sub = FirebaseAuth.accountOf(credential)?.getString("sub")
      ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Invalid Google ID token"))
    return if (sub == googleSub) Tasks.forResult(null) else Tasks.forException(FirebaseAuthException("ERROR_USER_MISMATCH", "Another account"))
  }
}
