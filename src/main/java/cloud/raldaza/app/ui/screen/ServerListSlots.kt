/*
 * Keeps fixed pieces of server-list UI (an empty-list hint, an actions icon, a sheet grab handle,
 * a link label and a row chevron) as composable lambdas, so callers pass the same object-held
 * instance each time.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cloud.raldaza.app.R
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyFgSubtle

internal object ServerListSlots {
    /**
     * The LazyItemScope receiver means it can only be invoked from lazy-list item content, for
     * example as the body of item { }.
     */
    internal val emptyHint: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The text spans the full width with center alignment, so it sits centered in the
            // list.
            Text(
                text = "Добавьте подписку, и здесь появятся серверы.",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 18.dp),
                color = skyFgMuted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
        }

    internal val moreIcon: @Composable () -> Unit =
        @Composable {
            // Because contentDescription is set, accessibility services announce the icon.
            Icon(
                painter = painterResource(id = R.drawable.ic_line_more),
                contentDescription = "Действия с подпиской",
                modifier = Modifier.size(20.dp),
                tint = skyFgMuted,
            )
        }

    internal val sheetGrab: @Composable () -> Unit =
        @Composable {
            SheetGrab()
        }

    internal val subscriptionLinkText: @Composable () -> Unit =
        @Composable {
            Text(text = "Ссылка подписки", color = skyFgSubtle)
        }

    /**
     * The RowScope receiver lets it run directly inside Row content.
     */
    internal val rowChevron: @Composable RowScope.() -> Unit =
        @Composable {
            RowChevron()
        }
}
