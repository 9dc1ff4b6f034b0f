/*
 * Checks the rules the app's jobs rest on, without Android: pairing packets, which USSD codes may
 * be dialled, how a carrier reply is read, request signing, the order of USSD menu answers, and
 * how JSON values and amounts become text. Each test feeds fixed inputs and compares exact
 * results, so a change in trimming, case or fallback shows up here.
 */
package com.zaldelor.app

import com.zaldelor.app.agent.Pairing
import com.zaldelor.app.agent.UssdReplies
import com.zaldelor.app.agent.UssdSession
import com.zaldelor.app.core.Signer
import com.zaldelor.app.ui.kes
import com.zaldelor.app.ui.money
import com.zaldelor.app.ui.objects
import com.zaldelor.app.ui.safeText
import com.zaldelor.app.ui.text
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, run on the plain JVM. */
class RulesTest {
    @Test fun pairingPacketParsing() {
        val packet = """{"api_base":"http://h/api/gateway/v1/1/","signing_key":"k","gateway_name":"Shop"}"""
        // The trailing slash of api_base is dropped, and toJson parses back to an equal Pairing.
        assertEquals(Pairing("http://h/api/gateway/v1/1", "k", "Shop"), Pairing.parse(packet))
        assertEquals(Pairing.parse(packet), Pairing.parse(Pairing.parse(packet)!!.toJson()))
        // A packet without gateway_name takes the name passed as the second argument.
        assertEquals("shop-phone", Pairing.parse("""{"api_base":"http://h","signing_key":"k"}""", "shop-phone")!!.gatewayName)
        for (bad in listOf(null, "", "not json", """{"signing_key":"k"}""", """{"api_base":"http://h","signing_key":null}""")) {
            // bad doubles as the assertion message, so a failure names the input that parsed.
            assertNull(bad, Pairing.parse(bad))
        }
    }

    @Test fun allowedCodesNeedAStarAHashAndAnAllowedPrefix() {
        // The blank prefix must not let every code through: *100*1# below is still refused.
        val prefixes = listOf("*180", " ")
        assertTrue(UssdReplies.isAllowedCode(" *180*1# ", prefixes))
        // A code missing its final #, or a phone number with no star, is refused.
        assertFalse(UssdReplies.isAllowedCode("*180*1", prefixes))
        assertFalse(UssdReplies.isAllowedCode("0712345678", prefixes))
        assertFalse(UssdReplies.isAllowedCode("*100*1#", prefixes))
    }

    @Test fun aReplyIsSentOnlyWithASuccessAndNoFailurePhrase() {
        val success = listOf("successfully", "")
        val failure = listOf("failed", " ")
        assertTrue(UssdReplies.wasSent("You have bought 1GB SUCCESSFULLY.", success, failure))
        // A failure phrase wins even when a success phrase is also present. Matching ignores case,
        // as SUCCESSFULLY shows.
        assertFalse(UssdReplies.wasSent("Purchase failed, not done successfully.", success, failure))
        assertFalse(UssdReplies.wasSent("Request received.", success, failure))
        assertFalse(UssdReplies.wasSent(null, success, failure))
    }

    @Test fun airtimeBalanceReadsTheFirstShillingAmount() {
        // Only the first amount, 1,250.50, is read, giving 1250.5; the bonus is ignored.
        assertEquals(1250.5, UssdReplies.airtimeBalance("Your airtime balance is Ksh 1,250.50. Bonus Ksh 20")!!, 0.0)
        assertNull(UssdReplies.airtimeBalance("UNKNOWN APPLICATION"))
    }

    @Test fun signatureIsHmacOfBodyAndTimestamp() {
        // A fixed expected value: any change to how the body, the timestamp and the key are
        // combined changes it.
        assertEquals(
            "0f857a132e416ecf1ab9fdf7ad21bbb3bbbe047f4730e9f032d88143a2692bfe",
            Signer.sign("""{"slots":[1]}""", 1_700_000_000, "gateway-key"),
        )
    }

    @Test fun menuAnswersGoInOrderAndTheFinalTextEndsTheSession() {
        val done = CompletableDeferred<String?>()
        UssdSession.start(listOf("0712345678", "1"), done)
        assertEquals("0712345678", UssdSession.nextReply("Enter the number:"))
        assertEquals("1", UssdSession.nextReply("1. Confirm"))
        // A screen after the last answer gets null, yet the session stays active until finish is
        // called.
        assertNull(UssdSession.nextReply("Bought."))
        assertTrue(UssdSession.isActive())
        UssdSession.finish("Bought.")
        // The second finish is ignored, and done keeps the first text.
        UssdSession.finish("again")
        assertFalse(UssdSession.isActive())
        assertEquals("Bought.", runBlocking { done.await() })
    }

    @Test fun jsonValuesAsText() {
        val json = JSONObject("""{"a":"x","blank":" ","none":null,"n":1250.5,"list":[{"id":1},2,null,{"id":3}]}""")
        assertEquals("x", text(json, "a"))
        assertNull(text(json, "blank"))
        assertNull(text(json, "none"))
        assertNull(text(json, "absent"))
        assertEquals("—", (null as JSONObject?).safeText("a"))
        assertEquals("—", json.safeText("none"))
        // objects keeps only the JSON objects: the 2 and the null are skipped, leaving ids 1 and
        // 3.
        assertEquals(listOf(1, 3), json.optJSONArray("list").objects().map { it.optInt("id") })
        assertTrue(objects(null as JSONArray?).isEmpty())
    }

    @Test fun amountsGetThousandsSeparators() {
        assertEquals("KES 1,250", kes(1250))
        // 1250.5 keeps its one decimal and gains a comma; a null or absent value becomes a dash.
        assertEquals("1,250.5", money(JSONObject("""{"n":1250.5}"""), "n"))
        assertEquals("—", money(JSONObject("""{"n":null}"""), "n"))
        assertEquals("—", money(JSONObject(), "n"))
    }
}
