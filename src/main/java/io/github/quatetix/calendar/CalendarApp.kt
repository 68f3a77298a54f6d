package io.github.quatetix.calendar

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun CalendarApp(initialContext: Context? = null) {
    // An explicitly passed context wins; otherwise the composition's context is used.
    val context = initialContext ?: androidx.compose.ui.platform.LocalContext.current
    // The manager and model are rebuilt only when the context changes, and the model refreshes
    // once as soon as it is created.
    val manager = remember(context) { CalendarManager(context) }
    val model = remember(manager) { CalendarModel(manager).also { it.refresh() } }
    val permissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The callback refreshes whatever the user granted or denied, so the model reloads with
        // the permissions it ended up with.
        model.refresh()
    }
    // This runs once per composition entry. It prompts only when permissions are missing and no
    // prompt has been shown before. In every other case it just refreshes.
    LaunchedEffect(Unit) {
        val missing = manager.missingPermissions()
        if (missing.isEmpty()) {
            model.refresh()
        } else if (manager.hasPrompted) {
            model.refresh()
        } else {
            // The flag is set before launching, so a later entry into this effect refreshes
            // instead of prompting again.
            manager.hasPrompted = true
            permissionLauncher.launch(missing)
        }
    }
    val retainScrimActivity = rememberAplusRetainScrimActivity()
    AuroraTheme(retainScrimActivity = retainScrimActivity, initialContext = context) {
        // These overlay flags use plain remember, so they reset when the activity is recreated.
        // The bottom tab below is saveable and survives.
        var openEvent by remember { mutableStateOf<EventItem?>(null) }
        var creating by remember { mutableStateOf(false) }
        var showSettings by remember { mutableStateOf(false) }
        var showSearch by remember { mutableStateOf(false) }
        var showViewMenu by remember { mutableStateOf(false) }
        var selectedBottomTab by rememberSaveable { mutableIntStateOf(0) }
        // Back returns to the first tab only while no editor, search, settings or event detail is
        // open. Otherwise those overlays handle back themselves.
        BackHandler(enabled = !creating && !showSearch && !showSettings && openEvent == null && selectedBottomTab != 0) {
            selectedBottomTab = 0
        }
        val settingsStorage = rememberSettingsStorage()
        // Settings are loaded from storage once and kept across recreation through
        // SettingsMapSaver. A different storage instance reloads them.
        var settings by rememberSaveable(settingsStorage, stateSaver = SettingsMapSaver) {
            mutableStateOf(SettingsStore.load(settingsStorage))
        }
        val snackbars = remember { SnackbarHostState() }
        val snackbarScope = androidx.compose.runtime.rememberCoroutineScope()
        val tonalButtonColors = androidx.compose.material3.ButtonDefaults.filledTonalButtonColors()
        androidx.compose.material3.Scaffold(
            topBar = {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    androidx.compose.foundation.layout.Box {
                        androidx.compose.material3.TextButton(
                            onClick = { showViewMenu = true },
                            modifier = androidx.compose.ui.Modifier.testTag("view-menu"),
                            colors = tonalButtonColors,
                        ) { Text(stringResource(R.string.calendar_action_views)) }
                        androidx.compose.material3.DropdownMenu(
                            expanded = showViewMenu,
                            onDismissRequest = { showViewMenu = false },
                        ) {
                            // The first value of each pair is the key passed to model.view. The
                            // second is only the menu label.
                            listOf("month" to "Month", "expanded" to "Month with events", "day" to "Day", "two_day" to "Two days", "agenda" to "Agenda", "year" to "Year").forEach { (key, label) ->
                                androidx.compose.material3.DropdownMenuItem(
                                    text = { Text(label) },
                                    onClick = {
                                        model.view(key); showViewMenu = false
                                    },
                                )
                            }
                        }
                    }
                    androidx.compose.material3.TextButton(
                        onClick = { showSearch = true },
                        modifier = androidx.compose.ui.Modifier.size(48.dp).semantics { contentDescription = "Search events" },
                        colors = tonalButtonColors,
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
                    ) { Text(stringResource(R.string.calendar_action_search)) }
                    // Adding is disabled unless at least one calendar is writable.
                    androidx.compose.material3.TextButton(
                        onClick = {
                            creating = true
                            selectedBottomTab = 10
                        },
                        enabled = model.calendars.any { it.writable },
                        modifier = androidx.compose.ui.Modifier.size(48.dp).testTag("add-event").semantics { contentDescription = "Add event" },
                        colors = tonalButtonColors,
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
                    ) { Text("+") }
                    io.github.quatetix.shared.settings.SettingsButton(
                        onClick = { showSettings = true },
                        modifier = androidx.compose.ui.Modifier.testTag("settings"),
                    )
                }
            },
            bottomBar = {
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                ) {
                    androidx.compose.material3.HorizontalDivider(
                        modifier = androidx.compose.ui.Modifier.testTag("calendar-bottom-divider"),
                    )
                    PrimaryTabRow(
                        selectedTabIndex = selectedBottomTab,
                        divider = {},
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = MaterialTheme.colorScheme.primary,
                        modifier = androidx.compose.ui.Modifier.testTag("calendar-bottom-tabs"),
                    ) {
                        // Tapping the already selected first tab jumps to today. Tapping it from
                        // another tab only selects it.
                        Tab(
                            selected = selectedBottomTab == 0,
                            onClick = {
                                if (selectedBottomTab == 0) {
                                    snackbarScope.launch { model.jumpToToday() }
                                } else {
                                    selectedBottomTab = 0
                                }
                            },
                            modifier = androidx.compose.ui.Modifier.testTag("calendar-bottom-tab-0"),
                            text = { Text(stringResource(R.string.calendar_tab_now)) },
                            selectedContentColor = MaterialTheme.colorScheme.primary,
                            unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // These tabs take indices 1 and 2 after the fixed first tab. The tag
                        // string also serves as the symbol model name.
                        listOf(stringResource(R.string.calendar_tab_upcoming) to "upcoming", stringResource(R.string.calendar_tab_agenda) to "agenda").forEachIndexed { index, (label, testTag) ->
                            val tabIndex = index + 1
                            val selected = selectedBottomTab == tabIndex
                            // The same size is used for the symbol box and the fallback minimum:
                            // 58×20 for the first of these tabs and 38×20 for the second.
                            val fallbackTab = if (index == 0) Offset(58f, 20f) else Offset(38f, 20f)
                            Tab(
                                selected = selected,
                                onClick = {
                                    if (selected && index == 1) {
                                        snackbarScope.launch { model.setView("agenda") }
                                    } else {
                                        selectedBottomTab = tabIndex
                                    }
                                },
                                modifier = androidx.compose.ui.Modifier.testTag("calendar-bottom-tab-$tabIndex"),
                                text = {
                                    androidx.compose.foundation.layout.Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        AuroraSymbol(
                                            model = testTag,
                                            contentDescription = null,
                                            modifier = androidx.compose.ui.Modifier.padding(end = 8.dp).size(width = fallbackTab.x.dp, height = fallbackTab.y.dp),
                                            tint = MaterialTheme.colorScheme.primary,
                                            fallback = { Text(label, maxLines = 1) },
                                            fallbackMinSize = fallbackTab,
                                        )
                                        Text(label, maxLines = 1)
                                    }
                                },
                                selectedContentColor = MaterialTheme.colorScheme.primary,
                                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbars) },
        ) { padding ->
            androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(padding)) {
                CalendarContent(model, settings, onOpenEvent = { openEvent = it }, onAddEvent = { creating = true })
            }
        }
        // defaultCalendarId is the preferred calendar only if that calendar is listed and
        // writable, and null otherwise. On save the editor closes first. The model is then
        // refreshed with a seed from the saved event and jumps to its start before the snackbar
        // shows.
        if (creating) {
            EventEditor(
                manager = manager,
                calendars = model.calendars,
                defaultCalendarId = model.preferred?.id?.takeIf { id -> model.calendars.any { it.id == id && it.writable } },
                onDismiss = { creating = false },
                onSnackbar = { message -> snackbarScope.launch { snackbars.showSnackbar(message) } },
                onSaved = {
                    creating = false
                    model.refresh(calendarRefreshSeed(it))
                    model.jumpToEvent(it.start)
                    snackbarScope.launch { snackbars.showSnackbar("Event added") }
                },
            )
        }
        // At most the first six events are shown, each as its own group titled "Results".
        if (showSearch) {
            io.github.quatetix.shared.search.AuroraExpressiveSearchBar(
                query = model.query,
                onQueryChange = { model.query = it },
                expanded = showSearch,
                onExpandedChange = { showSearch = it },
                onSearch = { model.query = it },
                onClear = { model.query = "" },
                searchResults = model.events.take(6).map { event ->
                    io.github.quatetix.shared.search.AuroraSearchResultGroup(
                        title = "Results",
                        results = listOf(
                            io.github.quatetix.shared.search.AuroraSearchResult(
                                id = event.id.toString(),
                                title = event.title,
                                subtitle = timeLabel(event, settings),
                                onClick = {
                                    showSearch = false
                                    snackbarScope.launch {
                                        // Search has already been closed above. The event is
                                        // opened from the coroutine once the click handler has
                                        // returned.
                                        openEvent = event
                                    }
                                },
                            ),
                        ),
                    )
                },
                recentSearches = listOf("Today", "Upcoming"),
                placeholder = stringResource(R.string.calendar_search_events_and_locations),
            )
        }
        // Settings edits are applied only through onSettingsChange, which replaces the saveable
        // settings state.
        if (showSettings) EventSettings(model, manager, settingsStorage, settings, onSettingsChange = { settings = it }, onDismiss = { showSettings = false })
        // The detail sheet appears only while the label call returns an event. A linked event that
        // has the invitation's own id clears openEvent unless the invitation was accepted, and
        // that closes the sheet.
        invitationDecisionLabel({ openEvent }) { event -> openEvent = event }?.let { invitation ->
            EventDetail(
                model = model,
                event = invitation,
                settings = settings,
                onDismiss = { openEvent = null },
                onOpenLinkedEvent = { linked -> openEvent = linked.takeIf { invitation.accepted || it.id != invitation.id } },
                onSnackbar = { message -> snackbarScope.launch { snackbars.showSnackbar(message) } },
            )
        }
    }
}
