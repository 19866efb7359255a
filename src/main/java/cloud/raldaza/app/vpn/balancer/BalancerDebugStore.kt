package cloud.raldaza.app.vpn.balancer

import cloud.raldaza.app.data.parser.RawProxyNode
import cloud.raldaza.app.data.parser.inspectRawConfig
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.api.XrayApiClient
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Debug observability for balancer configs.
 *
 * Two sources:
 *  - xray log lines parsed by [BalancerLogParser]: observatory results and the balancer's
 *    detour picks;
 *  - the xray Observatory queried over the API port.
 *
 * Per-node technical details are taken from the config file passed to [reset].
 */
object BalancerDebugStore {

  private const val MAX_SWITCHES = 200
  private const val PUBLISH_INTERVAL_MS = 700L
  private const val STABLE_ROUTE_MS = 30000L

  @Volatile
  private var enabled: Boolean = false

  /** Whether observability data is gathered at all; toggling it re-emits [state] immediately. */
  var isEnabled: Boolean
    get() = enabled
    set(value) {
      enabled = value
      // Publishing reads shared state, so it must run under the lock.
      synchronized(lock) { publish(clock()) }
    }

  /** Value of [isEnabled] captured at the last [reset]. */
  private var sessionEnabled = false

  /** tag -> node description, for table/detail display. */
  private var descriptions: Map<String, RawProxyNode> = emptyMap()
  /** tag -> outbound JSON text, for the proxy detail page. */
  private var outbounds: Map<String, String> = emptyMap()
  private var strategy: String? = null

  private val nodes = LinkedHashMap<String, NodeState>()
  private val switches = ArrayList<RouteSwitch>()
  private val routed = LinkedHashMap<String, Int>()
  private var currentTag: String? = null
  private var currentTagSince = 0L
  private var observatoryUpdatedAtMillis = 0L
  private var startedAtMillis = 0L
  private var lastApiError: String? = null
  private var lastPublishMillis = 0L
  private val lock = Any()

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state.asStateFlow()

  /**
   * Called with a balancer switch once the new node has stayed active for [STABLE_ROUTE_MS].
   * Invoked outside the internal lock.
   */
  @Volatile
  var onStableRouteChange: ((RouteSwitch) -> Unit)? = null

  /** The stable tag last seen by [stableSwitchOrNull]; null = no stable tag yet. */
  private var notifiedTag: String? = null

  internal var clock: () -> Long = System::currentTimeMillis

  /** Alive nodes first, then unknown, then dead; within a group by delay, then by tag. */
  private val NODE_ORDER: Comparator<NodeState> = compareBy(
    { node ->
      when (node.alive) {
        true -> 0
        null -> 1
        else -> 2
      }
    },
    { node -> node.delayMs ?: Long.MAX_VALUE },
    { node -> node.tag },
  )

  /**
   * New session: clears the collected data and reads node descriptions and outbounds from
   * the config at [configPath], if any.
   */
  fun reset(configPath: String? = null) {
    // A missing or unreadable file yields null here, so the session starts with no descriptions,
    // strategy or outbounds.
    val raw = configPath?.let { runCatching { File(it).readText() }.getOrNull() }
    val details = raw?.let { runCatching { inspectRawConfig(it) }.getOrNull() }
    val outboundMap = raw?.let { outboundsByTag(it) } ?: emptyMap()
    synchronized(lock) {
      outbounds = outboundMap
      // Balancer configs describe the nodes behind the balancer; otherwise use the plain proxy nodes.
      descriptions = details?.balancerNodes.orEmpty()
        .ifEmpty { details?.proxyNodes.orEmpty() }
        .filter { node -> node.tag.isNotBlank() }
        .associateBy { node -> node.tag }
      strategy = details?.balancerStrategy
      nodes.clear()
      switches.clear()
      routed.clear()
      currentTag = null
      currentTagSince = 0
      notifiedTag = null
      sessionEnabled = enabled
      observatoryUpdatedAtMillis = 0
      lastApiError = null
      startedAtMillis = clock()
      publish(startedAtMillis)
    }
  }

  fun onXrayLine(line: String) {
    if (!enabled) return
    val event = BalancerLogParser.parse(line) ?: return
    val observedAt = clock()
    val notify: RouteSwitch? = synchronized(lock) {
      when (event) {
        is BalancerLogEvent.Observation -> {
          nodes[event.tag] = NodeState(event.tag, event.alive, event.delayMs, event.error, observedAt)
          observatoryUpdatedAtMillis = observedAt
          publish(observedAt)
          null
        }
        is BalancerLogEvent.Detour -> {
          // Every pick is counted, including repeats of the current tag, so this is a per-tag
          // connection total for the session.
          routed[event.tag] = (routed[event.tag] ?: 0) + 1
          if (event.tag != currentTag) {
            // The first switch of a session has a null fromTag.
            switches += RouteSwitch(currentTag, event.tag, observedAt)
            // Only the newest MAX_SWITCHES entries are kept; the oldest are dropped first.
            while (switches.size > MAX_SWITCHES) switches.removeAt(0)
            currentTag = event.tag
            currentTagSince = observedAt
            publish(observedAt)
            null
          } else {
            // Stability is checked only when a repeated pick of the current tag arrives. A tag
            // that stops being picked is never reported, however long it stays current.
            val stable = stableSwitchOrNull(event.tag, observedAt)
            // Repeated picks of the same tag are throttled to one publish per interval.
            if (stable != null || observedAt - lastPublishMillis >= PUBLISH_INTERVAL_MS) publish(observedAt)
            stable
          }
        }
      }
    }
    // The callback runs after the lock is released, so a listener may call back into this store
    // without deadlocking.
    if (notify != null) {
      CoreLogStore.append(
        "Balancer: выход сменился устойчиво: ${notify.fromTag ?: "не задан"} → ${notify.toTag}"
      )
      onStableRouteChange?.invoke(notify)
    }
  }

  /**
   * Returns a switch once [tag] has been the current tag for [STABLE_ROUTE_MS]. The first stable
   * tag only sets the baseline; switches between nodes with the same address and port are not
   * reported. Caller holds the lock.
   */
  private fun stableSwitchOrNull(tag: String, now: Long): RouteSwitch? {
    if (notifiedTag == tag) return null
    val since = currentTagSince
    // A currentTagSince of 0 means no detour has been seen in this session. With a 30000 ms
    // threshold, a tag current since 10000 first qualifies at 40000.
    if (since == 0L || now - since < STABLE_ROUTE_MS) return null
    val previous = notifiedTag
    notifiedTag = tag
    // The first stable tag only becomes the baseline, because there is nothing to report a change
    // from.
    if (previous == null) return null
    val from = descriptions[previous]
    val to = descriptions[tag]
    // A blank address is never treated as the same endpoint, so such nodes still produce a switch.
    if (from != null && to != null && from.address.isNotBlank() &&
      from.address == to.address && from.port == to.port
    ) {
      return null
    }
    return RouteSwitch(previous, tag, now)
  }

  /** Polls the observatory of the core whose API port belongs to [socksPort]. */
  suspend fun refreshFromApi(socksPort: Int) {
    // The time is taken before the API call, so fallback timestamps reflect when the request
    // started.
    val now = clock()
    runCatching { XrayApiClient.observatoryStatus(XrayApiClient.apiPortFor(socksPort)) }
      .onSuccess { list ->
        synchronized(lock) {
          lastApiError = null
          // An empty result keeps the previous nodes and timestamp but still clears the API error.
          if (list.isNotEmpty()) {
            for (node in list) {
              nodes[node.outboundTag] = NodeState(
                node.outboundTag,
                node.alive,
                node.delayMs.takeIf { node.alive && it > 0L },
                node.lastErrorReason.takeIf { it.isNotBlank() },
                node.lastTrySeconds.takeIf { it > 0L }?.let { it * 1000L } ?: now,
              )
            }
            observatoryUpdatedAtMillis = now
          }
          publish(now)
        }
      }
      .onFailure { e ->
        XrayApiClient.logFailure(e)
        synchronized(lock) {
          lastApiError = e.message ?: e.javaClass.simpleName
          publish(now)
        }
      }
  }

  /** Caller holds the lock. */
  private fun publish(now: Long) {
    // Every publish restarts the throttle interval for repeated detour picks.
    lastPublishMillis = now
    _state.value = State(
      enabled = enabled,
      sessionEnabled = sessionEnabled,
      currentTag = currentTag,
      nodes = nodes.values.map(::describe).sortedWith(NODE_ORDER),
      switches = switches.toList(),
      routedConnections = routed.toMap(),
      observatoryUpdatedAtMillis = observatoryUpdatedAtMillis,
      lastApiError = lastApiError,
      startedAtMillis = startedAtMillis,
      strategy = strategy,
      configuredNodes = descriptions.size,
    )
  }

  private fun describe(node: NodeState): NodeState {
    val description = descriptions[node.tag] ?: return node
    val address = description.address.takeIf { it.isNotBlank() }
    // With a port this gives "address:port"; with port 0 it gives just the address.
    val endpoint = address?.let { if (description.port > 0) "$it:${description.port}" else it }
    val sni = description.sni.ifBlank { description.host }
    return node.copy(
      endpoint = endpoint,
      techLine = description.techLine(),
      sni = sni.takeIf { it.isNotBlank() && it != description.address },
    )
  }

  fun outboundJson(tag: String): String? = synchronized(lock) { outbounds[tag] }

  private fun outboundsByTag(config: String): Map<String, String> = runCatching<Map<String, String>> {
    val array = JSONObject(config).optJSONArray("outbounds") ?: return@runCatching emptyMap()
    buildMap {
      for (i in 0 until array.length()) {
        val outbound = array.optJSONObject(i) ?: continue
        val tag = outbound.optString("tag")
        // The replace undoes the "\/" escaping of slashes in the indented JSON, for display.
        if (tag.isNotBlank()) put(tag, outbound.toString(2).replace("\\/", "/"))
      }
    }
  }.getOrDefault(emptyMap())

  fun describeTag(tag: String): NodeState? = synchronized(lock) {
    // Only configured tags are described; liveness is left unknown and the timestamp is 0.
    if (descriptions[tag] != null) describe(NodeState(tag, null, null, null, 0L)) else null
  }

  data class NodeState(
    val tag: String,
    val alive: Boolean?,
    val delayMs: Long?,
    val lastError: String?,
    val updatedAtMillis: Long,
    val endpoint: String? = null,
    val techLine: String? = null,
    val sni: String? = null,
  )

  data class RouteSwitch(
    val fromTag: String?,
    val toTag: String,
    val atMillis: Long,
  )

  data class State(
    val enabled: Boolean = false,
    val sessionEnabled: Boolean = false,
    val currentTag: String? = null,
    val nodes: List<NodeState> = emptyList(),
    val switches: List<RouteSwitch> = emptyList(),
    val routedConnections: Map<String, Int> = emptyMap(),
    val observatoryUpdatedAtMillis: Long = 0L,
    val lastApiError: String? = null,
    val startedAtMillis: Long = 0L,
    val strategy: String? = null,
    val configuredNodes: Int = 0,
  ) {
    val hasData: Boolean get() = currentTag != null || nodes.isNotEmpty()
  }
}
