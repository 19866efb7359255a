package cloud.raldaza.app.ui.util

import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig

fun protocolLabel(p: Protocol): String = when (p) {
    Protocol.VLESS -> "VLESS"
    Protocol.VMESS -> "VMess"
    Protocol.SHADOWSOCKS -> "Shadowsocks"
    Protocol.TROJAN -> "Trojan"
    Protocol.HYSTERIA2 -> "Hysteria2"
    Protocol.OLCRTC -> "olcRTC"
}

/**
 * Compact label for the server's transport/network type.
 *
 * Returns null when nothing useful is known (so callers can omit the chip).
 * Known transports use a canonical label, and unknown single tokens fall back
 * to their uppercased form so unexpected string-encoded values still show.
 */
fun transportLabel(server: ServerConfig): String? = when (server.network.lowercase()) {
    "" -> null
    "tcp" -> "TCP"
    "ws", "websocket" -> "WS"
    "grpc" -> "gRPC"
    "h2", "http", "h2c" -> "HTTP/2"
    "quic" -> "QUIC"
    "kcp", "mkcp" -> "mKCP"
    "splithttp", "xhttp" -> "XHTTP"
    else -> server.network.uppercase()
}

/**
 * Compact label for the server's security layer.
 *
 * Known layers get a canonical label; anything else returns null.
 */
fun securityLabel(server: ServerConfig): String? = when (server.security.lowercase()) {
    "tls" -> "TLS"
    "reality" -> "Reality"
    "" -> null
    else -> null
}

/**
 * Compact protocol + transport string for a server row. Protocol always leads;
 * Hysteria2 omits the transport segment. The Finalmask obfuscation layer is
 * appended as a trailing segment when [ServerConfig.hasFinalmask] is set.
 */
fun serverProtocolLine(server: ServerConfig): String {
    val transport = if (server.protocol == Protocol.HYSTERIA2) null else transportLabel(server)
    val finalmask = if (server.hasFinalmask) "Finalmask" else null
    return listOfNotNull(protocolLabel(server.protocol), securityLabel(server), transport, finalmask)
        .joinToString(" · ")
}
