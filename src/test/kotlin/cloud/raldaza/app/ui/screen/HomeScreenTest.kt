package cloud.raldaza.app.ui.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.model.UpdateInfo
import cloud.raldaza.app.ui.viewmodel.ConnectionState
import cloud.raldaza.app.ui.viewmodel.VpnUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeScreenTest {

    @Test
    fun homeWithOpenListShowsCapsuleAndServersAndSelectsTappedServer() {
        val amsterdam = ServerConfig(protocol = Protocol.VLESS, name = "🇳🇱 Амстердам", address = "nl.invalid", port = 443)
        val frankfurt = ServerConfig(protocol = Protocol.TROJAN, name = "🇩🇪 Франкфурт", address = "de.invalid", port = 443)
        val sub = Subscription(url = "https://sub.invalid/a", title = "Моя подписка", servers = listOf(amsterdam, frankfurt))
        val state = VpnUiState(subscriptions = listOf(sub), subscriptionsLoaded = true)
        var selected: Pair<Subscription, ServerConfig>? = null

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val metrics = rememberHomeMetrics()
            val phase = homePhase(state)
            HomeScreen(
                state, UpdateInfo(), metrics, LocalSkyTextMask.current, "Всегда без VPN" to "нет приложений",
                true, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> },
            ) { listModifier ->
                HomeServerList(
                    state, phase, metrics.compact, { s, server -> selected = s to server }, { _, _ -> }, { _, _ -> },
                    {}, {}, {}, {}, {}, {}, listModifier,
                )
            }
        }
        idle()
        val root = findComposeRoot(activity.window.decorView)
        val texts = nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        assertTrue(texts.toString(), "Подключить" in texts)
        assertTrue(texts.toString(), "Амстердам" in texts && "Франкфурт" in texts)

        val row = nodes(root).single {
            it.config.getOrNull(SemanticsActions.OnClick) != null &&
                it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "Франкфурт" }
        }
        tap(activity, row.boundsInWindow.center.x, row.boundsInWindow.center.y)
        idle()
        assertEquals(sub to frankfurt, selected)

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        File(dir, "home-list.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun watchdogReconnectCountsOnlyWhileTheTunnelIsUp() {
        assertEquals(HomePhase.RECONNECTING, homePhase(VpnUiState(ConnectionState.CONNECTED, watchdogReconnecting = true)))
        assertEquals(HomePhase.OFF, homePhase(VpnUiState(ConnectionState.DISCONNECTED, watchdogReconnecting = true)))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun tap(activity: android.app.Activity, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, t: Long) {
            val ev = MotionEvent.obtain(down, t, action, x, y, 0)
            ev.source = InputDevice.SOURCE_TOUCHSCREEN
            activity.dispatchTouchEvent(ev)
            ev.recycle()
        }
        send(MotionEvent.ACTION_DOWN, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        send(MotionEvent.ACTION_UP, down + 50)
    }

    private fun findComposeRoot(v: View): RootForTest {
        if (v is RootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return findComposeRoot(v.getChildAt(i)) }
        error("no Compose root under $v")
    }

    private fun nodes(root: RootForTest): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }
}
