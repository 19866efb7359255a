package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.vpn.state.ConnectResult
import java.security.MessageDigest
import java.util.Locale

private const val HEX_DIGITS = "0123456789abcdef"

private const val TRAFFIC_HISTORY_SIZE = 36

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale is.
 */
private fun Double.format1(): String =
    String.format(Locale.US, "%.1f", this)

private fun List<Long?>.medianSample(): Long? {
    if (isEmpty()) return null
    // Failed probes (null) sort last and the upper middle is taken. For example, [30, null, 10,
    // 20] yields 30, and the result is null once failures reach half the samples, rounded up.
    val sortedIndexes = indices.sortedBy { this[it] ?: Long.MAX_VALUE }
    val middle = sortedIndexes[size / 2]
    return this[middle]
}

private fun pingStatsOf(samples: List<Long?>, measureJitter: Boolean = true): PingStats? {
    val successes = samples.filterNotNull()
    if (successes.isEmpty()) return null
    // Jitter is the mean gap between consecutive successes in probe order, with failures skipped.
    // One success gives 0, and null means jitter was not measured.
    val jitter = if (!measureJitter) null else if (successes.size < 2) 0L else successes
        .zipWithNext { a, b -> kotlin.math.abs(b - a) }
        .average()
        .toLong()
    // Trim ~10 % from each tail of the probe set before averaging so a
    // single outlier can't dominate the displayed latency. Samples of 4 or
    // fewer are kept as-is.
    val averageable = if (successes.size >= 5) {
        val sortedSuccesses = successes.sorted()
        // From 5 to 19 successes, one value is dropped from each end. At 20, two are dropped from
        // each end, leaving 16 to average.
        val trim = (successes.size / 10).coerceAtLeast(1)
        sortedSuccesses.subList(trim, sortedSuccesses.size - trim)
    } else successes
    return PingStats(
        averageMs = averageable.average().toLong(),
        jitterMs = jitter,
    )
}

private fun ConnectResult.causeOrNull(): Throwable? = (this as? ConnectResult.Failed)?.cause

fun Subscription.serverPingKey(
    server: ServerConfig,
): String {
    val index = servers.indexOf(server)
    // Reusing the list key keeps the server's ordinal. For duplicate entries, indexOf returns the
    // first one.
    if (index >= 0) return serverPingKeys()[index]

    // A server not listed in this subscription always gets ordinal 0.
    val subscriptionHash = stableShortHash(title.ifBlank { url })
    return pingKeyOf(subscriptionHash, pingIdentity(server), 0)
}

fun Subscription.serverPingKeys(): List<String> {
    pingKeysCache?.let { return it }

    // The url is used only when the title is blank, so renaming a subscription changes all of its
    // keys.
    val subscriptionHash = stableShortHash(title.ifBlank { url })
    val duplicateCounts = HashMap<String, Int>()
    return servers.map { server ->
        val identity = pingIdentity(server)
        // The ordinal separates servers with the same identity in list order, so a second
        // identical entry ends in ":1".
        val ordinal = duplicateCounts.getOrDefault(identity, 0)
        duplicateCounts[identity] = ordinal + 1
        pingKeyOf(subscriptionHash, identity, ordinal)
    }.also { pingKeysCache = it }
}

private fun pingKeyOf(subscriptionHash: String, identity: String, ordinal: Int): String {
    val serverHash = stableShortHash(identity)
    return "$subscriptionHash:$serverHash:$ordinal"
}

private fun pingIdentity(server: ServerConfig): String = when {
    server.isOlcrtc -> server.olcrtcUri.ifBlank {
        "${server.protocol.name}|${server.olcrtcCarrier}|${server.olcrtcTransport}|${server.olcrtcRoomId}|${server.olcrtcClientId}"
    }
    // The raw config's hashCode is part of the identity, so editing the config produces a new key.
    server.isRawConfig -> "${server.protocol.name}|${server.name}|${server.address}|${server.port}|${server.rawXrayConfig.hashCode()}"
    else -> "${server.protocol.name}|${server.name}|${server.address}|${server.port}"
}

internal fun VpnUiState.serverKeyFor(
    server: ServerConfig,
): String {
    subscriptions.firstOrNull { server in it.servers }?.let { subscription ->
        return subscription.serverPingKey(server)
    }
    return fallbackPingKey(server)
}

private fun VpnUiState.indexedServers(): List<IndexedServer> =
    subscriptions.indexedServers()

private fun List<Subscription>.indexedServers(): List<IndexedServer> =
    flatMap { sub ->
        val keys = sub.serverPingKeys()
        sub.servers.mapIndexed { index, server ->
            IndexedServer(sub, server, keys[index])
        }
    }

/**
 * The "server:" prefix cannot match a subscription key, which starts with 16 hex digits.
 */
private fun fallbackPingKey(server: ServerConfig): String =
    "server:" + stableShortHash(
        server.protocol.name + "|" +
            server.address + "|" +
            server.port + "|" +
            server.name,
    )

/**
 * Input is trimmed and lowercased before hashing. The first 8 SHA-256 bytes become 16 lowercase
 * hex characters, so byte 0xA3 becomes "a3".
 */
private fun stableShortHash(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(input.trim().lowercase().toByteArray())
    val chars = CharArray(16)
    var index = 0
    for (byteIndex in 0 until 8) {
        val value = digest[byteIndex].toInt() and 0xff
        chars[index++] = HEX_DIGITS[value ushr 4]
        chars[index++] = HEX_DIGITS[value and 0x0f]
    }
    return String(chars)
}

private fun String.containsGeoRule(): Boolean =
    contains("geosite:", ignoreCase = true) || contains("geoip:", ignoreCase = true)

/** Converts a rate in bytes/second to Mbit/s (decimal megabits). */
private fun bytesPerSecToMbps(bytesPerSec: Double): Double = bytesPerSec * 8.0 / 1_000_000.0

// Same JVM signatures as the extensions above, hence the JVM names.
@JvmName("serverPingKeyOf")
fun serverPingKey(subscription: Subscription, server: ServerConfig): String = subscription.serverPingKey(server)

@JvmName("serverPingKeysOf")
fun serverPingKeys(subscription: Subscription): List<String> = subscription.serverPingKeys()
