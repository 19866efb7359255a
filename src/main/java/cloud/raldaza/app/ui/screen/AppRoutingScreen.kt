/*
 * Draws the per-app routing section as one composable that switches between sub-pages, plus the
 * row composables it uses. Displayed data comes from AppRoutingViewModel's uiState. Every mode
 * change, toggle, rename, create, copy, delete and search edit goes straight to the view model.
 * Locally the screen keeps only navigation (page and setId) and the set name while it is being
 * edited. The two LazyColumns get their item content, keys and content types from helper objects
 * built from the same app list.
 */
package cloud.raldaza.app.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cloud.raldaza.app.R
import cloud.raldaza.app.data.repository.AppRuleSet
import cloud.raldaza.app.data.repository.PresetRuleSets
import cloud.raldaza.app.data.repository.SplitTunnelMode
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.SkySurface2
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyFgSubtle
import cloud.raldaza.app.ui.theme.skyInk
import cloud.raldaza.app.ui.theme.skyLineStrong
import cloud.raldaza.app.ui.theme.skySwitchKnobOff
import cloud.raldaza.app.ui.util.pluralCount
import cloud.raldaza.app.ui.viewmodel.AppRoutingViewModel
import cloud.raldaza.app.ui.viewmodel.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A short alias for the object that holds the composable slot lambdas used below: chevrons,
 * placeholders and the search icon.
 */
private val Slots = AppRoutingScreenSlots

// Маршрутизация приложений: режим, готовые и свои наборы, ручной выбор. Изменения сохраняются
// сразу; при идущей сессии предлагается «Применить» (переподключение через [onConnect]).
@Composable
internal fun AppRoutingScreen(
    viewModel: AppRoutingViewModel,
    onConnect: () -> Unit,
    bottomInset: Dp,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and picks
    // up the latest state when it resumes.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Both navigation values are saveable, so the open sub-page and selected set survive
    // configuration changes.
    var page by rememberSaveable { mutableStateOf(AppsSubScreen.PRESETS) }
    var setId by rememberSaveable { mutableStateOf<String?>(null) }
    // Back is handled only away from PRESETS. CUSTOM_EDIT goes back to CUSTOM, and every other
    // sub-page goes back to PRESETS. On PRESETS the back press passes on to outer handlers. A copy
    // opened from a preset detail therefore goes back to CUSTOM, not to that preset.
    BackHandler(enabled = page != AppsSubScreen.PRESETS) {
        page = if (page == AppsSubScreen.CUSTOM_EDIT) AppsSubScreen.CUSTOM else AppsSubScreen.PRESETS
    }
    // Sets the selected set and the page in one click handler. Passing null clears the selection,
    // which the delete button does.
    val openSet = { id: String?, to: AppsSubScreen ->
        setId = id
        page = to
    }
    // The set is looked up again from the current state on each recomposition. If the id is
    // unknown or the set was deleted, this gives null, and the detail and edit pages then draw
    // nothing instead of navigating away.
    val set = setId?.let { state.ruleSetById(it) }
    when (page) {
        AppsSubScreen.PRESETS -> Column(modifier = pageModifier(bottomInset)) {
            PageTitle("Приложения")
            // The banner appears only while the view model reports unapplied changes. The Apply
            // button calls onConnect to reconnect.
            if (state.hasUnappliedChanges) {
                Column(modifier = Modifier.card().padding(vertical = 12.dp)) {
                    Text("Правила изменены. Они заработают после переподключения.", color = SkyFg, fontSize = 14.sp)
                    SkyPrimaryButton("Применить", onConnect, Modifier.fillMaxWidth().padding(top = 10.dp), height = 44.dp)
                }
            }
            SectionLabel("Режим")
            Column(modifier = Modifier.card()) {
                // The two rows act as a radio pair. Each one is selected when state.mode equals
                // its value, and a tap only calls setMode.
                ChoiceRow("Всегда без VPN", "Выбранные приложения идут мимо VPN", state.mode == SplitTunnelMode.BYPASS_SELECTED) {
                    viewModel.setMode(SplitTunnelMode.BYPASS_SELECTED)
                }
                ChoiceRow("Через VPN только", "Через VPN идут только выбранные приложения", state.mode == SplitTunnelMode.ONLY_SELECTED) {
                    viewModel.setMode(SplitTunnelMode.ONLY_SELECTED)
                }
            }
            SectionLabel("Готовые наборы")
            Column(modifier = Modifier.card()) {
                // A preset counts as on when its id is in enabledSetIds. Tapping the row opens its
                // detail page, and the switch toggles it in place.
                PresetRuleSets.all.forEach { preset ->
                    SetRow(preset, preset.id in state.enabledSetIds, { viewModel.setRuleSetEnabled(preset.id, it) }, { openSet(preset.id, AppsSubScreen.PRESET_DETAIL) }, Slots.presetSetChevron)
                }
            }
            Column(modifier = Modifier.card()) {
                SheetRow("Свои наборы", { page = AppsSubScreen.CUSTOM }, trailing = Slots.customSetsChevron)
                SheetRow("Выбрать вручную", { page = AppsSubScreen.MANUAL }, trailing = Slots.manualAppsChevron)
            }
        }
        // When set is null, this branch composes nothing, and Back still returns to PRESETS.
        AppsSubScreen.PRESET_DETAIL -> if (set != null) Column(modifier = pageModifier(bottomInset)) {
            PageTitle(set.name)
            if (set.description.isNotBlank()) Text(set.description, color = skyFgMuted, fontSize = 14.sp)
            Column(modifier = Modifier.card()) {
                // This switch writes through the same setRuleSetEnabled call as the switch on the
                // list row, so the two stay in step.
                SwitchRow("Набор включён", null, set.id in state.enabledSetIds) { viewModel.setRuleSetEnabled(set.id, it) }
            }
            // duplicateSet may return null, and then nothing navigates. Otherwise the new copy
            // opens in the editor.
            SkyGhostButton(
                "Сделать свой на его основе",
                { viewModel.duplicateSet(set.id)?.let { openSet(it, AppsSubScreen.CUSTOM_EDIT) } },
                Modifier.fillMaxWidth().padding(top = 12.dp), height = 44.dp,
            )
            SectionLabel(pluralCount(set.apps.size, "приложение", "приложения", "приложений"))
            Column(modifier = Modifier.card().padding(vertical = 8.dp)) {
                set.apps.forEach { app ->
                    Text(app.label, color = SkyFg, fontSize = 15.sp)
                    Text(app.packageName, modifier = Modifier.padding(bottom = 6.dp), color = skyFgSubtle, fontSize = 12.sp)
                }
            }
        }
        AppsSubScreen.CUSTOM -> Column(modifier = pageModifier(bottomInset)) {
            PageTitle("Свои наборы")
            // createCustomSet returns the new set's id, which opens straight away in the editor.
            SkyPrimaryButton("Создать набор", { openSet(viewModel.createCustomSet(), AppsSubScreen.CUSTOM_EDIT) }, Modifier.fillMaxWidth(), height = 44.dp)
            if (state.customSets.isEmpty()) {
                Text("Своих наборов пока нет", modifier = Modifier.padding(top = 16.dp), color = skyFgSubtle, fontSize = 14.sp)
            } else {
                Column(modifier = Modifier.card()) {
                    state.customSets.forEach { custom ->
                        SetRow(custom, custom.id in state.enabledSetIds, { viewModel.setRuleSetEnabled(custom.id, it) }, { openSet(custom.id, AppsSubScreen.CUSTOM_EDIT) }, Slots.customSetChevron)
                    }
                }
            }
        }
        // fillMaxSize gives this column a bounded height, so the list below can take the remaining
        // space with weight(1f).
        AppsSubScreen.CUSTOM_EDIT -> if (set != null) Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // The name is held locally so the text field doesn't depend on the view model echoing
            // each rename back. It is keyed on set.id, so opening another set, for example a new
            // copy, resets it to that set's name.
            var name by remember(set.id) { mutableStateOf(set.name) }
            PageTitle("Набор")
            // Every keystroke calls renameCustomSet, including edits that leave the field empty.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; viewModel.renameCustomSet(set.id, it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = Slots.setNamePlaceholder,
                singleLine = true,
            )
            Row(modifier = Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SkyGhostButton("Копия", { viewModel.duplicateSet(set.id)?.let { openSet(it, AppsSubScreen.CUSTOM_EDIT) } }, Modifier.weight(1f), height = 44.dp)
                // Delete first, then clear setId and go back to CUSTOM, so the edit page is not
                // left pointing at a removed set.
                SkyGhostButton("Удалить", { viewModel.deleteCustomSet(set.id); openSet(null, AppsSubScreen.CUSTOM) }, Modifier.weight(1f), height = 44.dp)
            }
            val apps = state.apps
            // Item content, keys and content types all receive the same apps list, so the index
            // passed to items refers to the same app in each. Keys come from package names.
            val content = CustomSetItemContent(apps, set.packages, viewModel::toggleCustomSetPackage, set)
            // weight(1f) lets the list fill the height left under the controls. The bottom inset
            // is applied as padding inside that space.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(bottom = bottomInset)) {
                items(
                    apps.size,
                    key = CustomSetItemKey<InstalledApp>({ it.packageName }, apps),
                    contentType = CustomSetContentType(CustomSetDefaultContentType, apps),
                ) { content(this, it) }
            }
        }
        AppsSubScreen.MANUAL -> Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            PageTitle("Выбрать вручную")
            // The hint follows the current mode: in ONLY_SELECTED it says checked apps are the
            // only ones that use the VPN, otherwise it says they bypass it.
            Text(
                if (state.mode == SplitTunnelMode.ONLY_SELECTED) "Через VPN пойдут только отмеченные приложения"
                else "Отмеченные приложения пойдут мимо VPN",
                color = skyFgMuted, fontSize = 14.sp,
            )
            OutlinedTextField(
                value = state.query,
                onValueChange = QueryChangeHandler(viewModel),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                placeholder = Slots.appSearchPlaceholder,
                leadingIcon = Slots.appSearchIcon,
                singleLine = true,
            )
            // The clear-selection row appears only when something is selected, and its label shows
            // the count.
            if (state.selectedPackages.isNotEmpty()) {
                SheetRow("Снять выбор (${state.selectedPackages.size})", viewModel::clearSelection, color = skyAccent)
            }
            // The spinner shows while apps are loading. The list below still draws whatever
            // filteredApps holds at that moment.
            if (state.isLoading) {
                Row(modifier = Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    InlineSpinner(color = skyAccent)
                    Text("Загружаем приложения…", modifier = Modifier.padding(start = 10.dp), color = skyFgMuted, fontSize = 14.sp)
                }
            }
            // remember(state) computes filteredApps again only when a state that is not equal
            // arrives. Otherwise it returns the cached list.
            val apps = remember(state) { state.filteredApps }
            val content = ManualAppsItemContent(apps, state, state.setCoveredPackages, viewModel)
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(bottom = bottomInset)) {
                items(
                    apps.size,
                    key = ManualAppsItemKey<InstalledApp>({ it.packageName }, apps),
                    contentType = ManualAppsContentType(ManualAppsDefaultContentType, apps),
                ) { content(this, it) }
            }
        }
    }
}

// Набор в списке: имя и число приложений, переключатель и переход к набору.
@Composable
private fun SetRow(
    set: AppRuleSet,
    enabled: Boolean,
    onEnabled: (Boolean) -> Unit,
    onOpen: () -> Unit,
    chevron: @Composable RowScope.() -> Unit,
) {
    // The whole row opens the set. The Switch handles taps on itself, so those taps toggle the set
    // without opening it.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onOpen).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the remaining width, which keeps the switch and chevron at the
        // end. A long name is cut with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(set.name, color = SkyFg, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(pluralCount(set.apps.size, "приложение", "приложения", "приложений"), color = skyFgMuted, fontSize = 13.sp)
        }
        Switch(
            checked = enabled,
            onCheckedChange = onEnabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = skyInk, checkedTrackColor = skyAccent, checkedBorderColor = skyAccent,
                uncheckedThumbColor = skySwitchKnobOff, uncheckedTrackColor = SkySurface2, uncheckedBorderColor = skyLineStrong,
            ),
        )
        Spacer(modifier = Modifier.width(8.dp))
        chevron()
    }
}

// Приложение в списке: значок, имя, пакет (или пометка набора) и отметка.
@Composable
internal fun AppRow(app: InstalledApp, selected: Boolean, inRuleSet: Boolean = false, onToggle: () -> Unit) {
    // The icon starts as null and loads on the IO dispatcher. The load is keyed on app.iconPath,
    // so it runs again only when that path changes. If the load returns null, the placeholder
    // stays.
    val icon by produceState<ImageBitmap?>(null, app.iconPath) { value = withContext(Dispatchers.IO) { loadAppIcon(app) } }
    // toggleable makes the whole row a single checkbox control. onToggle ignores the new value it
    // is given and leaves the flip to the caller.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(12.dp))
            .toggleable(selected, role = Role.Checkbox) { onToggle() }.padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val bitmap = icon
        // The placeholder is also 36dp, so the row doesn't shift when the icon arrives.
        if (bitmap != null) Image(bitmap, contentDescription = null, modifier = Modifier.size(36.dp))
        else Box(modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(SkySurface2))
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(app.label, color = SkyFg, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When the package is already covered by a set, its package name is replaced with an
            // "already in a set" note in the accent colour.
            Text(
                if (inRuleSet) "Уже в наборе" else app.packageName,
                color = if (inRuleSet) skyAccent else skyFgSubtle, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // An unselected app shows an empty 22dp ring the same size as the check icon, so the row
        // width stays the same.
        if (selected) {
            Icon(painterResource(R.drawable.ic_line_circle_check), contentDescription = null, modifier = Modifier.size(22.dp), tint = skyAccent)
        } else {
            Box(modifier = Modifier.size(22.dp).border(2.dp, skyLineStrong, CircleShape))
        }
    }
}
