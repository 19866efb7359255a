/*
 * Renders the tunnel screen: connection parameters, connect and disconnect controls, a SOCKS5
 * probe and a log view. State comes from three BypassViewModel flows (ui, tunnelState and logs)
 * collected with the lifecycle. Edits go back to the view model through callback objects built
 * around it, so the only local state is each dropdown's expanded flag. The tunnel state decides
 * which controls are enabled. Connect and the chaining switch are locked while Starting or Active,
 * and disconnect and the probe card are available only while Active.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cloud.raldaza.app.ui.viewmodel.BypassViewModel
import cloud.raldaza.app.ui.viewmodel.VpnUiState
import cloud.raldaza.fallback.api.OlcrtcCarrier
import cloud.raldaza.fallback.api.OlcrtcTransport
import cloud.raldaza.fallback.api.TunnelState
import cloud.raldaza.fallback.api.supports

/**
 * Экран обхода: статус тоннеля, параметры подключения, кнопки
 * «Подключить» / «Отключить», проверка SOCKS5 при активном тоннеле и журнал.
 */
@Composable
fun BypassScreen(
    modifier: Modifier = Modifier,
    vpnUiState: VpnUiState,
    onRequestVpnPermission: () -> Boolean,
) {
    // viewModel() returns the instance already held by the nearest ViewModelStoreOwner, so
    // recomposition reuses one BypassViewModel; the factory is only used when none exists yet.
    val viewModel: BypassViewModel = viewModel(factory = BypassViewModel.Factory(LocalContext.current))
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and each
    // new value triggers recomposition.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val tunnelState by viewModel.tunnelState.collectAsStateWithLifecycle()
    val logs by viewModel.logs.collectAsStateWithLifecycle()

    // Both flags are false for Idle, Failed and Stopped, so Connect becomes enabled again after a
    // failure or a stop.
    val isActive = tunnelState is TunnelState.Active
    val isStarting = tunnelState is TunnelState.Starting

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(title = "Обход")
        StatusCard(state = tunnelState)

        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Подключение", style = MaterialTheme.typography.titleSmall)
                // This field has no singleLine, so a long URI wraps. Parsing into the fields below
                // is triggered by the separate button.
                OutlinedTextField(
                    value = ui.rawUri,
                    onValueChange = BypassRawUriSetter(viewModel),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("olcrtc:// URI") },
                    placeholder = { Text("olcrtc://…") },
                )
                OutlinedButton(
                    onClick = BypassParseUriAction(viewModel),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Разобрать URI") }
                // The error line is shown only while parseError is non-null.
                ui.parseError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }

                // Manual editor.
                CarrierDropdown(
                    value = ui.carrier,
                    onChange = BypassCarrierSetter(viewModel),
                )
                // The carrier is passed in so the transport menu can disable transports that
                // carrier does not support.
                TransportDropdown(
                    carrier = ui.carrier,
                    value = ui.transport,
                    onChange = BypassTransportSetter(viewModel),
                )
                // These three fields pass raw text to their setters, and no format check happens
                // in this composable.
                OutlinedTextField(value = ui.roomId, onValueChange = BypassRoomIdSetter(viewModel), modifier = Modifier.fillMaxWidth(), label = { Text("Room ID") }, singleLine = true)
                OutlinedTextField(value = ui.clientId, onValueChange = BypassClientIdSetter(viewModel), modifier = Modifier.fillMaxWidth(), label = { Text("Client ID") }, singleLine = true)
                OutlinedTextField(value = ui.keyHex, onValueChange = BypassKeyHexSetter(viewModel), modifier = Modifier.fillMaxWidth(), label = { Text("Key (hex)") }, singleLine = true)
                // The FPS and batch fields appear only for VP8CHANNEL. Hiding them does not clear
                // ui.vp8Fps or ui.vp8BatchSize.
                if (ui.transport == OlcrtcTransport.VP8CHANNEL) {
                    Text("Параметры vp8channel — должны совпадать с серверными (-vp8-fps / -vp8-batch)", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each field has weight 1f, so the two share the row equally after the 8dp
                        // gap.
                        OutlinedTextField(value = ui.vp8Fps, onValueChange = BypassVp8FpsSetter(viewModel), modifier = Modifier.weight(1f), label = { Text("FPS") }, singleLine = true)
                        OutlinedTextField(value = ui.vp8BatchSize, onValueChange = BypassVp8BatchSizeSetter(viewModel), modifier = Modifier.weight(1f), label = { Text("Batch") }, singleLine = true)
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The switch is locked under the same condition as Connect, so the chaining
                    // choice cannot change while a tunnel is starting or running.
                    Switch(
                        checked = ui.chainThroughVpn,
                        onCheckedChange = BypassChainThroughVpnSetter(viewModel),
                        enabled = !isActive && !isStarting,
                    )
                    Text("Через активный сервер VPN-подписки", fontSize = 13.sp)
                }
                // This is only a warning and Connect stays enabled. In this state connect receives
                // a null server.
                if (ui.chainThroughVpn && vpnUiState.selectedServer == null) {
                    Text(
                        "Сервер не выбран — откройте «Подключения» и выберите.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // If chaining is on and onRequestVpnPermission returns false, the click ends without
            // calling connect. With chaining off, no permission is requested. selectedServer is
            // passed either way and may be null.
            Button(
                onClick = {
                    // Chaining through the VPN needs the VPN permission first.
                    if (ui.chainThroughVpn && !onRequestVpnPermission()) return@Button
                    viewModel.connect(vpnUiState.selectedServer)
                },
                enabled = !isActive && !isStarting,
                modifier = Modifier.weight(1f),
            ) {
                // The spinner shows only while Starting, when the button is already disabled, so
                // it serves purely as progress feedback.
                if (isStarting) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
                Text(if (isStarting) "Подключение…" else "Подключить")
            }
            // Disconnect is enabled only when Active, so a tunnel that is still Starting cannot be
            // stopped from this button.
            OutlinedButton(
                onClick = viewModel::disconnect,
                enabled = isActive,
                modifier = Modifier.weight(1f),
            ) { Text("Отключить") }
        }

        // The probe card exists only while the tunnel is Active.
        if (isActive) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Проверка SOCKS5", style = MaterialTheme.typography.titleSmall)
                    // The button is disabled while socksProbeRunning is true, so a second probe
                    // cannot be started from here until the first one finishes.
                    OutlinedButton(onClick = BypassProbeSocksAction(viewModel), enabled = !ui.socksProbeRunning) {
                        Text(if (ui.socksProbeRunning) "Проверка…" else "Запросить api.ipify.org")
                    }
                    // The result is shown in monospace only when socksProbeResult is non-null.
                    ui.socksProbeResult?.let {
                        Text(it, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }

        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text("Журнал", style = MaterialTheme.typography.titleSmall)
                // An empty log list shows a placeholder instead of an empty card.
                if (logs.isEmpty()) {
                    Text("(пусто)", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                } else {
                    // With 120 entries, takeLast(50) renders entries 71 to 120, oldest first. They
                    // are plain Text rows inside the scrolling Column, not a lazy list.
                    logs.takeLast(50).forEach {
                        Text(it, fontSize = 13.sp, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/**
 * Maps each TunnelState to a title and subtitle. The when is used as an expression, so it must
 * cover every TunnelState case, and a new case needs a branch here.
 */
@Composable
private fun StatusCard(state: TunnelState) {
    // Only Active and Failed produce a subtitle: host:port of the endpoint, or the failure reason.
    val (title, subtitle) = when (state) {
        is TunnelState.Idle -> "Не активен" to ""
        is TunnelState.Starting -> "Подключение…" to ""
        is TunnelState.Active -> "Активен" to "${state.endpoint.host}:${state.endpoint.port}"
        is TunnelState.Failed -> "Ошибка" to state.reason
        is TunnelState.Stopped -> "Остановлен" to ""
    }
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Статус", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // An empty subtitle omits the second line, so a Failed state with an empty reason
            // shows only the title.
            if (subtitle.isNotEmpty()) Text(subtitle, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Read-only anchored menu listing every OlcrtcCarrier by its wire value. Picking one calls
 * onChange and then closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CarrierDropdown(value: OlcrtcCarrier, onChange: (OlcrtcCarrier) -> Unit) {
    // The expanded flag is remembered only in this composition and is not part of the view model
    // state.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // readOnly with a no-op onValueChange means the menu is the only way to change the
        // carrier.
        OutlinedTextField(
            value = value.wire,
            onValueChange = {},
            readOnly = true,
            label = { Text("Carrier") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
                .fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            OlcrtcCarrier.entries.forEach { c ->
                DropdownMenuItem(text = { Text(c.wire) }, onClick = { onChange(c); expanded = false })
            }
        }
    }
}

/**
 * Lists every OlcrtcTransport but disables those the given carrier does not support, and appends a
 * warning to the shown value when the current transport is incompatible.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransportDropdown(carrier: OlcrtcCarrier, value: OlcrtcTransport, onChange: (OlcrtcTransport) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // Changing the carrier does not reset the transport here. For example, a transport that
        // was valid for the old carrier stays selected and gets the warning suffix.
        val supported = carrier.supports(value)
        OutlinedTextField(
            value = value.wire + if (!supported) "  ⚠ несовместимо" else "",
            onValueChange = {},
            readOnly = true,
            label = { Text("Transport") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
                .fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // supports is checked separately for each entry against the carrier passed in.
            OlcrtcTransport.entries.forEach { t ->
                val ok = carrier.supports(t)
                // enabled = ok makes unsupported items unclickable, so onChange only receives
                // transports the current carrier supports.
                DropdownMenuItem(
                    text = { Text(t.wire + if (!ok) " (не поддерживается ${carrier.wire})" else "") },
                    onClick = { onChange(t); expanded = false },
                    enabled = ok,
                )
            }
        }
    }
}
