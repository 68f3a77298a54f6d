/*
 * Draws the calendar's account and sync settings screen, which switches between a list of
 * configured CalDAV accounts and a form for connecting an account or re-entering its password. The
 * form's field values are held in composable state, and every action is handed to CalendarModel
 * through connectAccount, cancelConnect, clearError, syncNow, cancelSync and configureAccount.
 * Which controls are enabled is decided on each recomposition from model.accountBusy, model.error
 * and model.syncState. Back navigation, from either the header or the system, goes through one
 * local function, which leaves the form first and closes the screen only from the list.
 */
package io.github.quatetix.calendar

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsHeader
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Shows the form when adding is true and the account list otherwise; close is invoked only when
 * the user navigates back from the list.
 */
@Composable
fun AccountsScreen(model: CalendarModel, close: () -> Unit) {
    // These flags together choose the mode: adding alone is the blank connect form, and adding
    // plus editing is the password-update form, where only the password field can be changed.
    var adding by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf(false) }
    // The non-secret field values use rememberSaveable, so a half-filled form survives
    // configuration changes such as rotation.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var endpoint by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    // The password is kept only in memory and never saved with the instance state.
    var password by remember { mutableStateOf("") }
    // Both branches clear the password, cancel any pending connect and drop the model error, so no
    // secret or stale message carries over. Only the list branch calls close, so back from the
    // form returns to the list first. The editing flag is left as it is here, because the Add
    // account action resets it before the form is shown again.
    fun back() {
        if (adding) {
            adding = false
            password = ""
            model.cancelConnect()
            model.clearError()
        } else {
            password = ""
            model.cancelConnect()
            model.clearError()
            close()
        }
    }
    // System back is routed to the same function as the header's back action, so both paths do the
    // same cleanup.
    BackHandler { back() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
        ) {
            // The trailing content is the header's action slot, which holds the Add account action
            // only while the list is shown.
            SettingsHeader("Accounts & sync", "Calendar", ::back) {
                if (!adding) {
                    // Clears every field and resets editing, so a form left in password-update
                    // mode doesn't open pre-filled. The action is disabled while a sync is active.
                    AuroraTextAction(
                        onClick = {
                            adding = true
                            editing = false
                            name = ""
                            email = ""
                            endpoint = ""
                            username = ""
                            password = ""
                            model.clearError()
                        },
                        enabled = !model.syncState.active,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ),
                    ) { Text("Add account") }
                }
            }
            // The bar appears above the scrolling content whenever the model reports account work
            // in progress, in either mode.
            if (model.accountBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives the scrolling column the height left below the header and progress
            // bar, so verticalScroll gets a bounded height and the footer text can scroll.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (adding) {
                    Text(
                        if (editing) "Update account password" else "Connect a CalDAV account",
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text("Use the CalDAV address and password provided by your service. If it requires an app password, enter that here.")
                    // The identity fields are locked while a connect is running and in editing
                    // mode, because updating a password keeps the account's name, endpoint,
                    // username and email fixed.
                    OutlinedTextField(
                        name,
                        { name = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-name"),
                        enabled = !model.accountBusy && !editing,
                        label = { Text("Account name") },
                        singleLine = true,
                    )
                    // Autocorrect is off and a URI keyboard is requested, so the address is not
                    // altered as it is typed.
                    OutlinedTextField(
                        endpoint,
                        { endpoint = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-endpoint"),
                        enabled = !model.accountBusy && !editing,
                        label = { Text("CalDAV server or discovery URL") },
                        placeholder = { Text("https://calendar.example/dav") },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Uri,
                        ),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        username,
                        { username = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-username"),
                        enabled = !model.accountBusy && !editing,
                        label = { Text("Username") },
                        supportingText = { Text("The sign-in name used by your calendar service.") },
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        email,
                        { email = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-email"),
                        enabled = !model.accountBusy && !editing,
                        label = { Text("Email or principal (optional)") },
                        singleLine = true,
                    )
                    // Unlike the other fields, this one stays editable in editing mode, since it
                    // is the only value the password-update flow changes.
                    OutlinedTextField(
                        password,
                        { password = it },
                        Modifier
                            .fillMaxWidth()
                            .testTag("account-password"),
                        enabled = !model.accountBusy,
                        label = { Text("Password or app password") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            autoCorrectEnabled = false,
                        ),
                        singleLine = true,
                    )
                    Text(
                        "Your password is encrypted with Android Keystore. Account setup checks the connection before saving it.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // While busy, the sync state message doubles as progress text for the connect
                    // step.
                    if (model.accountBusy) Text(model.syncState.message)
                    model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Enabled only when nothing is busy or syncing and name, endpoint, username
                    // and password are all non-blank; email is optional. For example, a password
                    // made only of spaces counts as blank and keeps the button disabled.
                    Button(
                        {
                            // The trailing lambda passed to connectAccount clears the password,
                            // leaves the form and clears the error. The screen therefore returns
                            // to the list only when the model invokes it.
                            model.connectAccount(name, email, endpoint, username, password) {
                                password = ""
                                adding = false
                                model.clearError()
                            }
                        },
                        Modifier
                            .fillMaxWidth()
                            .testTag("connect-account"),
                        enabled = !model.accountBusy && !model.syncState.active &&
                            listOf(name, endpoint, username, password).all { it.isNotBlank() },
                    ) { Text("Check and save account") }
                    // Cancel clears the typed password and stops the pending connect but keeps
                    // adding true, so the user stays on the form with the other fields intact.
                    if (model.accountBusy) {
                        AuroraTextAction(
                            onClick = {
                                password = ""
                                model.cancelConnect()
                            },
                        ) { Text("Cancel") }
                    }
                } else {
                    // List mode starts with the model's current sync status message.
                    Text(model.syncState.message, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Sync now needs no sync already running and at least one enabled account.
                        // With no accounts, or with every account disabled, the button stays
                        // disabled.
                        Button({ model.syncNow() }, enabled = !model.syncState.active && model.syncState.accounts.any { it.enabled }) {
                            Text("Sync now")
                        }
                        // Stop is shown only while a sync is active and asks the model to cancel
                        // it.
                        if (model.syncState.active) AuroraTextAction(
                            onClick = {
                                model.cancelSync()
                            },
                        ) { Text("Stop") }
                    }
                    model.syncState.accounts.forEach { account ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(
                                Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(account.name, style = MaterialTheme.typography.titleMedium)
                                Text(account.endpoint, style = MaterialTheme.typography.bodySmall)
                                // Receipts are read as a JSON object keyed by account id. An
                                // account with no entry gives a null receipt, and none of the
                                // receipt lines below are shown for it.
                                val receipt = model.syncState.receipts.optJSONObject(account.id)
                                // A missing or zero success time maps to null through takeIf, so
                                // "Last synced" appears only for a positive epoch-millisecond
                                // value. That value is formatted in the device's default zone
                                // using the short localized style.
                                val lastSuccess = receipt?.optLong("success", 0L)
                                    ?.takeIf { it > 0L }
                                if (lastSuccess != null) Text(
                                    "Last synced ${
                                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                                            .format(Instant.ofEpochMilli(lastSuccess).atZone(ZoneId.systemDefault()))
                                    }",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // optString yields an empty string when the key is absent, so only
                                // a non-empty error is shown, in the error color.
                                receipt?.optString("error")?.takeIf { it.isNotEmpty() }
                                    ?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                                // A missing receipt or missing count is treated as zero conflicts,
                                // and the hint shows only when the count is above zero.
                                if ((receipt?.optInt("conflicts", 0) ?: 0) > 0) {
                                    Text("Open conflicted events to review both versions.")
                                }
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text("Account enabled", Modifier.padding(top = 12.dp))
                                    // Toggling enabled passes the account's current automatic
                                    // setting unchanged, so each switch changes exactly one of the
                                    // two settings.
                                    Switch(
                                        account.enabled,
                                        { model.configureAccount(account, it, account.automatic) },
                                        enabled = !model.accountBusy,
                                    )
                                }
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text("Automatic sync", Modifier.padding(top = 12.dp))
                                    // Automatic sync can't be toggled while the account is
                                    // disabled; its stored value is still shown.
                                    Switch(
                                        account.automatic,
                                        { model.configureAccount(account, account.enabled, it) },
                                        enabled = !model.accountBusy && account.enabled,
                                    )
                                }
                                // Pre-fills the identity fields from the stored account, clears
                                // the password and sets both editing and adding. The form
                                // therefore opens in password-only mode for this account, and it
                                // can't be opened while a sync is active.
                                AuroraTextAction(
                                    onClick = {
                                        name = account.name
                                        email = account.email
                                        endpoint = account.endpoint
                                        username = account.username
                                        password = ""
                                        editing = true
                                        adding = true
                                        model.clearError()
                                    },
                                    enabled = !model.syncState.active,
                                ) { Text("Update password") }
                            }
                        }
                    }
                    // The empty-list hint stands in for account cards when none are configured.
                    if (model.syncState.accounts.isEmpty()) Text("Add your CalDAV account to find and sync its calendars.")
                    Text(
                        "Changes sync shortly after saving, when you reopen Calendar and about once a minute while it is open. " +
                        "Background checks run roughly every 15 minutes when Android allows them and a network is available.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Use a discovered account list for shared events. Calendars created on this phone stay on this device. " +
                        "Calendar visibility and colors are local preferences.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The model error is shown in list mode too, so a failure raised outside the
                    // form is still visible here.
                    model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}
