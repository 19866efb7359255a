package cloud.raldaza.app.vpn.health

// Capability snapshot of one network.
data class NetCandidate(
    val id: Long,
    val vpn: Boolean,
    val internet: Boolean,
    val validated: Boolean,
    val wifi: Boolean = false,
    val cellular: Boolean = false,
    val ethernet: Boolean = false,
    val unmetered: Boolean = false,
)
