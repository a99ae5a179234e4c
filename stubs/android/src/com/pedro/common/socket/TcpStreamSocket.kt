// STAND-IN: RootEncoder (com.pedro.*) is not served by any registry here. This stands in for
// RootEncoder's com.pedro.common.socket.TcpStreamSocket: the base of a TCP connection with the
// channels that the RTMP writer reads and writes (TcpStreamSocketImp fills them).
package com.pedro.common.socket

import io.ktor.network.selector.SelectorManager
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

abstract class TcpStreamSocket {
    protected lateinit var selectorManager: SelectorManager
    var input: ByteReadChannel? = null
        protected set
    var output: ByteWriteChannel? = null
        protected set

    abstract suspend fun connect()
    abstract suspend fun close()
    abstract fun isConnected(): Boolean
    abstract fun isReachable(): Boolean
}
