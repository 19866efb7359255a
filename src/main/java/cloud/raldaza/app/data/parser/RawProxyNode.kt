package cloud.raldaza.app.data.parser

/**
 * One concrete proxy outbound lifted out of a raw Xray config.
 *
 * Captures the real per-outbound transport/security/host instead of the guesses
 * a protocol-only heuristic would make, so an imported pool can render a true
 * "technology" line (protocol + security + transport + Finalmask tags).
 */
data class RawProxyNode(
    val tag: String,
    val protocol: String,
    val address: String,
    val port: Int,
    val network: String,
    val security: String,
    val sni: String = "",
    val fingerprint: String = "",
    val path: String = "",
    val host: String = "",
    val serviceName: String = "",
    val flow: String = "",
    val finalmask: FinalmaskSummary? = null,
) {
    /**
     * Short tag line, e.g. "VLESS · Reality · XHTTP · Finalmask".
     */
    fun techLine(): String {
        val protoLabel = protocol.uppercase()
        // Any other security, including "none", adds no label.
        val secLabel = when (security.lowercase()) {
            "tls" -> "TLS"
            "xtls" -> "XTLS"
            "reality" -> "Reality"
            else -> null
        }
        // Plain tcp is the default and gets no label; "ws" shows as "WS".
        val netLabel = network.lowercase().takeIf { it.isNotBlank() && it != "tcp" }?.uppercase()
        // Absent labels drop out, so a vless tcp node with security none and no Finalmask reads
        // just "VLESS".
        val parts = listOfNotNull(protoLabel, secLabel, netLabel, if (finalmask != null) "Finalmask" else null)
        return parts.joinToString(" · ")
    }
}
