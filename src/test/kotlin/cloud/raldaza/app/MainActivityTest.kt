/*
 * Drives the whole app through AppHost against loopback servers. One test launches the app bare,
 * checks the home screen and saves a screenshot. The other adds a subscription, refreshes it,
 * connects, reconnects and opens the details screen.
 */
package cloud.raldaza.app

import androidx.lifecycle.ViewModelProvider
import cloud.raldaza.app.ui.viewmodel.VpnViewModel
import cloud.raldaza.app.vpn.Loopback
import cloud.raldaza.app.vpn.Loopback.url
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.stubs.ShadowVpnServiceBuilder
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import java.util.Base64

/**
 * NATIVE graphics mode is needed for the PixelCopy screenshots, and the VPN builder shadow is
 * registered for every test here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi", shadows = [ShadowVpnServiceBuilder::class])
class MainActivityTest {

    @Test
    fun launchShowsHomeWithMainCapsule() {
        val host = AppHost.launch()
        assertTrue(host.texts().toString(), "Подключить" in host.texts() && "VPN выключен" in host.texts())
        host.screenshot("home")
    }

    @Test
    fun addSubscriptionConnectDisconnectAndDetails(): Unit = Loopback.VlessServer().use { server ->
        val body = Base64.getEncoder().encodeToString(
            "vless://${server.uuid}@127.0.0.1:${server.port}?type=tcp&security=none#Петля\nvless://${server.uuid}@127.0.0.1:1#Мёртвый"
                .toByteArray()
        )
        val panel = Loopback.http(body)
        val site = Loopback.http()
        // commit writes check_url synchronously, pointing it at a local HTTP server, before
        // AppHost.launch runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("vpn_settings", Context.MODE_PRIVATE)
            .edit().putString("check_url", site.url()).commit()
        ShadowVpnService.setPrepareResult(null) // согласие на VPN уже дано
        val host = AppHost.launch()

        host.tap("Добавить подписку")
        host.tap("Добавить")
        // Pressing add with an empty field must first show the blank-link error.
        host.waitFor("blank-link error") { "Вставьте ссылку на подписку" in host.texts() }
        host.tap("Понятно")

        host.tap("Добавить подписку")
        host.type(panel.url("/sub"))
        host.tap("Добавить")
        host.waitFor("subscription added") { host.texts().any { "2 сервера" in it } }
        host.tap("Супер!")
        host.tap("Все серверы")
        host.waitFor("servers listed") { "Петля" in host.texts() && "Мёртвый" in host.texts() }
        // Отметка обновления подписки уходит из состояния, когда её 3 с истекли.
        val vm = ViewModelProvider(host.activity)[VpnViewModel::class.java]
        host.tap("Действия с подпиской")
        host.tap("Обновить")
        // The refresh outcome must first appear in the view model state and then leave it.
        host.waitFor("refresh outcome") { vm.uiState.value.refreshOutcomes.isNotEmpty() }
        host.waitFor("refresh outcome consumed") { vm.uiState.value.refreshOutcomes.isEmpty() }

        host.tap("Петля")
        host.tap("Готово")
        host.tap("Подключить")
        host.waitFor("connected") { "Отключить" in host.texts() }
        host.screenshot("connected")
        host.tap("Отключить")
        host.waitFor("disconnected") { "Подключить" in host.texts() }
        // Сразу снова: новый запуск доходит до нового экземпляра службы, сервер тот же.
        host.tap("Подключить")
        // Connecting right after a disconnect must reach Connected with the same server, checked
        // through the controller state rather than the screen.
        host.waitFor("connected again") { "Отключить" in host.texts() }
        val state = VpnControllerHolder.get(host.activity).state.value
        assertEquals("Петля", (state as VpnState.Connected).server.name)
        host.tap("Включён")
        host.waitFor("details") { "Место выхода" in host.texts() && "Петля" in host.texts() }
        host.activity.onBackPressedDispatcher.onBackPressed()
        host.settle()
        host.tap("Отключить")
        host.waitFor("disconnected") { "Подключить" in host.texts() }
        // The HTTP servers are stopped explicitly; use closes the VlessServer.
        panel.stop(0)
        site.stop(0)
    }
}
