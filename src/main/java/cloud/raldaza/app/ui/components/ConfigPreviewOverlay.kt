/*
 * Shows a full-screen overlay that fades in and out and displays a server's connection
 * configuration as a monospace code block, along with a warning that it contains real keys and
 * passwords. The caller owns ConfigPreviewState and the three callbacks. The overlay only reads
 * that state and passes button clicks back through the callbacks. A remembered copy of the last
 * visible state keeps the content drawn while the exit fade runs. The code area shows a spinner,
 * an error or the json text, checked in that order, and Copy and Share are enabled only when json
 * text is present.
 */
package cloud.raldaza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cloud.raldaza.app.R
import cloud.raldaza.app.ui.screen.SkyGhostButton
import cloud.raldaza.app.ui.screen.SkyPrimaryButton
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.SkyBg
import cloud.raldaza.app.ui.theme.skyDanger
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.SkyLine
import cloud.raldaza.app.ui.theme.SkySurface
import cloud.raldaza.app.ui.viewmodel.ConfigPreviewState

/**
 * The overlay closes only through onDismiss, which is wired to the Close button here. Whether the
 * overlay hides depends on the caller setting state.visible to false.
 */
@Composable
fun ConfigPreviewOverlay(
    state: ConfigPreviewState,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Последнее видимое состояние — показывается и во время анимации скрытия.
    val lastState = remember { mutableStateOf(state) }
    // The copy is refreshed only while the overlay is visible. When the caller flips visible to
    // false, possibly clearing serverName or json at the same time, the fading content keeps
    // showing the previous text instead of going blank for 180 ms.
    if (state.visible) {
        lastState.value = state
    }
    // Fade-in takes 200 ms and fade-out takes 180 ms. Content inside this block is composed during
    // both animations as well as while fully shown.
    AnimatedVisibility(
        visible = state.visible,
        modifier = modifier,
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(180)),
    ) {
        // Reading lastState instead of state is what makes the old values survive the exit fade.
        val s = lastState.value
        // The opaque background covers the whole screen, so nothing underneath shows through the
        // overlay.
        Box(modifier = Modifier.fillMaxSize().background(SkyBg)) {
            // The status bar inset is applied before the horizontal padding, so the header starts
            // below the system bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp),
            ) {
                // The title, server name and warning are fixed-height rows. The code box below
                // takes whatever height remains.
                Spacer(Modifier.height(12.dp))
                // Заголовок экрана.
                Text(
                    "Конфигурация подключения",
                    color = SkyFg,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Под-заголовок с именем сервера.
                Text(
                    text = s.serverName,
                    color = skyFgMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Предупреждение — красным с точкой:
                // здесь настоящие ключи и пароли сервера.
                Row(
                    modifier = Modifier.padding(top = 12.dp).fillMaxWidth().fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // RoundedCornerShape(50) rounds each corner by 50 percent, so the 6 dp square
                    // is clipped into a circle.
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(skyDanger),
                    )
                    // The start padding of 10 dp sets the gap between the dot and the text.
                    Text(
                        text = "Здесь настоящие ключи и пароли сервера. Не выкладывайте это в открытый доступ.",
                        color = skyDanger,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
                // Контейнер с code-block (моноширинный текст, скролл и по горизонтали).
                val boxShape = RoundedCornerShape(12.dp)
                // weight(1f) gives this box all the vertical space the header and buttons do not
                // use. The buttons therefore stay pinned at the bottom, and long configuration
                // text scrolls inside the box instead of pushing them off screen.
                Box(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(boxShape)
                        .background(SkySurface)
                        .border(1.dp, SkyLine, boxShape),
                ) {
                    // Loading is checked first, so if both isLoading and error are set, the
                    // spinner wins and the error stays hidden.
                    if (s.isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center).size(26.dp),
                            strokeWidth = 2.dp,
                            color = skyAccent,
                        )
                    } else if (s.error != null) {
                        // The error value is interpolated into the message as is, in the muted
                        // colour rather than the danger colour used for the warning.
                        Text(
                            "Не удалось собрать конфигурацию: ${s.error}",
                            color = skyFgMuted,
                            fontSize = 13.sp,
                            modifier = Modifier.align(Alignment.Center).padding(20.dp),
                        )
                    } else {
                        // SelectionContainer lets the user select and copy parts of the text by
                        // hand, in addition to the Copy button.
                        SelectionContainer {
                            // With softWrap off, each line stays unbroken and can be wider than
                            // the screen, which is why both vertical and horizontal scrolling are
                            // attached. The padding comes after the scroll modifiers, so it
                            // scrolls with the text rather than framing a fixed viewport.
                            Text(
                                text = s.json,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                color = SkyFg,
                                softWrap = false,
                                modifier = Modifier
                                    .verticalScroll(rememberScrollState())
                                    .horizontalScroll(rememberScrollState())
                                    .padding(14.dp),
                            )
                        }
                    }
                }
                // Кнопки-действия — две ghost + primary закрыть.
                val hasContent = !s.isLoading && s.error == null && s.json.isNotBlank()
                // Both ghost buttons use weight(1f), so they split the row equally with a 10 dp
                // gap between them.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Copy and Share share the hasContent rule. For example, if loading is
                    // finished and there is no error but json is "   ", both buttons stay disabled
                    // even though the code box shows that blank text.
                    SkyGhostButton(
                        text = "Копировать",
                        onClick = onCopy,
                        iconRes = R.drawable.ic_line_copy,
                        enabled = hasContent,
                        modifier = Modifier.weight(1f),
                        height = 46.dp,
                    )
                    SkyGhostButton(
                        text = "Поделиться",
                        onClick = onShare,
                        iconRes = R.drawable.ic_line_share,
                        enabled = hasContent,
                        modifier = Modifier.weight(1f),
                        height = 46.dp,
                    )
                }
                // Close has no enabled condition, so the user can leave during loading or after an
                // error. The navigation bar inset is added after the 16 dp bottom padding, which
                // keeps the button above the system bar.
                SkyPrimaryButton(
                    text = "Закрыть",
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp, bottom = 16.dp)
                        .navigationBarsPadding(),
                )
                Spacer(Modifier.width(0.dp))
            }
        }
    }
}
