/*
 * Wraps one encrypted SharedPreferences file as a process-wide singleton obtained through get,
 * exposing each setting as a property that reads or writes its own key. Setters clean values
 * before writing: text is trimmed, numbers are clamped, and phrase lists are stored as
 * newline-joined text. The activity log is a JSON array rewritten whole on each addLog, newest
 * first and capped at fifty. signOut, resetPairing and reset clear progressively wider sets of
 * keys.
 */
package com.zaldelor.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.zaldelor.app.agent.Pairing
import com.zaldelor.app.agent.UssdReplies
import org.json.JSONArray

/**
 * The agent's settings and history, kept in encrypted preferences whose
 * master key lives in the Keystore.
 */
class Store private constructor(private val preferences: SharedPreferences) {

    /**
     * Strips surrounding spaces and every trailing slash on write, so "host/api//" is stored as
     * "host/api"; an unset value reads as empty text.
     */
    var server: String
        get() = preferences.getString(KEY_SERVER, "").orEmpty()
        set(value) = preferences.edit { putString(KEY_SERVER, value.trim().trimEnd('/')) }

    var token: String?
        get() = preferences.getString(KEY_TOKEN, null)
        set(value) = preferences.edit { putString(KEY_TOKEN, value) }

    /** The signed-in user, as JSON. */
    var userJson: String?
        get() = preferences.getString(KEY_USER, null)
        set(value) = preferences.edit { putString(KEY_USER, value) }

    var selectedPartner: String?
        get() = preferences.getString(KEY_PARTNER, null)
        set(value) = preferences.edit { putString(KEY_PARTNER, value) }

    var pairing: Pairing?
        get() = Pairing.parse(preferences.getString(KEY_PAIRING, null))
        set(value) = preferences.edit { putString(KEY_PAIRING, value?.toJson()) }

    /** The model the gateway reported on its last poll. */
    var gatewayModel: String?
        get() = preferences.getString(KEY_GATEWAY_MODEL, null)
        set(value) = preferences.edit { putString(KEY_GATEWAY_MODEL, value) }

    /** Master switch. Off until the user turns it on. */
    var sendingEnabled: Boolean
        get() = preferences.getBoolean(KEY_SENDING, false)
        set(value) = preferences.edit { putBoolean(KEY_SENDING, value) }

    /**
     * Clamping happens only on write: storing 1 keeps 5 and storing 600 keeps 300, while an unset
     * key reads as 15.
     */
    var pollSeconds: Int
        get() = preferences.getInt(KEY_POLL, 15)
        set(value) = preferences.edit { putInt(KEY_POLL, value.coerceIn(5, 300)) }

    /** Pause between payouts. */
    var pauseSeconds: Int
        get() = preferences.getInt(KEY_PAUSE, 8)
        set(value) = preferences.edit { putInt(KEY_PAUSE, value.coerceIn(2, 120)) }

    /** The balance code, `*144#` by default. */
    var balanceCode: String
        get() = preferences.getString(KEY_BALANCE_CODE, "*144#").orEmpty()
        set(value) = preferences.edit { putString(KEY_BALANCE_CODE, value.trim()) }

    /**
     * These three lists fall back to the UssdReplies defaults only while their key has never been
     * written.
     */
    var allowedPrefixes: List<String>
        get() = list(KEY_PREFIXES, UssdReplies.DEFAULT_ALLOWED_PREFIXES)
        set(value) = putList(KEY_PREFIXES, value)

    var successPhrases: List<String>
        get() = list(KEY_SUCCESS, UssdReplies.DEFAULT_SUCCESS_PHRASES)
        set(value) = putList(KEY_SUCCESS, value)

    var failurePhrases: List<String>
        get() = list(KEY_FAILURE, UssdReplies.DEFAULT_FAILURE_PHRASES)
        set(value) = putList(KEY_FAILURE, value)

    /** The most recent first. */
    fun log(): List<LogEntry> {
        // An absent log parses from "[]" into an empty list.
        val array = JSONArray(preferences.getString(KEY_LOG, "[]"))
        return (0 until array.length()).map { LogEntry.fromJson(array.getJSONObject(it)) }
    }

    fun addLog(entry: LogEntry) {
        // Prepending before take keeps the newest entries: with fifty stored, a new one pushes the
        // oldest out.
        val entries = (listOf(entry) + log()).take(MAX_LOG)
        preferences.edit { putString(KEY_LOG, JSONArray(entries.map { it.toJson() }).toString()) }
    }

    /**
     * Leaves the server, the pairing and all sending settings in place.
     */
    fun signOut() = preferences.edit {
        remove(KEY_TOKEN)
        remove(KEY_USER)
        remove(KEY_PARTNER)
    }

    /** Drops the pairing and the gateway model that came with it. */
    fun resetPairing() = preferences.edit {
        remove(KEY_PAIRING)
        remove(KEY_GATEWAY_MODEL)
    }

    /** Clears everything stored, so sending is off and every setting is back to its default. */
    fun reset() = preferences.edit { clear() }

    /**
     * A stored empty string yields an empty list, not the defaults, so clearing every line really
     * empties the list.
     */
    private fun list(key: String, defaults: List<String>): List<String> {
        val stored = preferences.getString(key, null) ?: return defaults
        return stored.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Entries are trimmed and blank ones dropped; an entry containing a newline reads back as
     * separate entries.
     */
    private fun putList(key: String, value: List<String>) = preferences.edit {
        putString(key, value.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n"))
    }

    companion object {
        private const val FILE = "haso_secure"
        private const val MAX_LOG = 50

        private const val KEY_SERVER = "server"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_PARTNER = "partner"
        private const val KEY_PAIRING = "pairing"
        private const val KEY_GATEWAY_MODEL = "gateway_model"
        private const val KEY_SENDING = "sending_enabled"
        private const val KEY_POLL = "poll_seconds"
        private const val KEY_PAUSE = "pause_seconds"
        private const val KEY_BALANCE_CODE = "balance_code"
        private const val KEY_PREFIXES = "allowed_prefixes"
        private const val KEY_SUCCESS = "success_phrases"
        private const val KEY_FAILURE = "failure_phrases"
        private const val KEY_LOG = "log"

        /**
         * Volatile makes the instance written inside the lock visible to the unlocked first check
         * in get.
         */
        @Volatile
        private var instance: Store? = null

        fun get(context: Context): Store = instance ?: synchronized(this) {
            // The second check stops two threads that both saw null from opening the file twice;
            // the singleton keeps the application context rather than the caller's.
            instance ?: Store(open(context.applicationContext)).also { instance = it }
        }

        /**
         * Key names are encrypted with deterministic AES-SIV, so a name always maps to the same
         * stored key and lookups work, while values use AES-GCM; the master key comes from the
         * Android Keystore.
         */
        private fun open(context: Context): SharedPreferences {
            val master = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                FILE,
                master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
