/*
 * Shared building blocks for the Compose screens. rememberLoaded turns a suspend loader into a
 * Loaded, which LoadedScreen renders as a list, as progress or as a retry; lv wraps one API call
 * as LV. A group of helpers renders JSON fields as text, amounts, local times and Arabic labels,
 * with a dash for missing values. The rest are layout pieces, colours and chips, plus a form
 * dialog and action buttons that run suspend work in their own coroutine scope and show its
 * failure inline.
 */
package com.zaldelor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldelor.app.data.ApiException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Loading
// ---------------------------------------------------------------------------

/**
 * Runs [load] when first shown, whenever [key] changes and on reload. The last data stays while
 * a new load runs or after it fails; the failure's message becomes the error.
 */
@Composable
fun rememberLoaded(key: Any?, load: suspend () -> JSONObject): Loaded {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Bumped by reload; as a key of the effect below, each bump restarts the load.
    var attempt by remember { mutableIntStateOf(0) }
    // Lets the effect call the newest load lambda without restarting when only the lambda changes.
    val latestLoad by rememberUpdatedState(load)
    // A change of key or attempt cancels the running load and starts another.
    LaunchedEffect(key, attempt) {
        loading = true
        // error takes the try's value: null after a good load, the message after a failure; data
        // changes only on success.
        error = try {
            data = latestLoad()
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message ?: "Something went wrong."
        }
        // loading drops to false after both outcomes.
        loading = false
    }
    return Loaded(data, error, loading) { attempt++ }
}

/**
 * A list whose items [content] adds from the loaded data. Until data first arrives it shows
 * progress, or the error with a way to try again.
 */
@Composable
fun LoadedScreen(loaded: Loaded, content: LazyListScope.(JSONObject) -> Unit) {
    // Read once, so content gets a non-null value.
    val data = loaded.data
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when {
            data != null -> content(data)
            // An error shows only when no data has ever arrived; once data exists, a later error
            // is not shown here.
            loaded.error != null -> item {
                Padding16 {
                    Column {
                        Text(loaded.error, color = MaterialTheme.colorScheme.error)
                        // Calls the Loaded's reload, which for rememberLoaded bumps attempt and
                        // reruns the load.
                        TextButton(onClick = loaded.reload) { Text("Try again") }
                    }
                }
            }
            else -> item { Padding16 { Text("Loading…", color = HasoMuted) } }
        }
    }
}

/** The outcome of one API call. */
sealed class LV {
    class Ok(val data: JSONObject) : LV()
    class Err(val message: String) : LV()
}

/** Runs [call]; a refused or failed call becomes [LV.Err] with its message. */
suspend fun lv(call: suspend () -> JSONObject): LV =
    try { LV.Ok(call()) } catch (e: ApiException) { LV.Err(e.message.orEmpty()) }

// ---------------------------------------------------------------------------
// JSON values as text
// ---------------------------------------------------------------------------

/** The objects in [array], none when it is null. */
fun objects(array: JSONArray?): List<JSONObject> =
    (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }

/**
 * A receiver form of objects; the JvmName keeps its JVM name apart from the top-level
 * objects(JSONArray?), whose JVM signature it would otherwise share.
 */
@JvmName("objectsOf")
fun JSONArray?.objects(): List<JSONObject> = objects(this)

/** The value at [key] as text; null when absent, JSON null or blank. */
fun text(obj: JSONObject, key: String): String? =
    if (obj.isNull(key)) null else obj.optString(key).takeIf { it.isNotBlank() }

/** The value at [key] as text, or "—" when there is none. */
fun JSONObject?.safeText(key: String): String = this?.let { text(it, key) } ?: "—"

/**
 * Comma grouping and up to two decimals with US symbols, whatever the device locale: 23650.5 gives
 * 23,650.5 and 1700.0 gives 1,700.
 */
private val grouped = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US))

/** An amount in Kenyan shillings: "KES 1,250". */
fun kes(amount: Int): String = "KES ${grouped.format(amount)}"

/** The number at [key] with thousands separators, or "—" when absent. */
fun money(obj: JSONObject, key: String): String =
    if (obj.isNull(key)) "—" else obj.optDouble(key).takeUnless { it.isNaN() }?.let(grouped::format) ?: "—"

/**
 * Day, short month name and 24-hour time, with English month names.
 */
private val shortTime = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.US)

/** An ISO-8601 time as a short local date and time; empty for null, as given when unreadable. */
fun whenText(iso: String?): String {
    if (iso == null) return ""
    return try {
        // Converted to the phone's zone before formatting, so a UTC time shows as local time.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(shortTime)
    } catch (e: Exception) {
        iso
    }
}

/** Arabic words for the values the server sends, for the admin screens. */
private val arabic = mapOf(
    "paid" to "مدفوع", "pending" to "قيد الانتظار", "failed" to "فشل", "cancelled" to "ملغى",
    "active" to "نشط", "suspended" to "موقوف", "mpesa" to "إم-بيسا", "manual" to "يدوي",
)

/**
 * Values with no Arabic word, such as unknown statuses, are returned unchanged.
 */
fun translateValue(value: String): String = arabic[value] ?: value

/**
 * Statuses use the same table as every other server value.
 */
fun statusLabel(status: String): String = translateValue(status)

// ---------------------------------------------------------------------------
// Colours and layout
// ---------------------------------------------------------------------------

val HasoMuted = Color(0xFF64748B)
val HasoAccent = Color(0xFF059669)
/**
 * Another name for HasoMuted; both are the same colour.
 */
val muted = HasoMuted

/**
 * A full-width card with a white background; the optional title sits above the content in a column
 * with 4 dp spacing.
 */
@Composable
fun SectionCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            title?.let { SectionTitle(it) }
            content()
        }
    }
}

@Composable
fun SectionPadding(content: @Composable () -> Unit) {
    // A 4 dp side inset only, matching HsHead's horizontal padding.
    Box(Modifier.padding(horizontal = 4.dp)) { content() }
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Label at the start and value at the end of one full-width row.
 */
@Composable
fun StatRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = HasoMuted)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun Padding16(content: @Composable () -> Unit) {
    Box(Modifier.padding(16.dp)) { content() }
}

/**
 * The trailing slot sits at the far end of the title row, vertically centred.
 */
@Composable
fun HsHead(title: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        trailing()
    }
}

@Composable
fun HsSubhead(text: String) {
    // Muted label text, inset like HsHead.
    Text(
        text,
        Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
        color = HasoMuted,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * The content slot takes all the width left after the optional leading and trailing slots, through
 * weight 1.
 */
@Composable
fun HsRow(
    leading: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Box(Modifier.weight(1f)) { content() }
        trailing?.invoke()
    }
}

/**
 * Fill draws a filled Button, Wire an outlined one.
 */
enum class ButtonKind { Fill, Wire }

@Composable
fun HsButton(text: String, kind: ButtonKind = ButtonKind.Fill, onClick: () -> Unit) {
    when (kind) {
        ButtonKind.Fill -> Button(onClick = onClick) { Text(text) }
        ButtonKind.Wire -> OutlinedButton(onClick = onClick) { Text(text) }
    }
}

/** The server's colour names, as background and text colours that read well together. */
private val chipColors = mapOf(
    "green" to (Color(0xFFD1FAE5) to Color(0xFF065F46)),
    "amber" to (Color(0xFFFEF3C7) to Color(0xFF92400E)),
    "red" to (Color(0xFFFEE2E2) to Color(0xFF991B1B)),
    "blue" to (Color(0xFFDBEAFE) to Color(0xFF1E40AF)),
)

@Composable
fun StatusChip(label: String, color: String) {
    // A colour name not in chipColors falls back to a fixed pair, so any server value still
    // renders.
    val (background, foreground) = chipColors[color] ?: (Color(0xFFE2E8F0) to Color(0xFF334155))
    // RoundedCornerShape(50) rounds by half the height, giving a pill shape.
    Text(
        label,
        Modifier.background(background, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 2.dp),
        color = foreground,
        style = MaterialTheme.typography.labelMedium,
    )
}

// ---------------------------------------------------------------------------
// Dialogs and actions
// ---------------------------------------------------------------------------

/**
 * A dialog with one text field per (label, initial value). Confirm runs [onConfirm] with the
 * values; it closes on success and shows a thrown exception's message otherwise.
 */
@Composable
fun FormDialog(
    title: String,
    message: String?,
    fields: List<Pair<String, String>>,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: suspend (List<String>) -> Unit,
) {
    // Remembered once, so fields that change after the dialog first shows do not reset what was
    // typed.
    val values = remember { fields.map { it.second }.toMutableStateList() }
    var error by remember { mutableStateOf<String?>(null) }
    // Confirm work runs in a scope tied to this dialog, which leaves the composition when the
    // dialog does.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            message?.let { Text(it) }
            fields.forEachIndexed { i, (label, _) ->
                OutlinedTextField(
                    value = values[i],
                    onValueChange = { values[i] = it },
                    label = { Text(label) },
                    singleLine = true,
                )
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        // The previous error is cleared before each attempt.
                        error = null
                        try {
                            onConfirm(values.toList())
                            // The dialog closes only after onConfirm returns without throwing.
                            onDismiss()
                        } catch (e: Exception) { error = e.message }
                    }
                },
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** A button per (label, action); a click runs the action, then [reload]. */
@Composable
fun ActionButtons(actions: List<Pair<String, MarkSentAction>>, reload: () -> Unit) {
    // One scope and one error line shared by all the buttons; the latest failure replaces any
    // earlier one.
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        actions.forEach { (label, action) ->
            HsButton(label, onClick = {
                scope.launch {
                    error = null
                    try {
                        // reload runs only after the action succeeds; a failure skips it and shows
                        // the message instead.
                        action()
                        reload()
                    } catch (e: Exception) { error = e.message }
                }
            })
        }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
