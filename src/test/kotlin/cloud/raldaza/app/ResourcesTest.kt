/*
 * Checks that the app name string and a bundled font resolve through R under Robolectric,
 * comparing only the font's first four bytes with the expected header.
 */
package cloud.raldaza.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun stringAndFontResolveThroughR() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Raldaza Cloud", context.getString(R.string.app_name))
        val head = context.resources.openRawResource(R.font.onest_semibold).use { stream -> ByteArray(4).also { stream.read(it) } }
        assertEquals(listOf<Byte>(0, 1, 0, 0), head.toList())
    }
}
