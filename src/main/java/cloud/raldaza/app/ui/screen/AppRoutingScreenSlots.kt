package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cloud.raldaza.app.R
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyFgSubtle

// Shared, state-free composable lambdas used by the app routing screen.
object AppRoutingScreenSlots {
    // Trailing chevron for settings rows.
    internal val presetSetChevron: @Composable RowScope.() -> Unit = {
        RowChevron()
    }

    /**
     * Same chevron as presetSetChevron, kept as its own instance. As an object property it is created
     * once, so every recomposition passes the same lambda.
     */
    internal val customSetsChevron: @Composable RowScope.() -> Unit = {
        RowChevron()
    }

    /**
     * Identical body to presetSetChevron and customSetsChevron; changing one row's trailing content means editing
     * that row's lambda only.
     */
    internal val manualAppsChevron: @Composable RowScope.() -> Unit = {
        RowChevron()
    }

    /**
     * Fourth copy of the chevron lambda.
     */
    internal val customSetChevron: @Composable RowScope.() -> Unit = {
        RowChevron()
    }

    // Placeholder for the set name field.
    internal val setNamePlaceholder: @Composable () -> Unit = {
        Text("Название набора", color = skyFgSubtle)
    }

    // Placeholder for the app search field.
    internal val appSearchPlaceholder: @Composable () -> Unit = {
        Text("Поиск приложения", color = skyFgSubtle)
    }

    // Leading search icon for the app search field.
    internal val appSearchIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_line_search),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = skyFgMuted
        )
    }
}
