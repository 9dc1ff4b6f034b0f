/*
 * Sends POST requests to a gateway base URL, with the JSON body signed by Signer using the current
 * time in seconds. The exact string that was signed is also sent as the request body, and the
 * timestamp and hex signature go in the X-Timestamp and X-Signature headers, so the receiver can
 * recompute the same HMAC. Failures become ApiException, and a 401 reply is reported as a refused
 * key.
 */
package com.zaldelor.app.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import com.zaldelor.app.core.Signer

/**
 * Posts signed payloads to the gateway.
 *
 * The body is signed and sent as the same string.
 */
class GatewayApi(private val apiBase: String, private val signingKey: String) {

    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) {
            val payload = body.toString()
            // Whole seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
            val timestamp = System.currentTimeMillis() / 1000
            val signature = Signer.sign(payload, timestamp, signingKey)

            val request = Request.Builder()
                .url("$apiBase/$path")
                .header("Accept", "application/json")
                .header("X-Timestamp", timestamp.toString())
                .header("X-Signature", signature)
                .post(payload.toRequestBody(JSON_TYPE))
                .build()

            val response = try {
                http.newCall(request).execute()
            } catch (e: IOException) {
                throw ApiException("Could not reach Haso.")
            }
            response.use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful)
                    throw ApiException(
                        if (response.code == 401)
                            "The gateway key was refused. Connect this phone again."
                        else
                            "Haso answered with error ${response.code}.",
                        status = response.code,
                    )
                // A successful reply whose body is not valid JSON is not caught here, so
                // JSONObject throws to the caller.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        }
}
