/*
 * Decodes an installed app's icon file into a Compose bitmap, giving null for a blank path, an
 * undecodable file or any thrown error.
 */
package cloud.raldaza.app.ui.screen

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import cloud.raldaza.app.ui.viewmodel.InstalledApp

internal fun loadAppIcon(app: InstalledApp): ImageBitmap? {
    val path = app.iconPath
    return runCatching {
        if (path.isNotBlank()) BitmapFactory.decodeFile(path)?.asImageBitmap() else null
    }.getOrNull()
}
