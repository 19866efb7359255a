package cloud.raldaza.app.data.parser

/** Краткое описание finalmask: слои TCP/UDP и параметры QUIC. */
data class FinalmaskSummary(
    val tcp: List<FinalmaskLayer>,
    val udp: List<FinalmaskLayer>,
    /** Параметры QUIC-транспорта (congestion, brutal, udpHop). */
    val quicParams: List<Pair<String, String>>
) {
    /**
     * True only when all three lists are empty; summarizeFinalmask then returns null.
     */
    val isEmpty: Boolean get() = tcp.isEmpty() && udp.isEmpty() && quicParams.isEmpty()
}
