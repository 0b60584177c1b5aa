// Stand-in for the app's servers (feedback, sync, update downloads, the AI relay): one HTTPS server on port 443
// of this machine. Their host names are mapped to 127.0.0.1 by the hosts file the build writes
// (-Djdk.net.hosts.file) and its certificate is trusted through -Djavax.net.ssl.trustStore. Each server
// stand-in routes its host here; a request goes to the handler of its Host header.
package ee.daltero.app.standin

import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandInServer {
  /**
   * The server and its routes are kept in the JVM's system properties: Robolectric may load this class once
   * per sandbox, but port 443 can be bound only once. The lock is an interned string, one for the whole JVM,
   * and not the properties themselves, which other threads lock while the server starts.
   */
  @Suppress("UNCHECKED_CAST")
  private val routes: ConcurrentHashMap<String, HttpHandler>
    get() = synchronized("daltero.standin.server".intern()) {
      System.getProperties()["daltero.standin.routes"] as ConcurrentHashMap<String, HttpHandler>?
        ?: ConcurrentHashMap<String, HttpHandler>().also {
          start(it)
          System.getProperties()["daltero.standin.routes"] = it
        }
    }

  fun route(host: String, handler: HttpHandler) {
    routes[host] = handler
  }

  private fun start(routes: Map<String, HttpHandler>) {
    val target = System.getProperty("daltero.target") ?: "target"
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(target, "test-tls.p12")).use { load(it, password) } }
    val tls = SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
    }
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
    server.createContext("/") { exchange ->
      val handler = routes[exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')]
      try {
        if (handler == null) exchange.sendResponseHeaders(404, -1) else handler.handle(exchange)
      } finally {
        exchange.close()
      }
    }
    server.start()
  }

  /** Answers a JSON body with a status. */
  fun json(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
  }

  /** Answers a refusal, {"error": code}, with a status. */
  fun refuse(exchange: HttpExchange, status: Int, code: String) = json(exchange, status, JSONObject().put("error", code).toString())

  /** The caller: the uid of the Firebase ID token in the bearer header, or null for none or an invalid one. */
  fun caller(exchange: HttpExchange): String? =
    FirebaseAuth.verifyIdToken(exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7))

  /** Lowercase hex SHA-256, the form the app and its servers name content by. */
  fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
