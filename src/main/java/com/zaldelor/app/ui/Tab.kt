/*
 * Lists ten tab constants, each pairing a text label with a Material icon vector; declaration
 * order sets each ordinal and the order of Tab.entries.
 */
package com.zaldelor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation destinations, each with its label and icon. */
enum class Tab(val label: String, val icon: ImageVector) {
    Home("Home", Icons.Filled.Home),
    Bundles("Bundles", Icons.Filled.ShoppingCart),
    Swaps("Swaps", Icons.AutoMirrored.Filled.List),
    Tokens("Tokens", Icons.Filled.Star),

    /**
     * This label differs from the constant name, and its icon repeats the one used by Home.
     */
    Platform("Haso", Icons.Filled.Home),
    Partners("Partners", Icons.Filled.Person),
    /**
     * Reuses the Star icon of Tokens, as Gateways reuses the List icon of Swaps.
     */
    Payments("Payments", Icons.Filled.Star),
    Gateways("Gateways", Icons.AutoMirrored.Filled.List),

    Phone("This phone", Icons.Filled.Phone),
    Settings("Settings", Icons.Filled.Settings),
}
