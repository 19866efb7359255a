package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription

/**
 * Pairs a server with its subscription under a key.
 */
internal data class IndexedServer(
    val subscription: Subscription,
    val server: ServerConfig,
    val key: String
)
