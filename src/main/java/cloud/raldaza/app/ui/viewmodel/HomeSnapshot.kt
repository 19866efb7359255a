package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.Subscription

/** Small data class for home screen info */
data class HomeSnapshot(
    val subscription: Subscription,
    val serverCount: Int
)
