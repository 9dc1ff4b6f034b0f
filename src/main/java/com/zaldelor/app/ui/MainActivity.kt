/*
 * Builds the app's single Compose interface from a color scheme, a theme that applies it, an
 * activity that hosts the root composable with a view model, and the composables that pick tabs
 * and screens. When the root first composes, it refreshes the current user and checks for updates.
 * Signed-out users see the login screen unless they chose phone-only use. Signed-in users get
 * partner or platform-admin tabs depending on the admin flag and on whether an admin is viewing a
 * partner. CurrentScreen turns the selected tab into a screen, and PartnerSwitcher lists the
 * partners in `state.me`.
 */
package com.zaldelor.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Only these roles are overridden, so every other role keeps the lightColorScheme default.
 */
private val HasoColors = lightColorScheme(
    primary = Color(0xFF059669),
    onPrimary = Color.White,
    secondary = Color(0xFF0F172A),
    background = Color(0xFFF8FAFC),
    surface = Color(0xFFF8FAFC),
    error = Color(0xFFB91C1C),
)

@Composable
fun HasoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = HasoColors, content = content)
}

/** The app's one screen: [HasoApp] in the Haso theme, its state kept across rotations. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HasoTheme { HasoApp(viewModel()) } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HasoApp(state: AppState) {
    // `phoneOnly`: the signed-out user chose to use only the phone screen instead of signing in.
    var phoneOnly by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, so this runs once when HasoApp enters composition rather than on every
    // recomposition; `refreshMe` is called before `checkForUpdate`.
    LaunchedEffect(Unit) {
        state.refreshMe()
        state.checkForUpdate()
    }
    // Returning early skips the Scaffold entirely, so a signed-out user sees only the update
    // banner above the login screen.
    if (!state.isSignedIn && !phoneOnly) {
        Column { UpdateBanner(state); LoginScreen(state, onPhoneOnly = { phoneOnly = true }) }
        return
    }

    // A platform admin works at platform scope by default but may "view as partner" any
    // tenant. A partner-only user is always in partner scope.
    val isAdmin = state.me?.isAdmin == true
    var adminViewingPartner by rememberSaveable { mutableStateOf(false) }
    // Non-admin signed in gives true (partner tabs). Admin at platform scope gives false (admin
    // tabs). Signed out gives false regardless.
    val inPartnerScope = state.isSignedIn && (!isAdmin || adminViewingPartner)

    val partnerTabs = listOf(Tab.Home, Tab.Bundles, Tab.Swaps, Tab.Tokens, Tab.Gateways, Tab.Phone)
    val adminTabs = listOf(Tab.Platform, Tab.Partners, Tab.Payments, Tab.Gateways, Tab.Phone)
    val tabs = when {
        // Only reachable in phone-only mode, because a signed-out user who is not phone-only
        // returned above.
        !state.isSignedIn -> listOf(Tab.Phone, Tab.Settings)
        inPartnerScope -> partnerTabs
        else -> adminTabs
    }
    // Tab selection and the scope flags use rememberSaveable, so they survive a configuration
    // change.
    var tab by rememberSaveable { mutableStateOf(tabs.first()) }
    // When the tab list changes under a saved selection, for example on a scope switch, a tab
    // missing from the new list falls back to the first one. Settings is exempt so it can stay
    // selected.
    if (tab !in tabs && tab != Tab.Settings) tab = tabs.first()

    Scaffold(
        topBar = {
            val colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF0F172A),
                navigationIconContentColor = Color.White,
                titleContentColor = Color.White,
                actionIconContentColor = Color.White,
            )
            TopAppBar(
                title = {
                    if (inPartnerScope) PartnerSwitcher(state) else Text("Haso Admin")
                },
                navigationIcon = {
                    if (isAdmin && adminViewingPartner) {
                        // Shown only while an admin views a partner; it restores platform scope
                        // and lands on the Platform tab.
                        TextButton(onClick = {
                            adminViewingPartner = false
                            tab = Tab.Platform
                        }) { Text("← Back") }
                    }
                },
                actions = {
                    when {
                        // After `signOut`, the next composition hits the early return and shows
                        // the login screen unless phone-only mode is on.
                        state.isSignedIn -> TextButton(onClick = {
                            state.signOut(); tab = Tab.Phone
                        }) { Text("Sign out") }
                        // Clearing `phoneOnly` while signed out makes the early return show the
                        // login screen again.
                        phoneOnly -> TextButton(onClick = {
                            phoneOnly = false; tab = Tab.Settings
                        }) { Text("Sign in") }
                    }
                },
                colors = colors,
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                tabs.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            UpdateBanner(state)
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Admin screens are requested only for an admin at platform scope. Opening a
                // partner selects its slug, switches to partner scope and lands on Home.
                CurrentScreen(state, tab, isAdmin && !adminViewingPartner) { slug ->
                    state.choosePartner(slug)
                    adminViewingPartner = true
                    tab = Tab.Home
                }
            }
        }
    }
}

@Composable
private fun CurrentScreen(
    state: AppState,
    tab: Tab,
    showAdminScreens: Boolean,
    onOpenPartner: (String) -> Unit,
) {
    // The partner-only tabs render nothing while no partner slug is chosen.
    val slug = state.partnerSlug
    when (tab) {
        Tab.Home -> slug?.let { PartnerDashboard(state, it) }
        Tab.Bundles -> slug?.let { BundleOrdersScreen(state, it) }
        Tab.Swaps -> slug?.let { SwapOrdersScreen(state, it) }
        Tab.Tokens -> slug?.let { TokensScreen(state, it) }
        Tab.Platform -> AdminDashboard(state)
        Tab.Partners -> AdminPartners(state, onOpenPartner)
        Tab.Payments -> AdminTokenPayments(state)
        // The same screen serves both scopes through the path. For example, slug "acme" outside
        // admin scope gives "partners/acme/gateways".
        Tab.Gateways -> GatewaysScreen(
            state,
            if (showAdminScreens) "admin/gateways" else "partners/$slug/gateways",
        )
        Tab.Phone -> PhoneScreen(state)
        Tab.Settings -> SettingsScreen(state)
    }
}

@Composable
private fun PartnerSwitcher(state: AppState) {
    // Plain `remember`, so an open menu closes again after the activity is recreated.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) {
        Text("Switch partner  \u25BE")
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // If `me` or its partner list is null, the menu opens empty. Choosing an entry switches
        // partner and closes the menu.
        state.me?.partners?.forEach { p ->
            DropdownMenuItem(text = { Text(p.name) }, onClick = {
                state.choosePartner(p.slug); open = false
            })
        }
    }
}
