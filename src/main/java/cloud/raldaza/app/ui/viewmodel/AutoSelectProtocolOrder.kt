/*
 * Sorts auto-select servers so that HYSTERIA2 ones come first. All other pairs compare equal, so a
 * stable sort keeps their given order.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.Protocol
import kotlin.comparisons.compareValues

internal class AutoSelectProtocolOrder : Comparator<IndexedServer> {
    override fun compare(a: IndexedServer, b: IndexedServer): Int = compareValues(
        if (a.server.protocol == Protocol.HYSTERIA2) 0 else 1,
        if (b.server.protocol == Protocol.HYSTERIA2) 0 else 1,
    )
}
