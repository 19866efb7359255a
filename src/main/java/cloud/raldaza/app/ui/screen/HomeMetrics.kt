package cloud.raldaza.app.ui.screen

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class HomeMetrics(
    val top: Dp,
    bottomInset: Dp,
    val width: Dp,
    val height: Dp,
) {
    /// Compact viewport.
    val compact: Boolean = height < 800.dp

    /// Narrow viewport.
    val narrow: Boolean = width < 380.dp

    // ── Bottom inset and top chrome ──
    val bottom: Dp = bottomInset.coerceAtLeast(12.dp)
    val topBarHeight: Dp = 52.dp
    val noticeTop: Dp = top + topBarHeight + 4.dp
    val noticeHeight: Dp = 44.dp

    // ── Crest ──────────────────────────────────────────────────
    // The sky block sits part-way between the notice and the crest, never above the notice.
    val crest: Dp = height * if (compact) 0.575f else 0.64f
    /**
     * Takes 30% (compact) or 50% of the spare gap; a negative gap clamps to zero.
     */
    val skyTop: Dp = noticeTop + noticeHeight +
        (crest - (noticeTop + noticeHeight) - SkyBlockHeight)
            .times(if (compact) 0.30f else 0.50f)
            .coerceAtLeast(0.dp)

    // ── Fixed bottom rail, measured upward from the inset ──────
    val actionBottom: Dp = bottom + if (compact) 4.dp else 8.dp
    /**
     * With a zero inset on a non-compact screen, these give 20, 68, 148, 200 and 262dp.
     */
    val capsuleBottom: Dp = actionBottom + 48.dp
    val footBottom: Dp = capsuleBottom + 80.dp
    val serverRowBottom: Dp = capsuleBottom + 132.dp
    val dock: Dp = serverRowBottom + 62.dp

    // ── Detail chrome ──────────────────────────────────────────
    val miniTop: Dp = top + 54.dp
    val listCrest: Dp = top + if (compact) 100.dp else 124.dp
    val listTop: Dp = listCrest + 26.dp
    val listBottom: Dp = footBottom + 48.dp
    val detailsCrest: Dp = top + 136.dp
    val settingsCrest: Dp = height - 66.dp
}
