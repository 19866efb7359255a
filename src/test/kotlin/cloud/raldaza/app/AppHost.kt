package cloud.raldaza.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cloud.raldaza.app.vpn.Loopback
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app in its host, as a device would run it: Robolectric launches an activity (by default
 * [MainActivity]) with nativeLibraryDir on the stand-in core, frames come at the looper's clock
 * (the sky asks for a frame after every frame), service intents reach [Loopback.hostStep], and
 * the window is read through its Compose semantics and copied to PNG through the hardware path.
 */
class AppHost(val activity: ComponentActivity) {

    fun settle(ms: Long = 600) {
        repeat((ms / 50).toInt()) { step() }
    }

    private fun step() {
        Loopback.hostStep(activity.application)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A device lays Compose out again in each draw pass; the host draws no frames, so it asks.
        windows().forEach { (view, _) -> findRoot(view)?.measureAndLayoutForTest() }
        // On a device the looper's clock is the real one: the app's threads get the same 50 ms.
        Thread.sleep(50)
    }

    /** Pumps the host (real time passes too, for the core and the loopback servers) until [done]. */
    fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; on screen: ${texts()}" }
            step()
        }
    }

    /** Each window on screen (the activity's, then open dialogs and sheets) with its touch entry. */
    private fun windows(): List<Pair<View, (MotionEvent) -> Boolean>> =
        listOf<Pair<View, (MotionEvent) -> Boolean>>(activity.window.decorView to activity::dispatchTouchEvent) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { d -> d.window!!.decorView to d::dispatchTouchEvent }

    private fun findRoot(v: View): RootForTest? = when {
        v is RootForTest -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun nodesWithTouch(): List<Pair<SemanticsNode, (MotionEvent) -> Boolean>> =
        windows().flatMap { (view, touch) ->
            val out = ArrayList<Pair<SemanticsNode, (MotionEvent) -> Boolean>>()
            fun walk(n: SemanticsNode) { out += n to touch; n.children.forEach(::walk) }
            findRoot(view)?.let { walk(it.semanticsOwner.rootSemanticsNode) }
            out
        }

    fun nodes(): List<SemanticsNode> = nodesWithTouch().map { it.first }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** A real touch at the centre of the clickable node holding [text] (or labelled with it). */
    fun tap(text: String) {
        val (node, touch) = nodesWithTouch().lastOrNull { (n, _) ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && nodeTexts(n).any { it.contains(text) }
        } ?: error("nothing clickable with «$text» on screen: ${texts()}")
        val c = node.boundsInWindow.center
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, t: Long) {
            val ev = MotionEvent.obtain(down, t, action, c.x, c.y, 0)
            ev.source = InputDevice.SOURCE_TOUCHSCREEN
            touch(ev)
            ev.recycle()
        }
        send(MotionEvent.ACTION_DOWN, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        send(MotionEvent.ACTION_UP, down + 50)
        settle()
    }

    private fun nodeTexts(n: SemanticsNode): List<String> {
        val out = ArrayList<String>()
        fun walk(m: SemanticsNode) {
            out += m.texts() + m.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            m.children.forEach(::walk)
        }
        walk(n)
        return out
    }

    /** Types into the first text field on screen, as the keyboard would. */
    fun type(value: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        settle()
    }

    fun screenshot(name: String): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        return File(dir, "$name.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    companion object {
        fun launch(activity: Class<out ComponentActivity> = MainActivity::class.java, intent: Intent? = null): AppHost {
            ShadowChoreographer.setPaused(true)
            Loopback.useStubCore(RuntimeEnvironment.getApplication())
            reportNetwork()
            return AppHost(Robolectric.buildActivity(activity, intent).setup().get()).also { it.settle() }
        }

        /** The device's part: the callbacks the app registered hear of a validated Wi-Fi network. */
        private fun reportNetwork() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val network = ShadowNetwork.newInstance(1)
            val caps = ShadowNetworkCapabilities.newInstance().also { caps ->
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                listOf(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                ).forEach(shadowOf(caps)::addCapability)
            }
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
        }
    }
}
