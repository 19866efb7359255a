/*
 * Renders the home screen with its server list in a Robolectric activity sized 360x640 dp. It taps
 * a server row with a real touch, checks which subscription and server reach the selection
 * callback, and saves the drawn window as a PNG. A second test checks how homePhase maps
 * connection state and the watchdog flag. The ComposeHarness helpers supply the activity, the tap
 * and the semantics walk, and finishComposeActivities runs after each test.
 */
package cloud.raldaza.app.ui.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.model.UpdateInfo
import cloud.raldaza.app.ui.viewmodel.ConnectionState
import cloud.raldaza.app.ui.viewmodel.VpnUiState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics mode lets decor.draw paint real pixels for the saved screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeScreenTest {

    @After
    fun finish() = finishComposeActivities()

    @Test
    fun homeWithOpenListShowsCapsuleAndServersAndSelectsTappedServer() {
        val amsterdam = ServerConfig(protocol = Protocol.VLESS, name = "🇳🇱 Амстердам", address = "nl.invalid", port = 443)
        val frankfurt = ServerConfig(protocol = Protocol.TROJAN, name = "🇩🇪 Франкфурт", address = "de.invalid", port = 443)
        val sub = Subscription(url = "https://sub.invalid/a", title = "Моя подписка", servers = listOf(amsterdam, frankfurt))
        val state = VpnUiState(subscriptions = listOf(sub), subscriptionsLoaded = true)
        var selected: Pair<Subscription, ServerConfig>? = null

        val activity = composeActivity {
            val metrics = rememberHomeMetrics()
            val phase = homePhase(state)
            // Every callback except server selection is a no-op; the arguments are positional and
            // must follow HomeScreen's parameter order.
            HomeScreen(
                state, UpdateInfo(), metrics, LocalSkyTextMask.current, "Всегда без VPN" to "нет приложений",
                true, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> },
            ) { listModifier ->
                HomeServerList(
                    state, phase, metrics.compact, { s, server -> selected = s to server }, { _, _ -> }, { _, _ -> },
                    {}, {}, {}, {}, {}, {}, {}, listModifier,
                )
            }
        }
        val root = findComposeRoot(activity.window.decorView)
        val texts = nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        assertTrue(texts.toString(), "Подключить" in texts)
        // These are exact matches, so the server names must appear as text nodes without the flags
        // in front of them.
        assertTrue(texts.toString(), "Амстердам" in texts && "Франкфурт" in texts)

        // single fails if no clickable node holds the text or if more than one does, so a
        // duplicated row also fails the test.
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
        // The screens.dir system property picks the output folder, with target/screens as the
        // fallback.
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        File(dir, "home-list.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun watchdogReconnectCountsOnlyWhileTheTunnelIsUp() {
        // A watchdog reconnect shows as RECONNECTING only while connected; when disconnected the
        // flag is ignored and the phase is OFF.
        assertEquals(HomePhase.RECONNECTING, homePhase(VpnUiState(ConnectionState.CONNECTED, watchdogReconnecting = true)))
        assertEquals(HomePhase.OFF, homePhase(VpnUiState(ConnectionState.DISCONNECTED, watchdogReconnecting = true)))
    }
}
