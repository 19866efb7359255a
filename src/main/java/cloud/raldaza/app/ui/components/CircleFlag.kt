package cloud.raldaza.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cloud.raldaza.app.R
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.SkyFlagBackdrop

/** Backdrop drawn underneath the flag. */
private val FlagBackdrop: Color get() = SkyFlagBackdrop

/**
 * Circular country flag for a region [code]. A null [code] shows a globe.
 *
 * Flags come from [FlagImages]. Loading is asynchronous: [produceState] keeps the
 * load off the composition, and [FlagImages.cached] gives an instant answer when the
 * bitmap is already cached. A code that has no flag asset shows the line globe.
 */
@Composable
fun CircleFlag(
    code: String?,
    modifier: Modifier = Modifier,
    globeSize: Dp = 20.dp,
) {
    // Application context, so the loader in produceState keeps no reference to the Activity.
    val context = LocalContext.current.applicationContext
    // A cached bitmap is used right away; otherwise the loader runs.
    val cachedAtComposition = code?.let(FlagImages::cached)
    // Keyed on code, so a new code restarts the loader. The loader also runs after a cache hit.
    // The state is not keyed, so the previous bitmap stays on screen until the new load sets a
    // value.
    val flagBitmap by produceState(initialValue = cachedAtComposition, code) {
        value = code?.let { FlagImages.load(context, it) }
    }
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(FlagBackdrop),
        contentAlignment = Alignment.Center,
    ) {
        // Read into a local because a delegated property cannot be smart-cast to non-null for
        // Image.
        val bitmap = flagBitmap
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.Medium,
            )
            // Null code or no such asset: globe icon.
            // While loading, nothing is drawn and the backdrop shows.
            code == null || FlagImages.isMissing(code) -> Icon(
                painter = painterResource(R.drawable.ic_line_globe),
                contentDescription = null,
                modifier = Modifier.size(globeSize),
                tint = skyFgMuted,
            )
        }
    }
}
