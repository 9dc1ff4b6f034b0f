/*
 * Holds the sign-in screen, the update banner and the agent settings screen. Sign-in hands its
 * fields to AppState.signIn and shows AppState's progress and error; the banner shows only while
 * AppState has an update. The settings screen edits six text fields whose order is fixed by
 * settingsText and settingsLabels, and saving writes them to the Store and reloads them from it.
 */
package com.zaldelor.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zaldelor.app.data.Store
import org.json.JSONObject

@Composable
fun LoginScreen(state: AppState, onPhoneOnly: () -> Unit) {
    // Saveable, so typed values survive a configuration change; the address starts from the stored
    // server, the others empty.
    var server by rememberSaveable { mutableStateOf(state.store.server) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sign in to Haso", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = server, onValueChange = { server = it }, label = { Text("Haso address") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        OutlinedTextField(
            value = email, onValueChange = { email = it }, label = { Text("Email") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Password") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // Disabled while a sign-in runs, so a second tap cannot start another.
        Button(
            onClick = { state.signIn(server, email, password) },
            enabled = !state.signingIn,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (state.signingIn) "Signing in…" else "Sign in") }
        // Shown under the button only while AppState holds an error.
        state.signInError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Leaves sign-in to the caller, which decides what phone-only use shows.
        TextButton(onClick = onPhoneOnly) { Text("Use this phone only") }
    }
}

/** Offers a newer release, when the server has one. */
@Composable
fun UpdateBanner(state: AppState) {
    // Nothing is drawn when there is no update.
    val update = state.update ?: return
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().background(Color(0xFFFEF3C7)).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("Haso ${update.version} is available", color = Color(0xFF92400E), fontWeight = FontWeight.SemiBold)
        update.notes?.let { Text(it, color = Color(0xFF92400E)) }
        // Opens the download page with ACTION_VIEW, so whatever app handles the address takes it.
        TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadPage)))
        }) { Text("Download") }
    }
}

/** The agent's settings as the fields show them; lists one entry per line. */
private fun Store.settingsText() = listOf(
    pollSeconds.toString(), pauseSeconds.toString(), balanceCode,
    allowedPrefixes.joinToString("\n"), successPhrases.joinToString("\n"), failurePhrases.joinToString("\n"),
)

/**
 * Index-aligned with settingsText and with the indices the Save button reads; reordering one means
 * reordering all three.
 */
private val settingsLabels = listOf(
    "Check for orders every (seconds)", "Pause between sends (seconds)", "Airtime balance code",
    "Allowed code prefixes (one per line)", "Success phrases (one per line)", "Failure phrases (one per line)",
)

@Composable
fun SettingsScreen(state: AppState) {
    val store = state.store
    // A snapshot of the Store at first composition; later Store changes reach the fields only
    // through Save.
    val values = remember { store.settingsText().toMutableStateList() }
    var saved by remember { mutableStateOf(false) }
    // A Loaded with empty data and no error, so LoadedScreen shows the items at once; its reload
    // does nothing.
    LoadedScreen(Loaded(JSONObject(), null, false) {}) {
        item { HsHead("Settings") {} }
        itemsIndexed(settingsLabels) { i, label ->
            OutlinedTextField(
                value = values[i],
                onValueChange = { values[i] = it; saved = false },
                label = { Text(label) },
                singleLine = i < 3,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            Button(onClick = {
                // Store bounds the seconds and trims every entry; the fields then show what it kept.
                values[0].trim().toIntOrNull()?.let { store.pollSeconds = it }
                values[1].trim().toIntOrNull()?.let { store.pauseSeconds = it }
                store.balanceCode = values[2]
                store.allowedPrefixes = values[3].lines()
                store.successPhrases = values[4].lines()
                store.failurePhrases = values[5].lines()
                store.settingsText().forEachIndexed { i, v -> values[i] = v }
                saved = true
            }) { Text("Save") }
        }
        // Any edit clears saved, so the note shows only until the next change.
        if (saved) item { Text("Saved.", color = HasoAccent) }
    }
}
