// Stand-in for the update download servers, https://releases-primary.example/daltero/releases/ and
// https://releases-mirror.example/releases/: both serve the files of one folder by name. A GET without Range
// answers 200 with the whole file; "Range: bytes=N-" or "bytes=N-M" answers 206 with "Content-Range: bytes N-M/size",
// a range past the end 416 with "bytes */size"; an unknown name 404. Every request is kept with what was sent back.
// A test can stop each answer after a number of body bytes: the connection is then cut, or held until released.
package ee.daltero.app.standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object UpdateServer {
  class Request(val host: String, val path: String, val range: String?) {
    @Volatile var status = 0
    /** Body bytes written so far. */
    @Volatile var sent = 0L
  }

  private val prefixes = mapOf("releases-primary.example" to "/daltero/releases/", "releases-mirror.example" to "/releases/")
  private val rangePattern = Regex("bytes=([0-9]{1,18})-([0-9]{0,18})")

  val requests = CopyOnWriteArrayList<Request>()
  /** Body bytes after which each answer stops; -1 sends it whole. */
  @Volatile var cutAfter = -1L
  /** When set, a stopped answer keeps its connection open until [release] (at most 30 s) instead of cutting it. */
  @Volatile var hold = false
  @Volatile private var gate = CountDownLatch(1)
  private lateinit var folder: File

  /** Serves the files of [folder] on both hosts from now on, with no requests seen and no cut. */
  fun serve(folder: File) {
    this.folder = folder
    requests.clear()
    cutAfter = -1
    hold = false
    release()
    gate = CountDownLatch(1)
    prefixes.keys.forEach { host -> StandInServer.route(host) { handle(host, it) } }
  }

  /** Lets held answers end (their connections are then cut). */
  fun release() = gate.countDown()

  private fun handle(host: String, exchange: HttpExchange) {
    val path = exchange.requestURI.rawPath
    val range = exchange.requestHeaders.getFirst("Range")
    val request = Request(host, path, range).also { requests.add(it) }
    fun answer(status: Int, length: Long) { request.status = status; exchange.sendResponseHeaders(status, length) }
    val name = path.removePrefix(prefixes.getValue(host))
    val file = File(folder, name)
    if (exchange.requestMethod != "GET") return answer(405, -1)
    if (name == path || name.isEmpty() || '/' in name || name.startsWith(".") || !file.isFile) return answer(404, -1)
    val size = file.length()
    var start = 0L
    var end = size - 1
    exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
    exchange.responseHeaders.set("Accept-Ranges", "bytes")
    if (range != null) {
      val match = rangePattern.matchEntire(range)
      start = match?.groupValues?.get(1)?.toLong() ?: size
      end = match?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(size - 1) ?: (size - 1)
      if (start >= size || end < start) {
        exchange.responseHeaders.set("Content-Range", "bytes */$size")
        return answer(416, -1)
      }
      exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
    }
    val length = end - start + 1
    answer(if (range != null) 206 else 200, length)
    val stop = cutAfter.let { if (it < 0) length else minOf(it, length) }
    RandomAccessFile(file, "r").use { input ->
      input.seek(start)
      val out = exchange.responseBody
      val buffer = ByteArray(16 * 1024)
      while (request.sent < stop) {
        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), stop - request.sent).toInt())
        out.write(buffer, 0, read)
        request.sent += read
      }
      out.flush()
    }
    if (request.sent < length) {
      if (hold) gate.await(30, TimeUnit.SECONDS)
      // Ending the exchange short of its length closes the connection.
      throw IOException("cut after ${request.sent} of $length bytes")
    }
  }
}
