/*
 * Holds the signed-in user, the selected partner and sign-in progress as Compose state inside a
 * ViewModel, seeding each from Store and writing changes back to it. signIn normalises the
 * address, logs in, saves the token and user JSON, selects the first partner and then checks for
 * an update, while refreshMe and signOut keep that state in step with the server. Network calls
 * run in viewModelScope and write their results into observable properties whose setters are
 * private to this class.
 */
package com.zaldelor.app.ui

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaldelor.app.data.ApiException
import com.zaldelor.app.data.AppApi
import com.zaldelor.app.data.LatestApp
import com.zaldelor.app.data.Store
import com.zaldelor.app.data.latestApp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Top-level app state: signed-in user + selected partner.
 */
class AppState(application: Application) : AndroidViewModel(application) {
    val store = Store.get(application)
    val api = AppApi(store)

    var me: Me? by mutableStateOf(store.userJson?.let { Me.from(JSONObject(it)) }); private set
    /**
     * A stored selection wins; otherwise the user's first partner is used, or null if there is
     * none.
     */
    var partnerSlug: String? by mutableStateOf(store.selectedPartner ?: me?.partners?.firstOrNull()?.slug); private set
    var signingIn by mutableStateOf(false); private set
    var signInError by mutableStateOf<String?>(null); private set

    /** A newer release available to download, or null. */
    var update: LatestApp? by mutableStateOf(null)
        private set

    /** Ask the server whether a newer APK exists. */
    fun checkForUpdate() {
        viewModelScope.launch {
            // The saved server is used first; if it is blank, the root is taken from the pairing's
            // apiBase, and "" is used when neither exists.
            val server = store.server.ifBlank { store.pairing?.apiBase?.let { serverOf(it) } ?: "" }
            val latest = latestApp(server)
            // A release is kept only when its versionCode is above 3; otherwise update becomes
            // null.
            update = latest?.takeIf { it.versionCode > 3 }
        }
    }

    /** The server root of an API base URL (everything before "/api/"). */
    private fun serverOf(apiBase: String): String = apiBase.substringBefore("/api/")

    /**
     * Both the user and the token are required, so a cached user without a token counts as signed
     * out.
     */
    val isSignedIn: Boolean get() = me != null && store.token != null
    val currentPartner get() = me?.partners?.firstOrNull { it.slug == partnerSlug }
    /** True when a partner is selected that isn't among the user's own partners. */
    val isReadOnlyPartner get() = partnerSlug != null && currentPartner == null

    fun signIn(server: String, email: String, password: String) {
        // Both are reset before the coroutine starts, so the UI shows progress and drops any
        // earlier error at once.
        signingIn = true; signInError = null
        viewModelScope.launch {
            try {
                val base = normaliseServer(server)
                val res = api.login(base, email.trim(), password,
                    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                store.token = res.getString("token")
                val user = res.getJSONObject("user")
                store.userJson = user.toString()
                me = Me.from(user)
                // Any earlier partner choice is replaced, and the new one is persisted.
                choosePartner(me?.partners?.firstOrNull()?.slug)
                checkForUpdate()
            } catch (e: ApiException) {
                signInError = e.message
            } catch (e: Exception) {
                signInError = "Sign-in failed: ${e.message}"
            } finally {
                // This runs on success and on both failure paths, so the spinner always stops.
                signingIn = false
            }
        }
    }

    fun refreshMe() {
        if (store.token == null) return
        viewModelScope.launch {
            try {
                val obj = api.get("me").getJSONObject("user")
                store.userJson = obj.toString(); me = Me.from(obj)
            } catch (e: ApiException) {
                // Only a 401 clears the session; other API errors keep the cached user.
                if (e.status == 401) signOutLocally()
            }
        }
    }

    fun choosePartner(slug: String?) { partnerSlug = slug; store.selectedPartner = slug }

    fun signOut() {
        viewModelScope.launch {
            // A failed logout call is ignored, so the device still signs out.
            try { api.post("auth/logout") } catch (_: ApiException) {}
            signOutLocally()
        }
    }

    private fun signOutLocally() {
        store.signOut(); me = null; partnerSlug = null
    }

    private fun normaliseServer(s: String): String {
        var v = s.trim().trimEnd('/')
        // A blank address stays blank, so the API says to enter one instead of dialling "https://".
        if (v.isNotEmpty() && !v.startsWith("http://") && !v.startsWith("https://")) v = "https://$v"
        return v
    }

}
