/*
 * Shows a full-screen camera preview that decodes only QR codes and hands the first non-blank
 * decoded text to onResult, with a shaded square frame drawn over the preview as an aiming guide.
 * The embedded BarcodeView is created inside the AndroidView factory and stored in barcodeView, so
 * the effects can resume it once it exists and pause it on disposal and while the app is in the
 * background. The consumed flag is shared by every decode callback so that onResult fires at most
 * once per composition. While the screen is composed, the hosting Activity is locked to portrait
 * and its earlier orientation is restored when the screen leaves.
 */
package cloud.raldaza.app.ui.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

@Composable
fun QrScannerScreen(
    onResult: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // findActivity is recomputed only when the context changes; a null result turns every
    // orientation step below into a no-op.
    val activity = remember(context) { context.findActivity() }
    // The callback is remembered once, so it reads onResult through this state to call the lambda
    // from the latest recomposition, not the first.
    val latestOnResult by rememberUpdatedState(onResult)
    // The flag is never reset here, so after one delivery every later decode is ignored until the
    // screen leaves composition.
    val consumed = remember { mutableStateOf(false) }
    // Null before the factory runs and after disposal; it lets the effects reach the view that the
    // factory creates.
    val barcodeView = remember { mutableStateOf<BarcodeView?>(null) }
    // Delivers only the first non-blank scan result.
    val callback =
        remember {
            object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult?) {
                    // A null result or null text becomes an empty string, so it fails the blank
                    // check along with whitespace-only text such as "  ".
                    val text = result?.text.orEmpty()
                    if (!consumed.value && text.isNotBlank()) {
                        // The flag is set before onResult is called, so any decode handled later
                        // already sees it set.
                        consumed.value = true
                        latestOnResult(text)
                    }
                }

                /**
                 * Candidate points are dropped; the overlay does not draw them.
                 */
                override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) = Unit
            }
        }

    // The key is the view reference, so this runs once with null, doing nothing, and again after
    // the factory stores the view.
    LaunchedEffect(barcodeView.value) {
        barcodeView.value?.resume()
    }

    // The camera is let go while the screen is paused (app in the background) and taken again on
    // resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) barcodeView.value?.pause()
            if (event == Lifecycle.Event.ON_RESUME) barcodeView.value?.resume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // System back leads to the same onDismiss as the close button.
    BackHandler(onBack = onDismiss)

    // Lock to portrait while scanning and restore the previous orientation on exit.
    DisposableEffect(activity) {
        // The current orientation is read before portrait is forced so that onDispose can restore
        // it.
        val previousOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The camera is paused and the reference cleared first, so no later effect can resume a
        // view that is leaving, and then the orientation is restored.
        onDispose {
            barcodeView.value?.pause()
            barcodeView.value = null
            previousOrientation?.let { orientation ->
                activity?.requestedOrientation = orientation
            }
        }
    }

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color.Black),
    ) {
        AndroidView(
            factory = {
                BarcodeView(context).apply {
                    layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    // Restricting the decoder to QR codes means other barcode types never reach
                    // the callback.
                    decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                    // Continuous mode calls the callback for every decode, not just the first,
                    // which is why the consumed guard exists.
                    decodeContinuous(callback)
                    resume()
                    barcodeView.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Drawn after the AndroidView so it covers the preview, while the header and hint declared
        // below stay above the shading.
        ScannerOverlay()

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 18.dp)
                    .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = "Сканирование QR",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "Наведите квадрат на QR-код подписки",
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Закрыть",
                    tint = Color.White,
                )
            }
        }

        Text(
            text = "Камера распознает код автоматически",
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 28.dp),
            color = Color.White.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Walks the baseContext chain and returns the first Activity; it stops with null once a context is
 * not a ContextWrapper.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
private fun ScannerOverlay() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // The frame is 68% of the shorter side and centred; on a 1080×2340 canvas it is 734.4 px
        // wide, with left 172.8 and top 802.8.
        val frameSize = size.width.coerceAtMost(size.height) * 0.68f
        val left = (size.width - frameSize) / 2f
        val top = (size.height - frameSize) / 2f
        val frame = Rect(left, top, left + frameSize, top + frameSize)
        val shade = Color.Black.copy(alpha = 0.58f)

        // Four rectangles shade around the frame without overlapping: the top and bottom bands
        // span the full width, and the side bands span only the frame's height.
        drawRect(
            color = shade,
            topLeft = Offset.Zero,
            size = Size(size.width, frame.top),
        )
        drawRect(
            color = shade,
            topLeft = Offset(0f, frame.bottom),
            size = Size(size.width, size.height - frame.bottom),
        )
        drawRect(
            color = shade,
            topLeft = Offset(0f, frame.top),
            size = Size(frame.left, frame.height),
        )
        drawRect(
            color = shade,
            topLeft = Offset(frame.right, frame.top),
            size = Size(size.width - frame.right, frame.height),
        )
        // A faint white fill with the Screen blend mode lightens the preview inside the frame,
        // with corners rounded by 24 dp.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.09f),
            topLeft = Offset(frame.left, frame.top),
            size = Size(frame.width, frame.height),
            cornerRadius = CornerRadius(24.dp.toPx(), 24.dp.toPx()),
            blendMode = BlendMode.Screen,
        )

        // Each corner arm is 18% of the frame side, about 132 px for the 734.4 px frame above.
        val corner = frameSize * 0.18f
        // Only this stroke's width is used; the round cap is passed to each drawLine separately.
        val stroke = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
        val line = Color.White.copy(alpha = 0.94f)

        // Each corner bracket is two lines running from the frame's vertex along its two edges,
        // and the pairs below repeat this for the other three corners.
        drawLine(line, Offset(frame.left, frame.top), Offset(frame.left + corner, frame.top), stroke.width, StrokeCap.Round)
        drawLine(line, Offset(frame.left, frame.top), Offset(frame.left, frame.top + corner), stroke.width, StrokeCap.Round)

        drawLine(line, Offset(frame.right, frame.top), Offset(frame.right - corner, frame.top), stroke.width, StrokeCap.Round)
        drawLine(line, Offset(frame.right, frame.top), Offset(frame.right, frame.top + corner), stroke.width, StrokeCap.Round)

        drawLine(line, Offset(frame.left, frame.bottom), Offset(frame.left + corner, frame.bottom), stroke.width, StrokeCap.Round)
        drawLine(line, Offset(frame.left, frame.bottom), Offset(frame.left, frame.bottom - corner), stroke.width, StrokeCap.Round)

        drawLine(line, Offset(frame.right, frame.bottom), Offset(frame.right - corner, frame.bottom), stroke.width, StrokeCap.Round)
        drawLine(line, Offset(frame.right, frame.bottom), Offset(frame.right, frame.bottom - corner), stroke.width, StrokeCap.Round)
    }
}
