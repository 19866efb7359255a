package cloud.raldaza.app.vpn.health

import cloud.raldaza.app.data.model.ServerConfig

/**
 * A server from one format's feed, with its tags and link.
 */
data class Candidate(
    /** Формат выдачи. */
    val fmt: String,
    /** Сервер выдачи. */
    val server: ServerConfig,
    /** Теги этого сервера. */
    val tags: List<String>,
    /** Его share-ссылка. */
    val link: String,
)
