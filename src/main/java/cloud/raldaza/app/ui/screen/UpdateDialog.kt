/*
 * Builds an update prompt entirely from an UpdateInfo. Its status picks the title, whether the
 * download progress block appears and which action buttons are offered; the changelog section
 * appears only when the changelog has text. UpdateDialog keeps no update state of its own: button
 * presses go out through the three callbacks, and what it shows changes only when it is recomposed
 * with a different info. DownloadProgress draws the downloading block, an animated bar plus
 * readouts built by helper functions from the byte counts, speed and stalled flag.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cloud.raldaza.app.data.model.UpdateInfo
import cloud.raldaza.app.ui.components.RaldazaDialog
import cloud.raldaza.app.ui.components.RaldazaDialogTextButton
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.SkySurface3

/**
 * In-app update dialog: handles the available → downloading → downloaded
 * steps plus a progress bar.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any status other than the three listed gets an empty title.
    val title = when (info.status) {
        UpdateInfo.Status.AVAILABLE -> "Обновление ${info.version}"
        UpdateInfo.Status.DOWNLOADING -> "Загружаем ${info.version}"
        UpdateInfo.Status.DOWNLOADED -> "Обновление загружено"
        else -> ""
    }
    // The same onDismiss is also passed to the buttons below, so closing the dialog and pressing a
    // dismiss button report the same way.
    RaldazaDialog(onDismiss = { onDismiss() }, title = title) {
        // The caller's modifier is applied to this inner column, not to the dialog container.
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // A blank changelog drops the whole section, heading included; a long one is capped at
        // 160dp and scrolls inside that height.
        if (info.changelog.isNotBlank()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Что нового", color = skyFgMuted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    info.changelog,
                    color = SkyFg,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState()),
                )
            }
        }
        // The progress block is shown only while status is DOWNLOADING.
        if (info.status == UpdateInfo.Status.DOWNLOADING) {
            DownloadProgress(info)
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // While downloading, only a full-width button that calls onDismiss is offered. Every
            // other status, AVAILABLE included, gets a primary action plus a text button.
            when (info.status) {
                UpdateInfo.Status.DOWNLOADING -> SkyGhostButton(
                    "Свернуть", onDismiss, modifier = Modifier.fillMaxWidth(),
                )
                UpdateInfo.Status.DOWNLOADED -> {
                    SkyPrimaryButton("Установить", onInstall, modifier = Modifier.fillMaxWidth())
                    // The forced flag only changes this button's label; it calls onDismiss either
                    // way.
                    RaldazaDialogTextButton(if (info.forced) "Позже" else "Закрыть", onDismiss)
                }
                else -> {
                    // This branch also covers statuses with an empty title, so onDownload can be
                    // offered for them too.
                    SkyPrimaryButton("Загрузить", onDownload, modifier = Modifier.fillMaxWidth())
                    RaldazaDialogTextButton(if (info.forced) "Позже" else "Закрыть", onDismiss)
                }
            }
        }
    }
    }
}

@Composable
private fun DownloadProgress(info: UpdateInfo) {
    // Each time the byte counts change, the bar moves from its current width to the new fraction
    // over 350 ms instead of jumping there.
    val fraction by animateFloatAsState(
        targetValue = updateFraction(info.downloadedBytes, info.totalBytes),
        animationSpec = tween(350),
        label = "updateProgress",
    )
    // Tabular digits so the percent/bytes/speed readouts keep their width between updates.
    val tnum = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            InlineSpinner(color = skyAccent)
            // While stalled, a waiting message replaces the numbers. Otherwise the percent label
            // is shown, and the size label is used when the percent helper returns null.
            Text(
                text = if (info.stalled) "Ждём подключения к сети"
                       else (updatePercentLabel(info.downloadedBytes, info.totalBytes)
                           ?: updateSizeLabel(info.downloadedBytes, info.totalBytes)),
                color = SkyFg,
                fontSize = 14.sp,
                style = tnum,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(50))
                .background(SkySurface3),
        ) {
            // When totalBytes is zero or negative, the fill stays empty whatever fraction holds.
            // Otherwise the fraction is clamped to 0..1 so the fill never overflows the 4dp track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (info.totalBytes > 0) fraction.coerceIn(0f, 1f) else 0f)
                    .fillMaxHeight()
                    .background(skyAccent),
            )
        }
        // When the speed helper returns an empty string, the ", speed" suffix is left off the size
        // line.
        val speed = updateSpeedLabel(info.bytesPerSecond)
        // While stalled, a single space replaces the size and speed readout.
        Text(
            text = if (info.stalled) " " else
                updateSizeLabel(info.downloadedBytes, info.totalBytes) +
                    if (speed.isNotEmpty()) ", $speed" else "",
            color = skyFgMuted,
            fontSize = 13.sp,
            style = tnum,
        )
    }
}
