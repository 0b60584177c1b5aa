// Stand-in for the personal-key AI relay, https://service.example/api/ai/byok/{respond,usage}: it takes the caller
// from the Firebase ID token in the bearer header, the account's own OpenAI key from X-Daltero-OpenAI-Key, and a
// JSON body. "respond" answers {"input": text} with the model's reply (stood in by the input's words in reverse
// order) and the words it counted; "usage" answers what this account and key have asked so far. A refusal is
// {"error": code}.
package ee.daltero.app.standin

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

object AiRelay {
  private val keyPattern = Regex("sk-[A-Za-z0-9_-]{21,509}")

  /** Serves service.example from now on, with nothing asked yet. */
  fun serve() {
    val ledger = ConcurrentHashMap<String, IntArray>()
    StandInServer.route("service.example") { exchange -> handle(exchange, ledger) }
  }

  private fun handle(exchange: HttpExchange, ledger: MutableMap<String, IntArray>) {
    fun refuse(status: Int, code: String) = StandInServer.refuse(exchange, status, code)
    val operation = exchange.requestURI.path.removePrefix("/api/ai/byok/")
    if (exchange.requestMethod != "POST" || operation !in setOf("respond", "usage")) return refuse(404, "request_invalid")
    val uid = StandInServer.caller(exchange) ?: return refuse(401, "auth_invalid")
    val key = exchange.requestHeaders.getFirst("X-Daltero-OpenAI-Key") ?: return refuse(401, "key_missing")
    if (!keyPattern.matches(key)) return refuse(401, "provider_key_rejected")
    if (exchange.requestHeaders.getFirst("Content-Type") != "application/json") return refuse(415, "request_invalid")
    val body = try {
      JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (_: JSONException) {
      return refuse(400, "request_invalid")
    }
    // requests and words so far, per account and key
    val asked = ledger.getOrPut("$uid ${key.hashCode()}") { IntArray(2) }
    val hint = "sk-…" + key.takeLast(4)
    val answer = if (operation == "respond") {
      val input = (body.opt("input") as? String)?.takeIf { it.isNotBlank() } ?: return refuse(400, "request_invalid")
      val words = input.trim().split(Regex("\\s+"))
      synchronized(asked) { asked[0]++; asked[1] += words.size }
      JSONObject().put("output", words.reversed().joinToString(" ")).put("words", words.size).put("key", hint)
    } else {
      synchronized(asked) { JSONObject().put("requests", asked[0]).put("words", asked[1]).put("key", hint) }
    }
    StandInServer.json(exchange, 200, answer.toString())
  }
}
