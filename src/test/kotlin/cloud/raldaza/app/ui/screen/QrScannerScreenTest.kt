/*
 * Shows QrScannerScreen in a Robolectric activity and drives the activity through pause and
 * resume. It checks that the BarcodeView releases its camera in the background and takes it again
 * on return.
 */
package cloud.raldaza.app.ui.screen

import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.journeyapps.barcodescanner.BarcodeView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class QrScannerScreenTest {

    /**
     * Depth-first search of the view tree for the first BarcodeView, or null if there is none.
     */
    private fun View.barcodeView(): BarcodeView? = this as? BarcodeView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).barcodeView() } }

    @Test
    fun cameraIsLetGoWhileTheAppIsInTheBackgroundAndTakenAgainOnReturn() {
        // Registers camera 0 with the shadow so that opening a camera can succeed.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent { QrScannerScreen(onResult = {}, onDismiss = {}) }
        idle()
        val scanner = controller.get().window.decorView.barcodeView()!!
        assertNotNull(scanner.cameraInstance)

        controller.pause()
        idle()
        assertNull(scanner.cameraInstance)

        controller.resume()
        idle()
        assertNotNull(scanner.cameraInstance)
        // Tears the activity down and idles so the camera is released before the next test.
        controller.pause().stop().destroy()
        idle()
    }
}
