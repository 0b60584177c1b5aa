/*
 * Drives the GoogleAccount native module under Robolectric the way JS would, through promise calls
 * and a scripted account chooser, and then checks FreshReauthGuard on its own. Each test starts
 * from a reset chooser holding one account and a freshly started app, so picks and sessions from
 * earlier tests don't carry over. Sign-in takes two steps: openSignIn calls signIn and waits until
 * the chooser shows, and only then may a test pick, dismiss or cancel, which settles the pending
 * promise. The guard tests walk one token or attempt through begin, handoff, finish, cancel and
 * abandon, checking which steps throw, return false or return a code.
 */
package ee.daltero.app

import com.facebook.react.bridge.ReadableMap
import ee.daltero.app.standin.ShadowGoogleAccountChooser as Chooser
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleAccountTest {
  /**
   * The same URL is given to the chooser and later expected back as photoUrl, so the profile must
   * carry it through unchanged.
   */
  private val photo = "https://photos.example/ada.png"
  private lateinit var app: StartedApp
  private lateinit var account: GoogleAccount

  /**
   * Reset runs first so the chooser's account list and lastPickedEmail start empty; the account
   * must exist before signIn runs, or signIn rejects with no_account.
   */
  @Before fun start() {
    Chooser.reset()
    Chooser.addAccount("ada@example.com", "Ada Lovelace", photo)
    app = startApp()
    account = app.module("GoogleAccount")
  }

  /** signIn as JS calls it, with the chooser open until the user picks. */
  private fun openSignIn(): TestPromise = TestPromise().also { account.signIn(it); idleUntil { Chooser.isOpen } }
  /**
   * Picks in the open chooser and blocks until the promise settles; the cast fails if signIn
   * rejected instead.
   */
  private fun signInAs(email: String = "ada@example.com"): ReadableMap =
    openSignIn().also { Chooser.pick(email) }.await().value as ReadableMap
  private fun status() = call(account::status).value as ReadableMap

  @Test fun j25StatusAndLegalIdentityShowTheSession() {
    assertFalse(status().getBoolean("signedIn"))
    assertFalse((call(account::legalIdentity).value as ReadableMap).getBoolean("signedIn"))
    val uid = signInAs().getString("uid")!!
    val profile = status()
    assertEquals(listOf(true, uid, "Ada Lovelace", "ada@example.com", photo),
      listOf(profile.getBoolean("signedIn"), profile.getString("uid"), profile.getString("name"), profile.getString("email"), profile.getString("photoUrl")))
    // legalIdentity must report the same uid that sign-in returned, not only a signed-in flag.
    assertEquals(uid, (call(account::legalIdentity).value as ReadableMap).getString("uid"))
  }

  @Test fun j26SignInWithTheChosenAccountOrCancel() {
    assertEquals("ada@example.com", signInAs().getString("email"))
    assertEquals("ada@example.com", Chooser.lastPickedEmail)
    call(account::signOut)
    val open = openSignIn()
    // cancelSignIn resolves true only because a chooser is open; the earlier promise then rejects
    // with cancelled and no session is left behind.
    assertEquals(true, call(account::cancelSignIn).value)
    assertEquals("cancelled", open.await().code)
    assertFalse(Chooser.isOpen)
    assertFalse(status().getBoolean("signedIn"))
  }

  @Test fun j27SignOutAndSignOutForAccount() {
    val uid = signInAs().getString("uid")!!
    // A uid that doesn't match the session is refused with auth_invalid, and the session stays
    // signed in.
    assertEquals("auth_invalid", call { account.signOutForAccount("someone-else", it) }.code)
    assertTrue(status().getBoolean("signedIn"))
    assertFalse((call { account.signOutForAccount(uid, it) }.value as ReadableMap).getBoolean("signedIn"))
    // Signing out also clears the device's credential state.
    assertNull(Chooser.lastPickedEmail)
    signInAs()
    assertFalse((call(account::signOut).value as ReadableMap).getBoolean("signedIn"))
    assertFalse(status().getBoolean("signedIn"))
  }

  @Test fun j28ReauthenticationIsNotConnected() {
    val uid = signInAs().getString("uid")!!
    // Reauthentication rejects even for the signed-in uid, and cancelling it resolves false
    // because no attempt was started.
    assertEquals("reauth_not_connected", call { account.reauthenticateForAccount(uid, "r1", it) }.code)
    assertEquals(false, call { account.cancelReauthenticationForAccount(uid, "r1", it) }.value)
  }

  @Test fun j29AiRequestIsNotConnected() {
    signInAs()
    assertEquals("ai_not_connected", call { account.aiRequest("status", "{}", it) }.code)
  }

  @Test fun j30LegalDigestReceiptAndSave() {
    val text = "Kasutustingimused · Terms of use"
    // Lowercase hex SHA-256 of the UTF-8 bytes, two digits per byte; the text has a non-ASCII
    // character, so the module must hash the same encoding.
    val sha = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    assertEquals(sha, call { account.legalDigest(text, it) }.value)
    val uid = signInAs().getString("uid")!!
    // No receipt reads back as the string "null", not as a JS null.
    assertEquals("null", call { account.readLegalReceipt(uid, it) }.value)
    val receipt = JSONObject().put("schema", 1).put("uid", uid).put("locale", "en").put("termsVersion", "1").put("privacyVersion", "1")
      .put("termsSha256", sha).put("privacySha256", sha).put("acceptedAt", "2024-01-01T00:00:00.000Z")
    // Even a complete receipt for the signed-in uid is refused, and the read after it shows
    // nothing was stored.
    assertEquals("legal_unavailable", call { account.saveLegalReceipt(receipt.toString(), it) }.code)
    assertEquals("null", call { account.readLegalReceipt(uid, it) }.value)
  }

  @Test fun j31SyncIdentityFollowsAndEachChangeIsAnEvent() {
    val sync: AccountSyncModule = app.module("AccountSync")
    fun identity() = call(sync::identity).value as ReadableMap
    assertFalse(identity().getBoolean("signedIn"))
    // Counts are taken relative to this one, so any events sent before the test don't matter; each
    // sign-in and sign-out must add exactly one.
    val before = events("DalteroAccountChanged").size
    val uid = signInAs().getString("uid")
    assertEquals(uid, identity().getString("uid"))
    assertEquals(before + 1, events("DalteroAccountChanged").size)
    call(account::signOut)
    assertFalse(identity().getBoolean("signedIn"))
    assertEquals(before + 2, events("DalteroAccountChanged").size)
  }

  @Test fun chooserErrorsAndBusyAccountCalls() {
    // The user dismisses the chooser; the app keeps no session.
    assertEquals("cancelled", openSignIn().also { Chooser.dismiss() }.await().code)
    // While one chooser is open, other account changes wait.
    val open = openSignIn()
    // While the first chooser is open, both signIn and signOut are refused with busy instead of
    // waiting in a queue.
    assertEquals("busy", call(account::signIn).code)
    assertEquals("busy", call(account::signOut).code)
    Chooser.pick("ada@example.com")
    assertTrue((open.await().value as ReadableMap).getBoolean("signedIn"))
    // Nothing to cancel once the sign-in has finished.
    assertEquals(false, call(account::cancelSignIn).value)
    call(account::signOut)
    Chooser.reset()
    // After reset the chooser has no accounts, so signIn rejects with no_account and no session
    // appears.
    assertEquals("no_account", call(account::signIn).code)
    assertEquals(false, status().getBoolean("signedIn"))
    // Without a resumed activity there is no chooser to show.
    app.controller.pause().stop().destroy()
    assertEquals("unavailable", call(account::signIn).code)
  }

  @Test fun legalErrorPaths() {
    // A 192,001-character text is refused before any digest is returned.
    assertEquals("legal_unavailable", call { account.legalDigest("x".repeat(192_001), it) }.code)
    // Reading a receipt for a uid that isn't signed in fails with legal_storage, both before any
    // sign-in and for a uid one character off.
    assertEquals("legal_storage", call { account.readLegalReceipt("nobody", it) }.code)
    val uid = signInAs().getString("uid")!!
    assertEquals("legal_storage", call { account.readLegalReceipt(uid + "x", it) }.code)
    assertEquals("legal_unavailable", call { account.saveLegalReceipt("{}", it) }.code)
  }

  /**
   * Accepts either exception type. The AssertionError from fail isn't caught, so the test fails if
   * the block returns normally.
   */
  private fun throws(block: () -> Unit) {
    try { block(); fail("expected a refusal") } catch (_: IllegalStateException) {} catch (_: IllegalArgumentException) {}
  }

  @Test fun guardAdmitsOneSessionMutationAtATime() {
    val guard = FreshReauthGuard()
    val owner = guard.beginSessionMutation()
    assertTrue(guard.hasPending())
    throws { guard.beginSessionMutation() }
    // A reauthentication attempt is refused too while a session mutation holds the guard, so both
    // kinds share a single slot.
    throws { guard.begin("u1", "r1", "u1", 0) }
    assertTrue(guard.finishSessionMutation(owner))
    // A settled owner can neither settle again, hand off nor be abandoned.
    assertFalse(guard.finishSessionMutation(owner))
    assertFalse(guard.abandonSessionMutation(owner))
    throws { guard.handoffSessionMutation(owner) }
    assertFalse(guard.hasPending())
    // Abandoned before the handoff: free again, no restart.
    assertTrue(guard.abandonSessionMutation(guard.beginSessionMutation()))
    assertFalse(guard.requiresRestart())
    // Abandoned after the handoff: the SDK call may still change the session, so a restart is required.
    val late = guard.beginSessionMutation()
    guard.handoffSessionMutation(late)
    assertTrue(guard.abandonSessionMutation(late))
    // After an abandon that came after the handoff, the guard stays closed: finishing the old
    // token fails and every new begin throws.
    assertTrue(guard.requiresRestart())
    assertFalse(guard.finishSessionMutation(late))
    throws { guard.beginSessionMutation() }
    throws { guard.begin("u1", "r1", "u1", 0) }
  }

  @Test fun guardTracksOneReauthenticationAttempt() {
    val guard = FreshReauthGuard()
    // begin throws when its first and third arguments differ or when the request id is empty, and
    // a refused begin leaves nothing pending.
    throws { guard.begin("u1", "r1", "u2", 0) }
    throws { guard.begin("u1", "", "u1", 0) }
    assertFalse(guard.hasPending())
    val attempt = guard.begin("u1", "r1", "u1", 3)
    assertEquals("u1", attempt.uid)
    throws { guard.beginSessionMutation() }
    guard.checkCurrent(attempt, "u1", 3)
    // An account change since begin shows as another uid or epoch.
    throws { guard.checkCurrent(attempt, "u2", 3) }
    throws { guard.handoff(attempt, "u1", 4) }
    // cancel needs both the uid and the request id to match the pending attempt.
    assertFalse(guard.cancel("u1", "r2"))
    assertFalse(guard.cancel("u2", "r1"))
    assertTrue(guard.cancel("u1", "r1"))
    throws { guard.checkCurrent(attempt, "u1", 3) }
    // A cancelled attempt finishes once with cancelled; any later finish returns null because the
    // attempt is already settled.
    assertEquals("cancelled", guard.finish(attempt, "u1", 3))
    assertNull(guard.finish(attempt, "u1", 3))
    assertFalse(guard.abandon(attempt))
    assertFalse(guard.cancel("u1", "r1"))

    val changed = guard.begin("u1", "r2", "u1", 0)
    // A different epoch at finish is reported as auth_invalid instead of throwing, unlike
    // checkCurrent and handoff.
    assertEquals("auth_invalid", guard.finish(changed, "u1", 1))
    val ok = guard.begin("u1", "r3", "u1", 0)
    guard.handoff(ok, "u1", 0)
    // Once handed to the SDK the attempt cannot be cancelled.
    assertFalse(guard.cancel("u1", "r3"))
    assertEquals("ok", guard.finish(ok, "u1", 0))
    assertFalse(guard.requiresRestart())
    // An attempt abandoned in the chooser frees the guard; one abandoned in the SDK call needs a restart.
    assertTrue(guard.abandon(guard.begin("u1", "r4", "u1", 0)))
    assertFalse(guard.requiresRestart())
    val stuck = guard.begin("u1", "r5", "u1", 0)
    guard.handoff(stuck, "u1", 0)
    assertTrue(guard.abandon(stuck))
    assertTrue(guard.requiresRestart())
    // A finish after abandon returns null, and the guard still requires a restart.
    assertNull(guard.finish(stuck, "u1", 0))
  }
}
