package cloud.raldaza.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches the app in its host, lets it settle, writes a PNG of the
 * window to target/screens/ and prints the texts on screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val host = AppHost.launch()
        host.settle(3_000)
        val png = host.screenshot("start")
        println("Screenshot: ${png.absolutePath}")
        println("On screen:")
        host.texts().forEach { println("  $it") }
    }
}
