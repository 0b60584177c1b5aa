// Stand-in for the app's sync server, https://app.example/api/sync: a POST of a JSON body with an "action", the
// caller taken from the Firebase ID token in the bearer header. Per account it keeps a revisioned data object
// and the media uploaded to it. "read" answers the data and revision, "lookup" the named keys, "write" sets keys
// (null removes one) when the caller's revision is current; "upload" keeps base64 media under its SHA-256,
// "download" gives it back and "mediaCheck" tells which hashes it holds. A refusal is {"error": code}.
package ee.daltero.app.standin

import com.sun.net.httpserver.HttpExchange
import ee.daltero.app.standin.StandInServer.sha256
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object SyncServer {
  private const val MAX_MEDIA = 6_291_456
  private const val ACCOUNT_MEDIA = 67_108_864L
  private val types = setOf("image/jpeg", "image/png", "image/webp", "application/pdf")
  private val hashPattern = Regex("[a-f0-9]{64}")

  private class Account {
    var revision = 0L
    val data = JSONObject()
    val media = HashMap<String, Pair<String, ByteArray>>()
  }

  private class Refusal(val status: Int, val code: String) : Exception(code)

  /** Serves app.example from now on, with no account known yet. */
  fun serve() {
    val accounts = ConcurrentHashMap<String, Account>()
    StandInServer.route("app.example") { exchange -> handle(exchange, accounts) }
  }

  private fun handle(exchange: HttpExchange, accounts: MutableMap<String, Account>) {
    val answer = try {
      if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/api/sync") throw Refusal(404, "request_invalid")
      val uid = StandInServer.caller(exchange) ?: throw Refusal(401, "auth_invalid")
      if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") != true) {
        throw Refusal(415, "request_invalid")
      }
      val body = try {
        JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
      } catch (_: Exception) {
        throw Refusal(400, "request_invalid")
      }
      val account = accounts.getOrPut(uid) { Account() }
      synchronized(account) { act(account, body) }
    } catch (refusal: Refusal) {
      return StandInServer.refuse(exchange, refusal.status, refusal.code)
    }
    StandInServer.json(exchange, 200, answer.toString())
  }

  private fun act(account: Account, body: JSONObject): JSONObject = when (body.optString("action")) {
    "read" -> JSONObject().put("revision", account.revision).put("data", JSONObject(account.data.toString()))
    "lookup" -> {
      val keys = body.optJSONArray("keys") ?: throw Refusal(400, "sync_payload_invalid")
      val values = JSONObject()
      for (i in 0 until keys.length()) keys.optString(i).let { if (account.data.has(it)) values.put(it, account.data.get(it)) }
      JSONObject().put("revision", account.revision).put("values", values)
    }
    "write" -> {
      val data = body.optJSONObject("data") ?: throw Refusal(400, "sync_payload_invalid")
      if (body.optLong("revision", -1L) != account.revision) throw Refusal(409, "request_conflict")
      checkRefs(account, data)
      for (key in data.keys()) if (data.isNull(key)) account.data.remove(key) else account.data.put(key, data.get(key))
      account.revision++
      JSONObject().put("revision", account.revision)
    }
    "upload" -> {
      val hash = body.optString("sha256")
      val type = body.optString("mime")
      val bytes = try {
        Base64.getDecoder().decode(body.optString("base64"))
      } catch (_: IllegalArgumentException) {
        throw Refusal(400, "sync_media_invalid")
      }
      if (bytes.size > MAX_MEDIA) throw Refusal(413, "sync_size")
      if (bytes.isEmpty() || type !in types || sha256(bytes) != hash) throw Refusal(400, "sync_media_invalid")
      if (hash !in account.media && account.media.values.sumOf { it.second.size.toLong() } + bytes.size > ACCOUNT_MEDIA) {
        throw Refusal(507, "sync_storage_limit")
      }
      account.media[hash] = type to bytes
      JSONObject().put("ref", "daltero-media:$hash")
    }
    "download" -> {
      val hash = body.optString("sha256")
      if (!hashPattern.matches(hash)) throw Refusal(400, "sync_media_ref")
      val (type, bytes) = account.media[hash] ?: throw Refusal(404, "sync_media_missing")
      JSONObject().put("sha256", hash).put("mime", type).put("base64", Base64.getEncoder().encodeToString(bytes))
    }
    "mediaCheck" -> {
      val hashes = body.optJSONArray("hashes") ?: throw Refusal(400, "sync_payload_invalid")
      val present = JSONArray()
      val missing = JSONArray()
      for (i in 0 until hashes.length()) hashes.optString(i).let { (if (it in account.media) present else missing).put(it) }
      JSONObject().put("present", present).put("missing", missing)
    }
    else -> throw Refusal(400, "request_invalid")
  }

  /** Stored data may name media only by a daltero-media: ref this account has uploaded, never by a local file. */
  private fun checkRefs(account: Account, value: Any?) {
    when (value) {
      is JSONObject -> value.keys().forEach { checkRefs(account, value.get(it)) }
      is JSONArray -> for (i in 0 until value.length()) checkRefs(account, value.get(i))
      is String -> when {
        value.startsWith("file:") || value.startsWith("content:") -> throw Refusal(400, "sync_local_file")
        value.startsWith("daltero-media:") -> {
          val hash = value.removePrefix("daltero-media:")
          if (!hashPattern.matches(hash)) throw Refusal(400, "sync_media_ref")
          if (hash !in account.media) throw Refusal(409, "sync_media_missing")
        }
      }
    }
  }
}
