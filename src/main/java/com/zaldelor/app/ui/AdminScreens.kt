/*
 * Admin screens each fetch one JSON endpoint through rememberLoaded, under a string key, and pass
 * the result to LoadedScreen, whose content block adds list entries with item and items. Fields
 * are read through safeText, money, statusLabel and translateValue, then drawn by the smaller
 * composables further down: the heading card, rows of figures, stat cards and list cards. Only
 * AdminPartners reacts to taps, by passing the tapped partner's slug to onOpen. GatewaysScreen
 * takes its endpoint as a parameter, so one screen serves any gateway list path.
 */
package com.zaldelor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AdminDashboard(state: AppState) {
    // The cache key and the endpoint differ here, whereas GatewaysScreen uses one path for both.
    val loaded = rememberLoaded("admin-dashboard") { state.api.get("admin/dashboard") }
    LoadedScreen(loaded) { data ->
        val today = data.getJSONObject("today")
        // Unlike the opt reads elsewhere, getJSONObject here and for "today" above throws when the
        // key is missing or not an object.
        val gateways = data.getJSONObject("gateways")
        item {
            EliteHero(
                title = "نظرة عامة",
                subtitle = "أداء اليوم والإيرادات",
                icon = "◈",
                large = false,
                lines = emptyList(),
            )
        }
        // A single pair gives its card the whole row width, so daily fees and, below, the transfer
        // count each get a full-width card.
        item {
            InsightRow(
                listOf(
                    "عمولات اليوم" to money(today, "today_fees"),
                ),
            )
        }
        item {
            InsightRow(
                listOf(
                    "التحويلات" to today.safeText("transfers_count"),
                ),
            )
        }
        // Four pairs share the row evenly: each card gets a quarter of the width left after three
        // 8dp gaps.
        item {
            InsightRow(
                listOf(
                    "الشركاء" to data.safeText("partners_count"),
                    "إجمالي الإيرادات" to money(data, "platform_revenue_total"),
                    "مصاريف اليوم" to money(today, "today_expenses"),
                    "الرصيد المستحق" to money(data, "total_wallet_balance"),
                ),
            )
        }
        // Both cards are composed inside one list item rather than as two separate entries.
        item {
            OperationalCard("حالة السجلات", listOf("الحركات" to data.safeText("movements_total"), "لم تحلل بعد" to data.safeText("movements_unclassified"), "الأخطاء غير محلولة" to data.safeText("errors_open")))
            OperationalCard("البوابات", listOf("البوابات" to gateways.safeText("total_gateways"), "مفعلة" to gateways.safeText("enabled_gateways"), "تحتاج اهتماما" to gateways.safeText("needs_attention")))
        }
    }
}

@Composable
fun AdminPartners(state: AppState, onOpen: (String) -> Unit) {
    val loaded = rememberLoaded("admin-partners") { state.api.get("admin/partners") }
    LoadedScreen(loaded) { data ->
        items(
            objects(data.optJSONArray("partners")),
            key = { it.optString("slug") },
        ) { partner ->
            val slug = partner.optString("slug")
            // The slug is read once and captured by onClick, so a tap sends this row's slug to
            // onOpen. Slugs are also the list keys and must be unique within the list.
            noxAdminPartnerItem(
                name = partner.safeText("name"),
                slug = slug,
                phone = partner.safeText("phone"),
                wallet = money(partner, "wallet_balance"),
                status = partner.safeText("status"),
                onClick = { onOpen(slug) },
            )
        }
    }
}

@Composable
fun AdminTokenPayments(state: AppState) {
    val loaded = rememberLoaded("admin-payments") { state.api.get("admin/token-payments") }
    // Each payment is keyed by its numeric id, so ids must be unique within the "data" array.
    LoadedScreen(loaded) { data ->
        items(
            objects(data.optJSONArray("data")),
            key = { it.optLong("id") },
        ) { payment ->
            val partner = payment.optJSONObject("partner")
            // The partner comes from optJSONObject and may be null, and it goes straight to
            // safeText. The payment method and status pass through translateValue and statusLabel
            // before display.
            MetricRow(
                title = payment.safeText("order_number"),
                rows = listOf("الشريك" to partner.safeText("name"), "الدفع" to translateValue(payment.safeText("payment_method")), "المبلغ" to money(payment, "price_iqd"), "الرموز" to payment.safeText("total_tokens"), "الحالة" to statusLabel(payment.safeText("status"))),
            )
        }
    }
}

@Composable
fun GatewaysScreen(state: AppState, path: String) {
    // The path serves both as the rememberLoaded key and as the endpoint, so each path loads its
    // own data.
    val loaded = rememberLoaded(path) { state.api.get(path) }
    LoadedScreen(loaded) { data ->
        val gateways = objects(data.optJSONArray("data"))
        // With no gateways, this message is the only entry, because the items call below then adds
        // nothing.
        if (gateways.isEmpty()) {
            item { GlassMessage("لا توجد بوابات مسجلة") }
        }
        // Passing onClick = null leaves every gateway card unclickable.
        items(
            gateways,
            key = { it.optLong("id") },
        ) { gateway ->
            VaultListItem(
                title = gateway.safeText("display_name"),
                metaPrimary = gateway.safeText("direction"),
                metaSecondary = gateway.safeText("balance_status"),
                state = gateway.safeText("status"),
                onClick = null,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Parts
// ---------------------------------------------------------------------------

/** A dark heading card: icon, title, subtitle and any further lines. */
@Composable
fun EliteHero(title: String, subtitle: String, icon: String, large: Boolean, lines: List<String>) {
    // Background comes before padding, so the 20dp inset lies inside the dark rounded fill.
    Column(
        Modifier.fillMaxWidth().background(Color(0xFF0F172A), RoundedCornerShape(16.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(icon, color = HasoAccent, style = MaterialTheme.typography.headlineMedium)
            // When large is true, the title uses headlineMedium; otherwise it uses titleLarge. The
            // dashboard passes false.
            Text(
                title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = if (large) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge,
            )
        }
        Text(subtitle, color = Color(0xFFCBD5E1))
        // Each extra line is its own Text, shown in list order. An empty list adds nothing below
        // the subtitle.
        lines.forEach { Text(it, color = Color.White) }
    }
}

/** Figures side by side, each a label over its value. */
@Composable
fun InsightRow(pairs: List<Pair<String, String>>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each card gets weight(1f), which splits the width evenly. Each Pair is destructured into
        // its label and value.
        pairs.forEach { (label, value) ->
            SectionCard(modifier = Modifier.weight(1f)) {
                Text(label, color = HasoMuted, style = MaterialTheme.typography.labelMedium)
                Text(value, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A titled SectionCard holds one StatRow per pair, in list order. It is reused by MetricRow and by
 * the dashboard.
 */
@Composable
fun OperationalCard(title: String, pairs: List<Pair<String, String>>) {
    SectionCard(title) { pairs.forEach { (label, value) -> StatRow(label, value) } }
}

/**
 * The whole card is clickable. The name and status label sit at opposite ends of the first row,
 * followed by a muted slug and phone line and then the wallet figure.
 */
@Composable
fun noxAdminPartnerItem(name: String, slug: String, phone: String, wallet: String, status: String, onClick: () -> Unit) {
    SectionCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(name, fontWeight = FontWeight.SemiBold)
            Text(statusLabel(status), color = HasoMuted)
        }
        Text("$slug · $phone", color = HasoMuted)
        StatRow("المحفظة", wallet)
    }
}

/**
 * Simply OperationalCard under another name. The payments screen uses the order number as its
 * title.
 */
@Composable
fun MetricRow(title: String, rows: List<Pair<String, String>>) = OperationalCard(title, rows)

@Composable
fun GlassMessage(text: String) {
    // Muted text wrapped in Padding16, shown for an empty gateway list.
    Padding16 { Text(text, color = HasoMuted) }
}

/** A list card; it takes clicks only when [onClick] is given. */
@Composable
fun VaultListItem(title: String, metaPrimary: String, metaSecondary: String, state: String, onClick: (() -> Unit)?) {
    // Without onClick the modifier stays empty, so no click handling is attached.
    SectionCard(modifier = onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(state, color = HasoMuted)
        }
        // The two meta values are joined with a middle dot, as slug and phone are in
        // noxAdminPartnerItem.
        Text("$metaPrimary · $metaSecondary", color = HasoMuted)
    }
}
