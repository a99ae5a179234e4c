/*
 * Opens a plain or TLS-wrapped TCP connection with Ktor and exposes its byte channels through the
 * inherited input and output fields. connect must run first; until then input, output and socket
 * stay unset, so isConnected and isReachable both report false. close clears those fields and
 * releases the socket and the selector that connect created.
 */
package com.pedro.common.socket

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.ReadWriteSocket
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.isClosed
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.network.tls.tls
import java.net.InetAddress
import java.security.SecureRandom
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TcpStreamSocketImp(
  private val host: String,
  private val port: Int,
  private val secured: Boolean = false,
  private val certificate: TrustManager? = null
) : TcpStreamSocket() {

  private var address: InetAddress? = null
  private var socket: ReadWriteSocket? = null

  override suspend fun connect() {
    // A new selector is created on each connect, and close releases it.
    selectorManager = SelectorManager(Dispatchers.IO)
    var newSocket: Socket = aSocket(selectorManager).tcp().connect(InetSocketAddress(host, port))
    if (secured) {
      newSocket = newSocket.tls(Dispatchers.Default) {
        trustManager = certificate
        random = SecureRandom()
      }
    }
    input = newSocket.openReadChannel()
    // With autoFlush off, written bytes stay buffered until the caller flushes the channel.
    output = newSocket.openWriteChannel(autoFlush = false)
    // The host is resolved separately through java.net so that isReachable has an InetAddress to
    // probe; the address is null if the name cannot be resolved.
    address = java.net.InetSocketAddress(host, port).address
    socket = newSocket
  }

  override suspend fun close() {
    withContext(Dispatchers.IO) {
      try {
        // The fields are cleared before closing, so they end up null even if a close call throws,
        // and any such exception is swallowed.
        address = null
        input = null
        output = null
        socket?.close()
        selectorManager.close()
      } catch (ignored: Exception) {
      }
    }
  }

  override fun isConnected(): Boolean {
    // This is false when connect has not run; after close the socket reference stays set but
    // reports closed, so the result is also false.
    return socket?.isClosed == false
  }

  override fun isReachable(): Boolean {
    // The probe waits up to 5 * 1000 = 5000 ms, and the result is false when there is no resolved
    // address.
    return address?.isReachable(5 * 1000) ?: false
  }
}
