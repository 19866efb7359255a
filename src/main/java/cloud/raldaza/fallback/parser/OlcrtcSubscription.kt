package cloud.raldaza.fallback.parser

/**
 * Подписка из текстового файла-ссылок (см. [OlcrtcSubscriptionParser]).
 * [meta] — общий мета-блок (строки `#key: value`).
 */
data class OlcrtcSubscription(
    val meta: Map<String, String>,
    val servers: List<OlcrtcServerEntry>,
)
