package ee.daltero.app

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI

/**
 * The rules ChatImageLoader applies to a chat image: an https link, a host that resolves only to
 * public addresses, and one of the image types its Accept header names.
 */
internal object ChatImagePolicy {
    private val types = setOf("image/jpeg", "image/png", "image/webp", "image/gif")

    /** IPv4 ranges that are not publicly routable (RFC 6890 and its updates). */
    private val private4 = ranges(
        "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
        "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16",
        "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/3"
    )

    /** Only global unicast IPv6 (2000::/3) is public, less its special and documentation blocks. */
    private val global6 = ranges("2000::/3").single()
    private val private6 = ranges("2001::/23", "2001:db8::/32", "3fff::/20")

    /** NAT64 and 6to4 carry an IPv4 address at these offsets and are judged by it. */
    private val embedded6 = ranges("64:ff9b::/96").map { it to 12 } + ranges("2002::/16").map { it to 2 }

    /** Parses an https link with a host and no user info; anything else throws. */
    fun url(value: String): URI {
        val uri = URI(value)
        require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null)
        return uri
    }

    /** True only for a public unicast address. */
    fun address(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) return false
        val bytes = address.address
        if (address is Inet4Address) return private4.none { inside(bytes, it) }
        embedded6.firstOrNull { inside(bytes, it.first) }?.let { (_, offset) ->
            val embedded = bytes.copyOfRange(offset, offset + 4)
            return private4.none { inside(embedded, it) }
        }
        return inside(bytes, global6) && private6.none { inside(bytes, it) }
    }

    /** True for the four types the loader's Accept header asks for. */
    fun mime(value: String?): Boolean = value in types

    private fun ranges(vararg values: String) = values.map { value ->
        val (host, bits) = value.split('/')
        // Literals only, so no name lookup happens.
        InetAddress.getByName(host).address to bits.toInt()
    }

    private fun inside(bytes: ByteArray, range: Pair<ByteArray, Int>): Boolean {
        val (prefix, bits) = range
        if (bytes.size != prefix.size) return false
        for (bit in 0 until bits) {
            val mask = 0x80 ushr (bit % 8)
            if ((bytes[bit / 8].toInt() and mask) != (prefix[bit / 8].toInt() and mask)) return false
        }
        return true
    }
}
