/*
 * Provides the app's dialog frame and its matching text button. RaldazaDialog wraps Compose's
 * Dialog around a rounded, bordered sheet that shows an optional title above the caller's content.
 * RaldazaDialogTextButton is a pill-shaped clickable label for use inside that content. Neither
 * keeps any state, and a back press or outside tap only calls onDismiss. The caller decides
 * whether to stop showing the dialog.
 */
package cloud.raldaza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.SkySheet
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyLineStrong

/** Диалог в цветах приложения: заголовок и содержимое на листе. Пустой заголовок не рисуется. */
@Composable
fun RaldazaDialog(
    onDismiss: () -> Unit,
    title: String,
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(28.dp)
        // clip comes before background so the sheet colour follows the 28dp corners. The border
        // uses the same shape so the outline matches. padding comes last, so it insets the content
        // and not the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(SkySheet)
                .border(1.dp, skyLineStrong, shape)
                .padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 14.dp),
        ) {
            // isNotEmpty skips the Text and its 14dp gap only for an empty title, so content then
            // starts at the 22dp top padding. A title made only of spaces is still drawn.
            if (title.isNotEmpty()) {
                Text(
                    title,
                    modifier = Modifier.padding(bottom = 14.dp),
                    color = SkyFg,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            content()
        }
    }
}

/** Текстовая кнопка диалога («Закрыть», «Позже»). */
@Composable
fun RaldazaDialogTextButton(text: String, onClick: () -> Unit) {
    // clip comes before clickable so the ripple stays inside the pill (50 percent corners).
    // padding comes after clickable, so the 16 by 10 dp margin also counts as part of the touch
    // target.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = skyFgMuted,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}
