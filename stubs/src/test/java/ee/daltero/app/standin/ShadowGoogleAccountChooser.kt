// Stand-in for the device's Google account chooser behind androidx.credentials: a Robolectric shadow of the
// framework android.credentials.CredentialManager, which androidx calls on SDK 34+ and which never answers here.
// Accounts put on the stand-in device are offered for a Sign in with Google request; the user picks one (a Google
// ID token credential whose JWT names it, for the audience the request asks for) or dismisses the chooser (user
// cancelled); with no account the request fails with no credential. clearCredentialState forgets the last pick.
package ee.daltero.app.standin

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.net.Uri
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowGoogleAccountChooser {
  class Account(val email: String, val name: String, val picture: String, val sub: String)

  /** The chooser on screen: what it was asked for and where its answer goes. */
  private class Open(
    val audience: String,
    val nonce: String?,
    val executor: Executor,
    val callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
  )

  @Implementation
  protected fun getCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
  ) {
    val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
    if (option == null || synchronized(accounts) { accounts.isEmpty() }) {
      executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account")) }
      return
    }
    val google = GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData)
    val shown = Open(google.serverClientId, google.nonce, executor, callback)
    synchronized(accounts) { open = shown }
    // The app giving up (its coroutine cancelled) closes the chooser without an answer.
    cancellationSignal?.setOnCancelListener { close(shown) }
  }

  @Implementation
  protected fun clearCredentialState(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<Void, ClearCredentialStateException>,
  ) {
    synchronized(accounts) { lastPicked = null }
    executor.execute { callback.onResult(null) }
  }

  companion object {
    private val accounts = LinkedHashMap<String, Account>()
    private var open: Open? = null
    private var lastPicked: String? = null
    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also { random.nextBytes(it) }

    /** Puts a Google account on the stand-in device. */
    @JvmStatic fun addAccount(email: String, name: String, picture: String): Account = synchronized(accounts) {
      val sub = (1..21).joinToString("") { (if (it == 1) 1 + random.nextInt(9) else random.nextInt(10)).toString() }
      Account(email, name, picture, sub).also { accounts[email] = it }
    }

    @JvmStatic val isOpen: Boolean get() = synchronized(accounts) { open != null }

    /** The account last handed to an app, until clearCredentialState. */
    @JvmStatic val lastPickedEmail: String? get() = synchronized(accounts) { lastPicked }

    /** The user picks an account on the open chooser. */
    @JvmStatic fun pick(email: String) {
      val (shown, account) = synchronized(accounts) {
        val shown = checkNotNull(open) { "no chooser open" }
        val account = checkNotNull(accounts[email]) { "no such account" }
        open = null
        lastPicked = email
        shown to account
      }
      val credential = GoogleIdTokenCredential(account.email, idToken(account, shown.audience, shown.nonce), account.name, null, null, Uri.parse(account.picture), null)
      shown.executor.execute { shown.callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data))) }
    }

    /** The user dismisses the open chooser. */
    @JvmStatic fun dismiss() {
      val shown = synchronized(accounts) { checkNotNull(open) { "no chooser open" }.also { open = null } }
      shown.executor.execute { shown.callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "User cancelled")) }
    }

    private fun close(shown: Open) = synchronized(accounts) { if (open === shown) open = null }

    /** A Google ID token: header.payload.signature, base64url JSON, signed with this device's key. */
    @JvmStatic fun idToken(account: Account, audience: String, nonce: String?): String {
      val now = System.currentTimeMillis() / 1000
      val payload = JSONObject()
        .put("iss", "https://accounts.google.com").put("aud", audience).put("sub", account.sub)
        .put("email", account.email).put("email_verified", true).put("name", account.name).put("picture", account.picture)
        .put("iat", now).put("exp", now + 3600)
      if (nonce != null) payload.put("nonce", nonce)
      val body = encode("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + encode(payload.toString().toByteArray())
      val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
      return body + "." + encode(mac.doFinal(body.toByteArray()))
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Empties the device: no accounts, no chooser, nothing picked. */
    @JvmStatic fun reset() = synchronized(accounts) {
      accounts.clear()
      open = null
      lastPicked = null
    }
  }
}
