/*
 * Selects two sky themes in turn, re-initialises from the context, and checks that the last one
 * selected is current again and is a light theme.
 */
package cloud.raldaza.app.ui.theme

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SkyThemesTest {

    @Test
    fun selectedThemeIsRestoredAtStart() {
        val context = RuntimeEnvironment.getApplication()
        // There are two selections in a row, so init must restore the latest one rather than the
        // first.
        SkyThemes.select(context, "teal")
        SkyThemes.select(context, "pink_cat")
        SkyThemes.init(context)
        assertEquals("pink_cat", SkyThemes.current.id)
        assertEquals(true, SkyThemes.current.light)
        SkyThemes.select(context, "") // тема — общее состояние процесса: вернуть как было
    }
}
