/*
 * Finds the newest signed update manifest by querying several mirrors at once and ranks the
 * mirrors for the later APK download. fetch launches manifestFrom for every mirror. manifestFrom
 * downloads the manifest over HTTP and hands it to open, which checks an ECDSA signature before it
 * parses any fields. fetch gathers the results through a channel under an overall timeout and a
 * shorter grace period. apkUrls then joins the chosen manifest's relative apk path onto each
 * mirror in the returned order.
 */
package cloud.raldaza.app.data.repository

import cloud.raldaza.app.data.model.ReleaseNote
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object UpdateMirrors {

    /**
     * Default verification key for open: Base64 text decoded as an X.509 encoded EC public key;
     * callers of open may pass another.
     */
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE835SqR9LMfcuSdEIzW12yZJttFt/Iey17P1iDUTQXlmKqF42M0EFD1QCYmSb1MQbsHSS+asyspq7Tg1+UBKmnQ=="
    /**
     * Fed to the verifier ahead of the payload, so a valid signature must cover these bytes
     * followed by the payload bytes.
     */
    private const val SIGN_PREFIX = "updater-android-manifest-v1\n"
    /**
     * Upper bound on bytes read from one manifest response; anything past it is never read.
     */
    private const val MANIFEST_MAX_BYTES = 2_097_152

    data class Manifest(
        val version: String,
        val forced: Boolean,
        val date: String,
        val notes: String,
        val size: Long,
        val apk: String,
        val sha256: String,
        val history: List<ReleaseNote>,
    )

    /**
     * Any exception, such as bad JSON, bad Base64 or a rejected key, is caught by runCatching and
     * turned into null, the same result as a failed signature or path check.
     */
    fun open(raw: String, publicKey: String = PUBLIC_KEY): Manifest? = runCatching {
        val envelope = JSONObject(raw)
        val payload = Base64.decode(envelope.getString("payload"))
        val sig = Base64.decode(envelope.getString("sig"))
        val factory = KeyFactory.getInstance("EC")
        val key = factory.generatePublic(X509EncodedKeySpec(Base64.decode(publicKey)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(SIGN_PREFIX.toByteArray())
            update(payload)
        }
        /**
         * The signature is checked before the payload is parsed, so payload fields are read only
         * after verification succeeds.
         */
        if (!verifier.verify(sig)) return@runCatching null

        val data = JSONObject(String(payload))
        val apk = data.optString("apk")
        val version = data.optString("version")
        // The apk path must stay relative to the mirror base
        if (version.isBlank()
            || apk.isBlank()
            || apk.contains("..")
            || apk.contains("://")
            || apk.startsWith("/")
        ) return@runCatching null

        /**
         * Non-object entries are skipped and entries with a blank version are dropped. For
         * example, [{"version":"1.2"}, 5, {"notes":"x"}] yields one note.
         */
        val history = mutableListOf<ReleaseNote>()
        data.optJSONArray("history")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val noteVersion = item.optString("version")
                if (noteVersion.isNotBlank()) {
                    history += ReleaseNote(noteVersion, item.optString("date"), item.optString("notes"))
                }
            }
        }

        Manifest(
            version = version,
            forced = data.optBoolean("forced", false),
            date = data.optString("date"),
            notes = data.optString("notes"),
            size = data.optLong("size", 0L),
            apk = apk,
            sha256 = data.optString("sha256").lowercase(),
            history = history,
        )
    }.getOrNull()

    /**
     * Pairs the chosen manifest with the mirror order that apkUrls should try.
     */
    data class Answer(val manifest: Manifest, val order: List<String>)

    val MIRRORS: List<String> = listOf(
        "https://mirror1.updates.example/android",
        "https://mirror2.updates.example/android",
        "https://mirror3.updates.example/android",
    )

    /**
     * Returns null when the list is empty or when no mirror delivers a valid manifest before the
     * loop stops.
     */
    suspend fun fetch(proxy: Proxy?, mirrors: List<String> = MIRRORS): Answer? {
        val count = mirrors.size
        if (count == 0) return null
        // Capacity equals the mirror count, so every sender can deliver its result without
        // suspending, even after this loop stops receiving.
        val responses = Channel<Pair<Int, Manifest?>>(count)
        val startedScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        mirrors.forEachIndexed { index, base ->
            startedScope.launch { responses.send(index to manifestFrom(base, proxy)) }
        }

        val manifests = arrayOfNulls<Manifest>(count)
        val failed = BooleanArray(count)
        var waiting = count
        // 6,000 ms times 1,000,000 gives 6,000,000,000 ns, the overall limit for the whole wait.
        val fullDeadline = System.nanoTime() + MANIFEST_TIMEOUT_MS * 1_000_000
        // Once the first manifest arrives, the others get only a short grace period
        var graceDeadline = Long.MAX_VALUE
        while (waiting > 0) {
            val deadline = minOf(fullDeadline, graceDeadline)
            // Converts nanoseconds to milliseconds for withTimeoutOrNull. A deadline 1.2 s away
            // gives 1200.
            val remaining = (deadline - System.nanoTime()) / 1_000_000
            if (remaining <= 0) break
            // A timeout yields null and ends the wait, even if some mirrors are still pending.
            val response = withTimeoutOrNull(remaining) { responses.receive() } ?: break
            waiting--

            val (index, manifest) = response
            if (manifest == null) {
                failed[index] = true
            } else {
                manifests[index] = manifest
                // Set only by the first success. A first manifest at 800 ms moves the deadline to
                // 2,000 ms, still capped by the 6,000 ms limit.
                if (graceDeadline == Long.MAX_VALUE) {
                    graceDeadline = System.nanoTime() + MANIFEST_GRACE_MS * 1_000_000
                }
            }
            if (settledWinner(mirrors, manifests, failed).second) break
        }

        // Picks the lowest-index mirror holding a manifest, whether the loop ended by settling or
        // by timeout.
        val winner = manifests.indexOfFirst { it != null }
        if (winner < 0) return null

        // Mirrors that answered come first, in their original order
        val answered = mirrors.filterIndexed { index, _ -> manifests[index] != null }
        val unanswered = mirrors.filterIndexed { index, _ -> manifests[index] == null }
        // With mirrors A, B and C where only C answered, the order becomes [C, A, B].
        return Answer(manifests[winner]!!, answered + unanswered)
    }

    // Settled when the highest-priority mirror that has not failed has answered, or all have failed
    private fun settledWinner(
        list: List<String>,
        manifests: Array<Manifest?>,
        failed: BooleanArray,
    ): Pair<Int, Boolean> {
        // Scans in priority order. If mirror 0 failed and mirror 1 answered, this returns (1,
        // true). If mirror 0 is still pending, it returns (-1, false).
        list.indices.forEach { index ->
            if (manifests[index] != null) return index to true
            if (!failed[index]) return -1 to false
        }
        return -1 to true
    }

    /**
     * A non-200 status or any exception yields null. The connection is disconnected in every case.
     */
    internal fun manifestFrom(base: String, proxy: Proxy?): Manifest? = runCatching {
        val connection =
            URL("$base/$MANIFEST_NAME")
                .openConnection(proxy ?: Proxy.NO_PROXY) as HttpURLConnection
        connection.connectTimeout = MANIFEST_TIMEOUT_MS.toInt()
        connection.readTimeout = MANIFEST_TIMEOUT_MS.toInt()
        connection.useCaches = false
        try {
            if (connection.responseCode != 200) {
                return@runCatching null
            }
            val raw =
                connection.inputStream.use {
                    String(it.readNBytesCompat(MANIFEST_MAX_BYTES))
                }
            open(raw)
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /**
     * Produces one candidate URL per mirror, keeping the order given.
     */
    fun apkUrls(manifest: Manifest, order: List<String>): List<String> =
        order.map { "$it/${manifest.apk}" }

    /**
     * Reads until end of stream or until limit bytes are collected. Each read asks for no more
     * than what is left under the limit.
     */
    private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16384)
        while (output.size() < limit) {
            val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private const val MANIFEST_NAME = "latest.json"
    private const val MANIFEST_TIMEOUT_MS = 6_000L
    private const val MANIFEST_GRACE_MS = 1_200L
}
