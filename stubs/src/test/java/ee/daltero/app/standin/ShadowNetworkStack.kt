// Stand-in for the device's network stack: under Robolectric, android.net.Network's openConnection,
// getAllByName and socketFactory reach framework internals that are not there (NoSuchMethodError). This
// shadow hands them to plain JVM networking; Robolectric's own ShadowNetwork does the rest.
package ee.daltero.app.standin

import android.net.Network
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import javax.net.SocketFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkStack : ShadowNetwork() {
  private var factory: SocketFactory? = null

  @Implementation fun openConnection(url: URL): URLConnection = url.openConnection()

  @Implementation fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)

  @Implementation fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

  @Implementation fun getByName(host: String): InetAddress = InetAddress.getByName(host)

  override fun setSocketFactory(socketFactory: SocketFactory?) {
    factory = socketFactory
  }

  @Implementation public override fun getSocketFactory(): SocketFactory = factory ?: SocketFactory.getDefault()
}
