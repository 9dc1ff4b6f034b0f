/*
 * Computes an HMAC-SHA256 signature of a body with a timestamp appended, and returns it as
 * lowercase hex, two digits per byte.
 */
package com.zaldelor.app.core

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 signing:
 *   signature = hex( HMAC-SHA256( body + timestamp, key ) )
 */
object Signer {
    fun sign(body: String, timestamp: Long, signingKey: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(signingKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The timestamp is appended as decimal text, so body {} with timestamp 1700 is signed as
        // the string {}1700.
        val digest = mac.doFinal((body + timestamp).toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
