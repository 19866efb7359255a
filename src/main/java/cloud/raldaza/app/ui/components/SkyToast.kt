/*
 * Renders a single toast pill from the shared SkyToasts.current state and hides it when that state
 * returns to null. The composable keeps the latest non-null message in local state so the exit
 * animation still has content to draw. A coroutine keyed to the message id waits for a
 * tone-dependent time and then calls SkyToasts.dismiss with that id. A tap on the pill makes the
 * same call immediately.
 */
package cloud.raldaza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.raldaza.app.R
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.skyDanger
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.skyLineStrong
import cloud.raldaza.app.ui.theme.skyOk
import cloud.raldaza.app.ui.theme.SkySheet
import kotlinx.coroutines.delay

/**
 * The pill host. Slides down on show, up on dismiss. Auto-dismisses after a few seconds; tap to
 * dismiss early. Announced as a polite live region.
 */
@Composable
fun SkyToastHost(modifier: Modifier = Modifier) {
    val current by SkyToasts.current.collectAsState()

    // Keep the last non-null message to fade out gracefully while AnimatedVisibility animates out.
    val last = remember { mutableStateOf<SkyToasts.Message?>(null) }
    // This assignment runs during composition and only ever overwrites last with a non-null value.
    // When current becomes null, last still holds the outgoing message.
    if (current != null) last.value = current

    // Auto-dismiss timer keyed to the message id (errors linger longer).
    LaunchedEffect(current?.id) {
        // When current is null after a dismissal, the effect ends without starting a timer.
        val m = current ?: return@LaunchedEffect
        // ERROR waits 5000 ms, while OK and INFO wait 3200 ms. A new message with a different id
        // cancels this delay and restarts the timer, but a re-emission with the same id keeps the
        // running timer.
        delay(if (m.tone == ToastTone.ERROR) 5000L else 3200L)
        // The id captured before the delay is passed, so dismissal targets the message that was
        // timed and not whatever arrived later.
        SkyToasts.dismiss(m.id)
    }

    // On enter, the pill fades in over 160 ms and slides in over 200 ms from half its height
    // above. A 40 dp pill starts 20 dp up. On exit, it fades and slides over 140 ms toward a third
    // of its height above.
    AnimatedVisibility(
        visible = current != null,
        modifier = modifier,
        enter = fadeIn(tween(160)) + slideInVertically(tween(200)) { -it / 2 },
        exit = fadeOut(tween(140)) + slideOutVertically(tween(140)) { -it / 3 },
    ) {
        // The content reads last rather than current because current is already null while the
        // exit animation plays.
        val m = last.value ?: return@AnimatedVisibility
        val shape = RoundedCornerShape(20.dp)
        // The click has no indication, so tapping shows no ripple. The tap dismisses the id of the
        // message being drawn.
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .clip(shape)
                .background(SkySheet)
                .border(1.dp, skyLineStrong, shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { SkyToasts.dismiss(m.id) },
                )
                .padding(start = 12.dp, top = 9.dp, end = 16.dp, bottom = 9.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.Top, // multi-line bodies top-align with the icon
        ) {
            Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                val icon = when (m.tone) {
                    ToastTone.OK -> R.drawable.ic_line_circle_check
                    ToastTone.ERROR -> R.drawable.ic_line_circle_alert
                    ToastTone.INFO -> R.drawable.ic_line_info
                }
                // The icon has no content description because the text carries the message for the
                // live-region announcement.
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = when (m.tone) {
                        ToastTone.OK -> skyOk
                        ToastTone.ERROR -> skyDanger
                        ToastTone.INFO -> skyAccent
                    },
                )
            }
            Spacer(Modifier.width(9.dp))
            // At most 3 lines are shown with ellipsis, so with a 20 sp line height the text block
            // stays within 60 sp.
            Text(
                text = m.text,
                color = SkyFg,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
