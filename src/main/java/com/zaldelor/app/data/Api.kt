package com.zaldelor.app.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(40, TimeUnit.SECONDS)
    .build()

internal val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Asks the server which release of this app is current.
 *
 * Uses no login and no stored server. Returns null on any failure.
 */
suspend fun latestApp(server: String): LatestApp? = withContext(Dispatchers.IO) {
    // A blank address returns null without making any request.
    if (server.isBlank()) return@withContext null
    try {
        // Trailing slashes are dropped so the path joins with a single slash.
        val request = Request.Builder()
            .url(server.trimEnd('/') + "/api/app/v1/version")
            .header("Accept", "application/json")
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            val body = JSONObject(response.body?.string().orEmpty())
            // A missing or JSON-null version_code means no version, rather than optInt falling
            // back to 0.
            if (body.isNull("version_code")) return@withContext null
            // The notes value is also treated as absent when it reads as the text "null".
            LatestApp(
                version      = body.optString("version"),
                versionCode  = body.optInt("version_code"),
                notes        = body.optString("notes").takeIf { it.isNotBlank() && it != "null" },
                downloadPage = body.optString("download_page"),
            )
        }
    } catch (e: Exception) {
        // No internet, a bad address, a server that is down: no version is reported.
        null
    }
}
