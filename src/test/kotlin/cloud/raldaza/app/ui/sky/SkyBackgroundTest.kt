/*
 * Renders SkyBackground in a small window with hardware drawing and copies two frames, half a
 * second apart, from the window with PixelCopy. One test checks that the sky is not one flat
 * colour and that it changes over time. The other sets the animator duration scale to 0 and
 * expects identical frames.
 */
package cloud.raldaza.app.ui.sky

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w200dp-h320dp-mdpi")
class SkyBackgroundTest {

    // Frames come at the looper's clock instead of pushing it on: the sky asks for a frame after
    // every frame, and an auto-advancing clock would never let idleFor return.
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** Two frames half a second apart, copied from the window (hardware drawn, so AGSL runs). */
    private fun twoFrames(): Pair<Bitmap, Bitmap> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val mask = SkyTextMask()
        activity.setContent { SkyBackground(SkyMode.ON, { 150f }, { SkyNight.Home }, mask, 0f) }
        fun frame(): Bitmap {
            val looper = shadowOf(Looper.getMainLooper())
            // Advances looper time so the paused choreographer delivers frames before the copy.
            looper.idleFor(Duration.ofMillis(500))
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            // -1 is not a PixelCopy result, so the assertion below also fails if the callback
            // never ran.
            var result = -1
            PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            // The copy's callback is posted to the main looper and runs only when the looper is
            // idled.
            looper.idle()
            assertEquals(PixelCopy.SUCCESS, result)
            return bitmap
        }
        return frame() to frame()
    }

    @Test
    fun skyRendersAndMoves() {
        val (a, b) = twoFrames()
        // Samples every 4th pixel down the middle column; any pixel that differs from the top one
        // shows the sky drew something.
        assertTrue("blank sky", (0 until a.height step 4).any { y -> a.getPixel(a.width / 2, y) != a.getPixel(a.width / 2, 0) })
        assertFalse("the sky stood still", a.sameAs(b))
    }

    @Test
    fun reducedMotionHoldsTheSkyStill() {
        // A zero animator duration scale is the system's reduced-motion setting.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val (a, b) = twoFrames()
        assertTrue("the sky moved", a.sameAs(b))
    }
}
