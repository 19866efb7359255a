/*
 * Drives the real SettingsScreen, wired to a VpnViewModel, an UpdateViewModel and an
 * AppRoutingViewModel on the Robolectric application, through taps and text input. It checks the
 * effects in view-model state, shared preferences, local HTTP servers and the shown text. settings
 * builds the activity, tapText and type act on it, and awaitTexts idles until background work
 * shows its result. Each test first opens the section it needs by tapping its label, so labels and
 * field order matter.
 */
package cloud.raldaza.app.ui.screen

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import cloud.raldaza.app.data.DeviceIdentity
import cloud.raldaza.app.data.repository.SplitTunnelMode
import cloud.raldaza.app.ui.viewmodel.AddSubscriptionFlow
import cloud.raldaza.app.ui.viewmodel.AppRoutingViewModel
import cloud.raldaza.app.ui.viewmodel.UpdateViewModel
import cloud.raldaza.app.ui.viewmodel.VpnUiState
import cloud.raldaza.app.ui.viewmodel.VpnViewModel
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.Loopback
import cloud.raldaza.app.vpn.Loopback.url
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The tall window keeps the whole settings column inside the window, where the taps' touch events
 * can land.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp-mdpi")
class SettingsScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The screen and the assertions share this view model, so state changes made through the UI
     * can be read back directly.
     */
    private val vm = VpnViewModel(app)

    @After
    fun finish() = finishComposeActivities()

    /** SettingsScreen in an activity, wired to the view models as RaldazaCloudApp wires it. */
    private fun settings(): ComponentActivity {
        val updates = UpdateViewModel(app)
        val routing = AppRoutingViewModel(app)
        return composeActivity {
            // The screen follows the view model's state flow, so a setter call recomposes it with
            // the new values.
            val ui by vm.uiState.collectAsState()
            SettingsScreen(
                SettingsState(
                    ui.autoPingOnStart, ui.resolveExitOnPing, ui.checkUrl, ui.dnsOverride, ui.mixSystemDnsIntoXdns,
                    ui.developerModeEnabled, ui.speedUnit, ui.showTrafficGraph, ui.reconnectPriority,
                    homePhase(ui), ui.sessionStartedAtRealtime,
                ),
                updates, routing,
                vm::setAutoPingOnStart, vm::setResolveExitOnPing, vm::setCheckUrl, vm::setDnsOverride,
                vm::setMixSystemDnsIntoXdns, vm::setDeveloperModeEnabled, vm::setSpeedUnit, vm::setShowTrafficGraph,
                vm::setReconnectPriority, {}, {}, {}, Modifier.fillMaxSize(), false, 0.dp,
            )
        }
    }

    /** Types into the [n]-th text field, as the keyboard's input connection does. */
    private fun ComponentActivity.type(n: Int, text: String) {
        // n counts the nodes that accept SetText in tree order, so the index depends on which
        // fields the open section shows.
        val field = nodes(findComposeRoot(window.decorView)).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[n]
        // This replaces the field's entire text in one step.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    @Test
    fun eachSwitchChangesUiStateAndPersists() {
        val before = vm.uiState.value
        val activity = settings()
        listOf("Пинг при запуске", "Страна выхода при пинге", "График скорости", "Режим разработчика").forEach(activity::tapText)
        // The fifth switch sits under the Дополнительно section, which has to be opened first.
        activity.tapText("Дополнительно")
        activity.tapText("Системный DNS в xDNS")

        val flipped: (VpnUiState) -> List<Boolean> = {
            listOf(it.autoPingOnStart, it.resolveExitOnPing, it.showTrafficGraph, it.developerModeEnabled, it.mixSystemDnsIntoXdns)
        }
        val expected = flipped(before).map { !it }
        assertEquals(expected, flipped(vm.uiState.value))
        // A fresh VpnViewModel reads the same flipped values, which shows each setter persisted
        // its value rather than only changing memory.
        assertEquals(expected, flipped(VpnViewModel(app).uiState.value))
    }

    @Test
    fun checkUrlReportsLoopbackServerAndClosedPort() {
        val server = Loopback.http()
        // The URL is set through the view model before the screen exists, so the field starts with
        // the loopback URL.
        vm.setCheckUrl(server.url("/generate_204"))
        val activity = settings()
        activity.tapText("Дополнительно")
        activity.tapText("Проверить")
        activity.awaitTexts { seen -> seen.any { it.startsWith("Отвечает · ") } }
        server.stop(0)

        // Field 0 in the Дополнительно section is the check URL; a free port with nothing
        // listening should make the check fail.
        activity.type(0, "http://127.0.0.1:${Loopback.freePort()}/generate_204")
        activity.tapText("Проверить")
        activity.awaitTexts { "Не отвечает" in it }
    }

    @Test
    fun manualModeAndTickedAppAreSavedInSplitTunnel() {
        val pkg = "org.example.bank"
        // Installs a package with a visible label in the shadow package manager, so the app list
        // has an entry to tick.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Пример Банк" }
            },
        )
        val activity = settings()
        activity.tapText("Приложения")
        activity.tapText("Через VPN только")
        activity.tapText("Выбрать вручную")
        activity.awaitTexts { "Пример Банк" in it }
        activity.tapText("Пример Банк")

        val prefs = app.getSharedPreferences("split_tunnel", Context.MODE_PRIVATE)
        // The taps alone write both the mode and the ticked package to the split_tunnel
        // preferences.
        assertEquals(SplitTunnelMode.ONLY_SELECTED.name, prefs.getString("mode", null))
        assertEquals(setOf(pkg), prefs.getStringSet("selected_packages", null))
    }

    @Test
    fun logsPageShowsALineWrittenToCoreLogStore() {
        CoreLogStore.append("Проверочная строка журнала")
        val activity = settings()
        activity.tapText("Журнал")
        // The shown line has something in front of the text, so the match is on its ending, space
        // included.
        activity.awaitTexts { seen -> seen.any { it.endsWith(" Проверочная строка журнала") } }
        activity.tapText("Очистить")
        activity.awaitTexts { "Журнал пуст" in it }
    }

    @Test
    fun deviceIdIsSavedAndSentWithTheNextSubscriptionAndAnInvalidOneIsRefused() {
        var sentHwid: String? = null
        // Port 0 lets the system pick a free port; the handler records the x-hwid header and
        // answers with a one-server subscription.
        val panel = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                sentHwid = ex.requestHeaders.getFirst("x-hwid")
                val body = "vless://00000000-0000-4000-8000-000000000001@127.0.0.1:1?type=tcp&security=none#A".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val activity = settings()
        activity.tapText("Дополнительно")
        // Field 2 of the Дополнительно section is the device identifier.
        activity.type(2, "my-phone-0001")
        activity.tapText("Сохранить идентификатор")
        activity.type(2, "коротко")
        activity.tapText("Сохранить идентификатор")
        // The short value is refused with a message, and the saved identifier stays the first one.
        activity.awaitTexts { seen -> seen.any { it.startsWith("Не сохранён") } }
        assertEquals("my-phone-0001", DeviceIdentity.hwid.value)

        vm.addSubscription(panel.url("/sub"))
        // addSubscription works in the background, so the looper is idled until the flow leaves
        // LOADING before checking what the panel received.
        while (vm.uiState.value.addFlow.status == AddSubscriptionFlow.Status.LOADING) idle(50)
        assertEquals("my-phone-0001", sentHwid)
        panel.stop(0)
    }

    @Test
    fun bypassPageParsesAGoodUriAndShowsTheErrorForABadOne() {
        // Developer mode is enabled before the screen is built, so the developer section is shown.
        vm.setDeveloperModeEnabled(true)
        val activity = settings()
        activity.tapText("Для разработчика")
        activity.tapText("Обход")
        // A 64-character hex key, the length the parser requires.
        val key = "0123456789abcdef".repeat(4)
        activity.type(0, "olcrtc://jazz?vp8channel<vp8-fps=30&vp8-batch=16>@room-7#$key%client-9")
        activity.tapText("Разобрать URI")
        val fields = nodes(findComposeRoot(activity.window.decorView))
            .mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }
        // EditableText holds what each field shows after parsing, so every part of the URI,
        // including the vp8 options 30 and 16, must appear in some field.
        assertTrue(fields.toString(), fields.containsAll(listOf("jazz", "vp8channel", "room-7", "client-9", key, "30", "16")))

        activity.type(0, "olcrtc://jazz?datachannel@room#abcd%client")
        activity.tapText("Разобрать URI")
        // A four-character key makes the parser error appear as text.
        activity.awaitTexts { "keyHex must be 64 hex chars, got 4" in it }
    }
}
