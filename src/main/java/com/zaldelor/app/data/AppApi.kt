/*
 * Sends JSON requests to the app API at the stored server address and turns every failure into an
 * ApiException whose message can be shown to the operator. login, get and post all go through
 * send, which reads the server and token from Store, builds the URL as base/api/app/v1/path, adds
 * a Bearer header unless the call is unauthenticated, and runs the call on the IO dispatcher. A
 * reply that is not successful gets its message from errorMessage, which prefers a field
 * validation message, then a top-level message, then a fixed text for the status. login writes the
 * server that later calls read.
 */
package com.zaldelor.app.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Talks to the app API (/api/app/v1): sign in, poll state, report back.
 * Calls run off the main thread; callers get a thrown [ApiException] they can
 * show directly to the operator.
 */
class AppApi(private val store: Store) {

    suspend fun login(server: String, email: String, password: String, deviceName: String): JSONObject {
        // Login stores the server first and goes out without a token.
        store.server = server
        return send("POST", "auth/login", JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_name", deviceName), authenticated = false)
    }

    suspend fun get(path: String): JSONObject = send("GET", path, null)

    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        send("POST", path, body)

    private suspend fun send(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        val base = store.server
            .ifBlank { throw ApiException("Enter your Haso address first.") }

        val request = Request.Builder()
            .url("$base/api/app/v1/$path")
            .header("Accept", "application/json")
            .apply {
                if (authenticated) {
                    // A missing token fails before any network call and carries status 401, so
                    // callers see it the same way as a server rejection.
                    val token = store.token
                        ?: throw ApiException("Please sign in again.", 401)
                    header("Authorization", "Bearer $token")
                }
                // A GET sends no body; a POST with a null body sends an empty object {}.
                if (method == "POST") post((body ?: JSONObject()).toString().toRequestBody(JSON_TYPE))
                else get()
            }
            .build()

        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("Could not reach Haso. Check the internet connection and try again.")
        }
        response.use { response ->
            val text = response.body?.string().orEmpty()
            // A blank or unparseable body becomes an empty object, so an error falls through to
            // the status-based text and a successful empty reply returns {}.
            val json = try { if (text.isBlank()) JSONObject() else JSONObject(text) }
                       catch (e: Exception) { JSONObject() }
            if (!response.isSuccessful) {
                throw ApiException(errorMessage(json, response.code), response.code)
            }
            json
        }
    }

    private fun errorMessage(json: JSONObject, status: Int): String {
        // Validation errors arrive as {"errors": {"field": ["message"]}}.
        json.optJSONObject("errors")?.let { errors ->
            errors.keys().asSequence().firstOrNull()?.let { key ->
                val first = errors.optJSONArray(key)?.optString(0)
                // Only the first message under the first key is used:
                // {"errors":{"email":["Taken."]}} yields Taken.
                if (!first.isNullOrBlank()) return first
            }
        }
        val message = json.optString("message")
        if (message.isNotBlank()) return message
        return when (status) {
            401 -> "Please sign in again."
            403 -> "You are not allowed to do this."
            404 -> "Not found."
            else -> "Something went wrong (error $status)."
        }
    }
}
