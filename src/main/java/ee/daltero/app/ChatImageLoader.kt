/*
 * Downloads one chat image over the active validated network and hands it to React Native as a
 * base64 data URI. A single-thread executor and the busy flag let only one load run at a time, and
 * further calls are rejected at once. link reads the active network's capabilities and allow
 * checks its metered and roaming state against the caller's mode; load repeats that check before
 * the request, around each read and before resolving, so a network change during a download aborts
 * it. The host is resolved once on the chosen network, each address is checked by ChatImagePolicy,
 * and a fixed DNS reuses those addresses for the connection.
 */
package ee.daltero.app

import android.content.Context
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

class ChatImageLoader(private val context: Context) {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set before the task is submitted and cleared either in the task's finally block or when
     * submission itself throws.
     */
    private val busy = AtomicBoolean(false)

    fun close() {
        executor.shutdownNow()
    }

    /**
     * Carries the code given to promise.reject; any other exception is reported as
     * IMAGE_UNAVAILABLE.
     */
    private class Denied(val reason: String) : Exception()
    private data class Link(val network: Network, val metered: Boolean, val roaming: Boolean)

    /**
     * When a network is passed, it must still be the active one, so a switch to another network
     * after selection is reported as offline.
     */
    private fun link(network: Network? = null): Link {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = manager.activeNetwork ?: throw Denied("network_offline")
        if (network != null && active != network) throw Denied("network_offline")
        val capabilities = manager.getNetworkCapabilities(active) ?: throw Denied("network_offline")
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) throw Denied("network_offline")
        val wifiOrEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        // Before API 28 the roaming capability is unavailable, so any non-Wi-Fi/Ethernet link counts as roaming.
        val roaming = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28, a link counts as roaming only when it lacks the not-roaming capability
            // and is not Wi-Fi or Ethernet.
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) && !wifiOrEthernet
        } else !wifiOrEthernet
        val metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        return Link(active, metered, roaming)
    }

    /**
     * A null mode allows only unmetered, non-roaming links; "mobile" adds metered links; "roaming"
     * allows both. For example, a metered roaming link with mode "mobile" fails with "roaming".
     */
    private fun allow(network: Network, mode: String?) {
        val current = link(network)
        if (current.roaming && mode != "roaming") throw Denied("roaming")
        if (current.metered && mode !in setOf("mobile", "roaming")) {
            throw Denied("mobile")
        }
    }

    /**
     * Any failure, including a Denied, is reported as network_offline.
     */
    fun network(promise: Promise) {
        try {
            val current = link()
            val result = Arguments.createMap().apply {
                putBoolean("online", true)
                putBoolean("metered", current.metered)
                putBoolean("roaming", current.roaming)
            }
            promise.resolve(result)
        } catch (_: Exception) {
            promise.reject("network_offline", "Image unavailable")
        }
    }

    fun load(value: String, promise: Promise) = load(value, null, promise)

    fun load(value: String, mode: String?, promise: Promise) {
        // An unknown mode is rejected before the busy flag is taken, so it never blocks other
        // loads.
        if (mode != null && mode !in setOf("mobile", "roaming")) {
            promise.reject("invalid", "Image unavailable")
            return
        }
        if (!busy.compareAndSet(false, true)) {
            promise.reject("IMAGE_BUSY", "Image unavailable")
            return
        }
        try {
            executor.execute {
                try {
                    val source = ChatImagePolicy.url(value)
                    val host = source.host.lowercase(Locale.US)
                    // This network is used for the policy checks, for DNS and for the sockets.
                    val selected = link().network
                    allow(selected, mode)
                    val addresses = selected.getAllByName(host).toList()
                    // A check failure here is caught below and reported as IMAGE_UNAVAILABLE.
                    check(addresses.isNotEmpty() && addresses.all { ChatImagePolicy.address(it) })
                    val client = OkHttpClient.Builder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(false)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(8, TimeUnit.SECONDS)
                        .callTimeout(15, TimeUnit.SECONDS)
                        .socketFactory(selected.socketFactory)
                        // Pin the connection to the addresses that were already checked.
                        .dns(object : Dns {
                            override fun lookup(hostname: String): List<InetAddress> {
                                // Redirects are off, so only the checked host should be looked up;
                                // any other name fails.
                                if (hostname.lowercase(Locale.US) != host) throw UnknownHostException(hostname)
                                return addresses
                            }
                        })
                        .build()
                    try {
                        val request = Request.Builder()
                            .url(source.toASCIIString())
                            .header("Accept", "image/jpeg,image/png,image/webp,image/gif")
                            .header("Accept-Encoding", "identity")
                            .build()
                        // The network is checked again because time has passed since the lookup.
                        allow(selected, mode)
                        client.newCall(request).execute().use { response ->
                            check(response.code == 200)
                            val body = response.body ?: throw IllegalStateException("image_missing")
                            val type = body.contentType()
                            val mime = type?.let { "${it.type}/${it.subtype}" }
                            check(ChatImagePolicy.mime(mime))
                            // OkHttp reports -1 when the length is unknown, which passes here; the
                            // loop below still caps the size at 2 MiB.
                            check(body.contentLength() <= 2097152L)
                            val output = ByteArrayOutputStream()
                            body.byteStream().use { input ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    // The check runs both before and after each read because a
                                    // read can block while the network changes.
                                    allow(selected, mode)
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    allow(selected, mode)
                                    // For example, 2,090,000 buffered bytes plus a read of 8,192
                                    // gives 2,098,192, which is over 2,097,152 and fails.
                                    check(output.size() + read <= 2097152)
                                    output.write(buffer, 0, read)
                                }
                            }
                            val bytes = output.toByteArray()
                            check(bytes.isNotEmpty())
                            // Only the header is decoded, so no pixel memory is allocated.
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                            // Each side must be 1 to 8192 and the product at most 20,000,000; 8192
                            // by 4096 gives 33,554,432 and fails. A failed decode leaves the sides
                            // at -1, which also fails.
                            check(bounds.outWidth in 1..8192 &&
                                bounds.outHeight in 1..8192 &&
                                bounds.outWidth.toLong() * bounds.outHeight <= 20000000L
                            )
                            // The decoded format must match the declared content type.
                            check(bounds.outMimeType == mime)
                            allow(selected, mode)
                            promise.resolve(
                                "data:$mime;base64," +
                                    Base64.encodeToString(bytes, Base64.NO_WRAP)
                            )
                        }
                    } finally {
                        // Each load builds its own client, so its threads and pooled connections
                        // are released here.
                        client.dispatcher.executorService.shutdown()
                        client.connectionPool.evictAll()
                    }
                } catch (error: Denied) {
                    promise.reject(error.reason, "Image unavailable")
                } catch (_: Exception) {
                    promise.reject("IMAGE_UNAVAILABLE", "Image unavailable")
                } finally {
                    busy.set(false)
                }
            }
        } catch (_: Exception) {
            // Reached when the executor refuses the task, for example after close.
            busy.set(false)
            promise.reject("IMAGE_UNAVAILABLE", "Image unavailable")
        }
    }
}
