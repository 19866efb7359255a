/*
 * Orders server-latency pairs fastest first, treating a null latency as Long.MAX_VALUE so
 * unreachable servers sort last: 40 comes before 120, which comes before null.
 */
package cloud.raldaza.app.ui.viewmodel

internal class LatencyComparator : Comparator<Pair<IndexedServer, Long?>> {
    override fun compare(
        a: Pair<IndexedServer, Long?>,
        b: Pair<IndexedServer, Long?>,
    ): Int = compareValues(a.second ?: Long.MAX_VALUE, b.second ?: Long.MAX_VALUE)
}
