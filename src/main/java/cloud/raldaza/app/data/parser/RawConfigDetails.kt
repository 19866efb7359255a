package cloud.raldaza.app.data.parser

/** Детали «сырого» конфига. */
data class RawConfigDetails(
    val proxyNodes: List<RawProxyNode>,
    val balancerNodes: List<RawProxyNode>,
    val balancerStrategy: String?,
    val dns: List<String>,
    val ruleCount: Int
)
