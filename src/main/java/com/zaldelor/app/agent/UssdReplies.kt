package com.zaldelor.app.agent

/**
 * Pure helpers for reading USSD replies. The phrase lists are passed in so a
 * carrier rule can supply its own wording.
 */
object UssdReplies {

    /** Used when a rule carries no success/failure phrases. */
    val DEFAULT_SUCCESS_PHRASES = listOf(
        "successfully",
        "you have bought",
        "you have purchased",
        "has been sent",
        "request has been received",
        "confirmed",
    )

    val DEFAULT_FAILURE_PHRASES = listOf(
        "already purchased",
        "already bought",
        "insufficient",
        "not enough",
        "failed",
        "invalid",
        "not allowed",
        "try again",
        "error",
        "unable",
    )

    val DEFAULT_ALLOWED_PREFIXES = listOf("*180", "*144")

    /**
     * Whether a reply means the purchase actually went through. Failure
     * phrases win over success phrases so "purchase failed" never reads as a
     * sale. An empty reply is treated as NOT sent.
     */
    fun wasSent(reply: String?, successPhrases: List<String>, failurePhrases: List<String>): Boolean {
        // Both the reply and each phrase are lowercased and trimmed, so matching ignores case and
        // surrounding spaces.
        val text = (reply ?: "").lowercase().trim()
        if (text.isEmpty()) {
            return false
        }
        // Every text contains a blank string, so blank phrases are skipped. Without that, one
        // blank entry would match every reply.
        if (failurePhrases.any { it.isNotBlank() && text.contains(it.lowercase().trim()) }) {
            return false
        }
        return successPhrases.any { it.isNotBlank() && text.contains(it.lowercase().trim()) }
    }

    /**
     * The first menu step must look like a carrier code: starts with `*`,
     * ends with `#` and begins with one of [allowedPrefixes]. Anything else
     * would otherwise reach `placeCall` and dial an arbitrary number.
     */
    fun isAllowedCode(firstStep: String, allowedPrefixes: List<String>): Boolean {
        val code = firstStep.trim()
        if (!code.startsWith("*") || !code.endsWith("#")) {
            return false
        }
        // This is a plain prefix test, so "*1801#" also passes for "*180".
        return allowedPrefixes.any { it.isNotBlank() && code.startsWith(it.trim()) }
    }

    /**
     * The airtime balance from a `*144#` reply: the first `Ksh`-style amount,
     * optionally preceded by "bal"/"balance", with thousands separators
     * removed. Null when no amount is found.
     */
    fun airtimeBalance(reply: String?): Double? {
        // The amount must start with a digit, and commas are dropped afterwards. For example,
        // "Bal: Ksh 1,250.50" gives 1250.5. Only up to two decimals are read.
        val match = Regex("""(?i)(?:bal(?:ance)?\D{0,20}?)?k\s?sh?s?\.?\s*:?\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""")
            .find(reply ?: "") ?: return null
        return match.groupValues[1].replace(",", "").toDoubleOrNull()
    }
}
