/*
 * Shows a full-screen dimmed overlay for a server connection test, driven entirely by the passed
 * DebugTraceState. While the status is RUNNING it shows a loader with a cancel action, and on DONE
 * it shows a success or failure result with an optional share button. A remembered copy of the
 * last non-idle state feeds the content, so the overlay fades out still showing its last screen
 * rather than going blank.
 */
package cloud.raldaza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cloud.raldaza.app.ui.viewmodel.DebugTraceState
import cloud.raldaza.app.ui.viewmodel.DebugTraceState.Status

@Composable
fun DebugTraceOverlay(state: DebugTraceState, onDismiss: () -> Unit, onShare: () -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    // Keeps the last non-idle state so the content stays visible while fading out.
    val visibleState = remember { mutableStateOf(state) }
    // This runs during composition on every recomposition; an IDLE state leaves the previous value
    // in place.
    if (state.status != Status.IDLE) visibleState.value = state
    AnimatedVisibility(
        visible = state.status != Status.IDLE,
        enter = fadeIn(tween(220)),
        exit = fadeOut(tween(200)),
        modifier = modifier
    ) {
        // Reads the remembered copy rather than state, because during the fade-out state is
        // already IDLE and the when below would draw nothing.
        val current = visibleState.value
        val interaction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier.fillMaxSize().overlayScrim(1.25f, 0.82f).clickable(
                interactionSource = interaction,
                indication = null,
                onClick = remember(current, onDismiss) { { if (current.status == Status.DONE) onDismiss() } }
            ),
            contentAlignment = Alignment.Center
        ) {
            when (current.status) {
                Status.RUNNING -> OverlayLoader(
                    label = "Тестируем сервер…",
                    sublabel = listOf(current.serverName, current.stage).filter { it.isNotBlank() }.joinToString(" · "),
                    cancelText = "Отмена",
                    onCancel = onCancel
                )

                Status.DONE -> OverlayResult(
                    success = current.success,
                    title = if (current.success) "Подключение установлено" else "Подключиться не удалось",
                    subtitle = listOf(current.serverName, current.message).filter { it.isNotBlank() }.joinToString("\n"),
                    buttonText = "Хорошо",
                    onDismiss = onDismiss,
                    secondaryButtonText = if (current.filePath != null) "Поделиться" else null,
                    onSecondary = if (current.filePath != null) onShare else null
                )

                // Listed only so the when is exhaustive.
                Status.IDLE -> Unit
            }
        }
    }
}
