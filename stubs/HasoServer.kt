// STAND-IN for the Haso server (a server that commands other machines, the gateway phones, so it is not
// rebuilt here): a plain in-memory server on 127.0.0.1 and a free port, with its own small data set that
// the app's actions really change. It serves the app API under /api/app/v1/ and the gateway API under
// /api/gateway/v1/{gateway}/, which a pairing's api_base points at; gateway calls must carry X-Timestamp
// and X-Signature = hex(HMAC-SHA256(body + timestamp, the gateway's signing key)).
package com.zaldelor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.OffsetDateTime
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class HasoServer private constructor(private val http: HttpServer) {

    val address: String get() = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    /** A refusal: the status code and the JSON body that says why. */
    private class Refused(val code: Int, val body: JSONObject) : Exception()

    private fun refuse(code: Int, message: String, field: String? = null): Nothing = throw Refused(
        code,
        JSONObject().put("message", message).apply {
            if (field != null) put("errors", JSONObject().put(field, JSONArray().put(message)))
        },
    )

    private fun ago(minutes: Long) = OffsetDateTime.now().minusMinutes(minutes).withNano(0).toString()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun newSecret() = hex(ByteArray(16).also(SecureRandom()::nextBytes))

    // -----------------------------------------------------------------------
    // Data
    // -----------------------------------------------------------------------

    private class User(val name: String, val email: String, val password: String, val isAdmin: Boolean, val roles: Map<String, String>)

    private val users = listOf(
        User("Amina Platform", "admin@haso.test", "admin-pass", true, emptyMap()),
        User("Otieno Partner", "owner@haso.test", "owner-pass", false, mapOf("nairobi-data" to "owner", "mombasa-bundles" to "staff")),
    )
    private val tokens = HashMap<String, User>()

    private class Partner(val slug: String, val name: String, val phone: String, val wallet: Double, val status: String, val tokens: Int)

    private val partners = listOf(
        Partner("nairobi-data", "Nairobi Data", "0711000111", 18250.0, "active", 40),
        Partner("mombasa-bundles", "Mombasa Bundles", "0722000222", 5400.5, "active", 620),
        Partner("kisumu-net", "Kisumu Net", "0733000333", 0.0, "suspended", 0),
    )

    private class Bundle(val id: Long, val title: String, val priceKes: Int, val code: String)

    private val bundles = listOf(
        Bundle(1, "1GB · 24 hours", 99, "*180*1#"),
        Bundle(2, "5GB · 7 days", 499, "*180*2#"),
        Bundle(3, "10GB · 30 days", 999, "*180*3#"),
    )

    private class Order(
        val id: Long, val partner: String, var bundle: Bundle, val priceKes: Int, val source: String, val createdAt: String,
        val recipient: String?, val accountReference: String, var phone: String, var status: String,
        var holdReason: String? = null, var sendingLine: String? = null,
    )

    private val orders = mutableListOf(
        Order(1, "nairobi-data", bundles[0], 99, "M-PESA till", ago(5), "Wanjiru K.", "0712345678", "0712345678", "paid"),
        Order(2, "nairobi-data", bundles[1], 499, "M-PESA till", ago(40), null, "0799 88 77", "0799887700", "held", "The typed number is not a Safaricom line."),
        Order(3, "nairobi-data", bundles[0], 99, "Web", ago(90), "Brian O.", "0723456789", "0723456789", "sent", sendingLine = "Nairobi shop phone · SIM 1"),
        Order(4, "nairobi-data", bundles[2], 999, "M-PESA till", ago(300), "Achieng M.", "0734567890", "0734567890", "refunding", "Could not send the bundle"),
        Order(5, "mombasa-bundles", bundles[1], 499, "Web", ago(20), "Hassan A.", "0745678901", "0745678901", "paid"),
    )

    private val orderLooks = mapOf(
        "paid" to ("To send" to "blue"), "held" to ("Needs decision" to "amber"),
        "sent" to ("Sent" to "green"), "refunding" to ("Refunding" to "red"),
    )

    private class Swap(
        val id: Long, val partner: String, val amountKes: Int, val mpesaPhone: String, val suggestedPayoutKes: Int,
        val createdAt: String, var status: String, val holdReason: String? = null,
    ) {
        /** What the customer was paid: the suggested payout until the swap is paid with another. */
        var payoutKes = suggestedPayoutKes
    }

    private val swaps = mutableListOf(
        Swap(1, "nairobi-data", 1000, "0712000001", 850, ago(15), "held", "The airtime came from a new number."),
        Swap(2, "nairobi-data", 500, "0712000002", 425, ago(60), "payout_failed", "M-PESA refused the payout."),
        Swap(3, "nairobi-data", 2000, "0712000003", 1700, ago(200), "paid"),
        Swap(4, "nairobi-data", 300, "0712000004", 255, ago(3), "awaiting_transfer"),
    )

    private val swapLooks = mapOf(
        "held" to ("Held" to "amber"), "payout_failed" to ("Payout failed" to "red"), "paid" to ("Paid" to "green"),
        "awaiting_transfer" to ("Waiting" to "blue"), "rejected" to ("Rejected" to "gray"),
    )

    private class TokenPackage(val id: Long, val tokens: Int, val priceKes: Int)

    private val packages = listOf(TokenPackage(1, 100, 500), TokenPackage(2, 500, 2250), TokenPackage(3, 1000, 4000))

    private class History(val partner: String, val note: String, val tokens: Int, val createdAt: String)

    private val history = mutableListOf(
        History("nairobi-data", "Bought 100 tokens", 100, ago(3000)),
        History("nairobi-data", "Used for 60 bundle orders", -60, ago(60)),
    )

    private class Payment(val id: Long, val partner: String, val tokens: Int, val price: Int, val method: String, val status: String)

    private val payments = mutableListOf(
        Payment(1, "nairobi-data", 100, 6500, "mpesa", "paid"),
        Payment(2, "mombasa-bundles", 500, 29000, "manual", "pending"),
    )

    private class Gateway(
        val id: Long, val partner: String, val name: String, val slug: String, val model: String, var signingKey: String,
        val status: String = "active", var balanceStatus: String = "unknown",
    )

    private val gateways = listOf(
        Gateway(1, "nairobi-data", "Nairobi shop phone", "nairobi-shop", "Tecno Spark 10", newSecret()),
        Gateway(2, "mombasa-bundles", "Mombasa counter phone", "mombasa-counter", "Infinix Hot 30", newSecret(), "disabled"),
    )

    // -----------------------------------------------------------------------
    // As JSON
    // -----------------------------------------------------------------------

    private fun User.toJson() = JSONObject().put("name", name).put("email", email).put("is_admin", isAdmin)
        .put("partners", JSONArray(roles.map { (slug, role) -> JSONObject().put("slug", slug).put("name", partner(slug).name).put("role", role) }))

    private fun look(looks: Map<String, Pair<String, String>>, status: String) =
        JSONObject().put("label", looks[status]?.first ?: status).put("color", looks[status]?.second ?: "gray")

    private fun Order.toJson(): JSONObject {
        val open = status == "paid" || status == "held"
        return JSONObject().put("id", id).put("title", bundle.title).put("price_kes", priceKes).put("source", source)
            .put("created_at", createdAt).put("recipient", recipient).put("account_reference", accountReference)
            .put("hold_reason", holdReason).put("sending_line", sendingLine).put("status", look(orderLooks, status))
            .put("can", JSONObject().put("mark_sent", open).put("couldnt_send", open).put("choose_bundle", status == "held"))
    }

    private fun Swap.toJson(): JSONObject {
        val payable = status == "held" || status == "payout_failed"
        return JSONObject().put("id", id).put("amount_kes", amountKes).put("mpesa_phone", mpesaPhone)
            .put("suggested_payout_kes", suggestedPayoutKes).put("created_at", createdAt).put("hold_reason", holdReason)
            .put("status", look(swapLooks, status))
            .put("can", JSONObject().put("approve", payable).put("reject", payable || status == "awaiting_transfer"))
    }

    private fun Gateway.toJson() = JSONObject().put("id", id).put("name", name).put("slug", slug).put("display_name", name)
        .put("direction", "bundles").put("balance_status", balanceStatus).put("status", status)

    /** The pairing packet for [gatewayId], as its QR code and a pairing code carry it. */
    fun qrValue(gatewayId: Long): String {
        val gateway = gateways.first { it.id == gatewayId }
        return JSONObject().put("api_base", "$address/api/gateway/v1/${gateway.id}")
            .put("signing_key", gateway.signingKey).put("gateway_name", gateway.name).toString()
    }

    // -----------------------------------------------------------------------
    // App API
    // -----------------------------------------------------------------------

    private fun partner(slug: String) = partners.firstOrNull { it.slug == slug } ?: refuse(404, "Not found.")

    private fun token(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

    private fun user(exchange: HttpExchange): User = tokens[token(exchange)] ?: refuse(401, "Unauthenticated.")

    private fun partnerOf(user: User, slug: String): Partner {
        val partner = partner(slug)
        if (!user.isAdmin && slug !in user.roles) refuse(403, "You are not allowed to do this.")
        return partner
    }

    private fun admin(user: User) { if (!user.isAdmin) refuse(403, "You are not allowed to do this.") }

    private fun required(body: JSONObject, field: String): String =
        body.optString(field).trim().takeIf { it.isNotEmpty() && !body.isNull(field) }
            ?: refuse(422, "The ${field.replace('_', ' ')} field is required.", field)

    private fun app(exchange: HttpExchange, route: String, body: JSONObject): JSONObject {
        fun match(pattern: String) = Regex(pattern).matchEntire(route)?.groupValues?.drop(1)

        when (route) {
            "GET version" -> return JSONObject().put("version", "1.1.0").put("version_code", 4)
                .put("notes", "Sends bundles on both SIMs in turn.").put("download_page", "$address/download")
            "POST auth/login" -> {
                val email = required(body, "email")
                val password = required(body, "password")
                required(body, "device_name")
                val user = users.firstOrNull { it.email == email && it.password == password }
                    ?: refuse(422, "These credentials do not match our records.", "email")
                val token = newSecret()
                tokens[token] = user
                return JSONObject().put("token", token).put("user", user.toJson())
            }
        }
        val user = user(exchange)
        when (route) {
            "GET me" -> return JSONObject().put("user", user.toJson())
            "POST auth/logout" -> {
                tokens.remove(token(exchange))
                return JSONObject()
            }
            "GET admin/dashboard" -> {
                admin(user)
                // The whole data set counts as today's.
                val paidSwaps = swaps.filter { it.status == "paid" }
                return JSONObject().put("partners_count", partners.size)
                    .put("platform_revenue_total", payments.filter { it.status == "paid" }.sumOf { it.price })
                    .put("total_wallet_balance", partners.sumOf { it.wallet })
                    .put("movements_total", orders.size + swaps.size + payments.size)
                    .put("movements_unclassified", orders.count { it.status == "held" } + swaps.count { it.status == "held" })
                    .put("errors_open", swaps.count { it.status == "payout_failed" })
                    .put("today", JSONObject().put("today_fees", paidSwaps.sumOf { it.amountKes - it.payoutKes })
                        .put("transfers_count", orders.size + swaps.size).put("today_expenses", paidSwaps.sumOf { it.payoutKes }))
                    .put("gateways", JSONObject().put("total_gateways", gateways.size)
                        .put("enabled_gateways", gateways.count { it.status == "active" })
                        .put("needs_attention", gateways.count { it.status != "active" || it.balanceStatus == "unknown" }))
            }
            "GET admin/partners" -> {
                admin(user)
                return JSONObject().put("partners", JSONArray(partners.map {
                    JSONObject().put("name", it.name).put("slug", it.slug).put("phone", it.phone)
                        .put("wallet_balance", it.wallet).put("status", it.status)
                }))
            }
            "GET admin/token-payments" -> {
                admin(user)
                return JSONObject().put("data", JSONArray(payments.map {
                    JSONObject().put("id", it.id).put("order_number", "TP-%05d".format(it.id))
                        .put("partner", JSONObject().put("name", partner(it.partner).name))
                        .put("payment_method", it.method).put("price_iqd", it.price)
                        .put("total_tokens", it.tokens).put("status", it.status)
                }))
            }
            "GET admin/gateways" -> {
                admin(user)
                return JSONObject().put("data", JSONArray(gateways.map { it.toJson() }))
            }
        }
        match("POST gateways/(\\d+)/pairing-code")?.let { (id) ->
            val gateway = gateways.firstOrNull { it.id == id.toLong() } ?: refuse(404, "Not found.")
            if (!user.isAdmin && user.roles[gateway.partner] != "owner") refuse(403, "You are not allowed to do this.")
            // A fresh packet: the key that an earlier packet carried no longer signs.
            gateway.signingKey = newSecret()
            return JSONObject().put("data", JSONObject().put("qr_value", qrValue(gateway.id)))
        }
        val (slug, rest) = match("(?:GET|POST) partners/([^/]+)/(.+)") ?: refuse(404, "Not found.")
        val partner = partnerOf(user, slug)
        val method = route.substringBefore(' ')
        val path = rest.substringBefore('?')
        val status = Regex("[?&]status=([^&]+)").find(rest)?.groupValues?.get(1)
        val partnerOrders = orders.filter { it.partner == slug }
        val partnerSwaps = swaps.filter { it.partner == slug }
        fun order(id: String) = partnerOrders.firstOrNull { it.id == id.toLong() } ?: refuse(404, "Not found.")
        fun swap(id: String) = partnerSwaps.firstOrNull { it.id == id.toLong() } ?: refuse(404, "Not found.")
        val act = Regex("(bundle-orders|swap-orders)/(\\d+)/([a-z-]+)").matchEntire(path)?.groupValues?.drop(1)
        when {
            method == "GET" && path == "dashboard" -> {
                val sent = partnerOrders.filter { it.status == "sent" }
                val held = partnerOrders.count { it.status == "held" }
                val refunding = partnerOrders.filter { it.status == "refunding" }
                val alerts = JSONArray()
                if (held > 0) alerts.put(JSONObject().put("level", "warning").put("message", "$held bundle order(s) need a decision."))
                if (partner.tokens < 50) alerts.put(JSONObject().put("level", "danger").put("message", "Only ${partner.tokens} tokens left: buy more to keep selling."))
                return JSONObject().put("partner", JSONObject().put("name", partner.name))
                    .put("token_balance", partner.tokens)
                    .put("today", JSONObject().put("delivered_count", sent.size).put("delivered_kes", sent.sumOf { it.priceKes })
                        .put("held_count", held))
                    .put("waiting", JSONObject().put("to_send_count", partnerOrders.count { it.status == "paid" })
                        .put("refunding_count", refunding.size).put("refunding_kes", refunding.sumOf { it.priceKes })
                        .put("payout_failed_count", partnerSwaps.count { it.status == "payout_failed" }))
                    .put("alerts", alerts)
            }
            method == "GET" && path == "bundle-orders" ->
                return JSONObject().put("data", JSONArray(partnerOrders.filter { status == null || it.status == status }.map { it.toJson() }))
            method == "GET" && path == "bundles" ->
                return JSONObject().put("bundles", JSONArray(bundles.map { JSONObject().put("id", it.id).put("title", it.title).put("price_kes", it.priceKes) }))
            method == "GET" && path == "swap-orders" ->
                return JSONObject().put("data", JSONArray(partnerSwaps.filter { status == null || it.status == status }.map { it.toJson() }))
            method == "GET" && path == "gateways" ->
                return JSONObject().put("data", JSONArray(gateways.filter { it.partner == slug }.map { it.toJson() }))
            method == "GET" && path == "tokens" -> {
                val canBuy = partner.status == "active" && (user.isAdmin || user.roles[slug] == "owner")
                return JSONObject().put("balance", partner.tokens).put("can_buy", canBuy)
                    .put("packages", JSONArray(packages.map { JSONObject().put("id", it.id).put("tokens", it.tokens).put("price_kes", it.priceKes) }))
                    .put("history", JSONArray(history.filter { it.partner == slug }.reversed().map {
                        JSONObject().put("note", it.note).put("tokens", it.tokens).put("created_at", it.createdAt)
                    }))
            }
            method == "POST" && path == "tokens/buy" -> {
                val pack = packages.firstOrNull { it.id == body.optLong("package_id") } ?: refuse(422, "Choose a package.", "package_id")
                required(body, "phone")
                payments += Payment(payments.size + 1L, slug, pack.tokens, pack.priceKes, "mpesa", "pending")
                return JSONObject()
            }
            method == "POST" && act != null -> {
                val (kind, id, action) = act
                if (kind == "bundle-orders") {
                    val order = order(id)
                    val open = order.status == "paid" || order.status == "held"
                    when {
                        action == "mark-sent" && open -> order.status = "sent"
                        action == "couldnt-send" && open -> {
                            order.holdReason = required(body, "reason")
                            order.status = "refunding"
                        }
                        action == "choose-bundle" && order.status == "held" -> {
                            order.bundle = bundles.firstOrNull { it.id == body.optLong("volume_bundle_id") }
                                ?: refuse(422, "Choose a bundle.", "volume_bundle_id")
                            order.phone = required(body, "phone")
                            order.holdReason = null
                            order.status = "paid"
                        }
                        else -> refuse(422, "This order can't do that now.")
                    }
                    return JSONObject()
                }
                val swap = swap(id)
                val payable = swap.status == "held" || swap.status == "payout_failed"
                when {
                    action == "approve" && payable -> {
                        if (body.optInt("payout_kes") <= 0) refuse(422, "Enter the amount to pay.", "payout_kes")
                        required(body, "mpesa_phone")
                        swap.payoutKes = body.optInt("payout_kes")
                        swap.status = "paid"
                    }
                    action == "reject" && (payable || swap.status == "awaiting_transfer") -> {
                        required(body, "note")
                        swap.status = "rejected"
                    }
                    else -> refuse(422, "This swap can't do that now.")
                }
                return JSONObject()
            }
        }
        refuse(404, "Not found.")
    }

    // -----------------------------------------------------------------------
    // Gateway API
    // -----------------------------------------------------------------------

    private fun gatewayApi(exchange: HttpExchange, gatewayId: Long, path: String, raw: String, body: JSONObject): JSONObject {
        val gateway = gateways.firstOrNull { it.id == gatewayId } ?: refuse(404, "Not found.")
        val timestamp = exchange.requestHeaders.getFirst("X-Timestamp")?.toLongOrNull() ?: refuse(401, "Unsigned.")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(gateway.signingKey.toByteArray(), "HmacSHA256")) }
        val expected = hex(mac.doFinal((raw + timestamp).toByteArray()))
        val given = exchange.requestHeaders.getFirst("X-Signature").orEmpty()
        if (!MessageDigest.isEqual(expected.toByteArray(), given.toByteArray()) ||
            abs(System.currentTimeMillis() / 1000 - timestamp) > 300) refuse(401, "Invalid signature.")
        Regex("orders/(\\d+)/result").matchEntire(path)?.let { m ->
            val order = orders.firstOrNull { it.id == m.groupValues[1].toLong() && it.partner == gateway.partner && it.status == "paid" }
                ?: refuse(404, "Not found.")
            val reply = body.optString("reply")
            if (body.optBoolean("sent")) {
                order.status = "sent"
                order.sendingLine = "${gateway.name} · SIM ${body.optInt("sim_slot")}"
                return JSONObject().put("status", "sent")
            }
            order.status = "held"
            order.holdReason = reply.ifBlank { "The phone could not send it." }
            return JSONObject().put("status", "failed").put("error", order.holdReason)
        }
        when (path) {
            "poll" -> {
                val waiting = orders.filter { it.partner == gateway.partner && it.status == "paid" }
                return JSONObject().put("gateway", JSONObject().put("model", gateway.model)).put("orders", JSONArray(waiting.map {
                    JSONObject().put("id", it.id).put("recipient", it.recipient ?: it.accountReference).put("phone", it.phone)
                        .put("steps", JSONArray(listOf(it.bundle.code, it.phone, "1")))
                }))
            }
            "balance" -> {
                val slot = body.optInt("sim_slot")
                gateway.balanceStatus = if (body.isNull("balance")) "unknown on SIM $slot"
                    else "KES %.2f on SIM %d".format(body.getDouble("balance"), slot)
                return JSONObject()
            }
        }
        refuse(404, "Not found.")
    }

    private fun handle(exchange: HttpExchange) = synchronized(this) {
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val uri = exchange.requestURI
        val path = uri.path + (uri.rawQuery?.let { "?$it" } ?: "")
        val (code, answer) = try {
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            val gateway = Regex("/api/gateway/v1/(\\d+)/(.+)").matchEntire(uri.path)
            200 to when {
                gateway != null -> gatewayApi(exchange, gateway.groupValues[1].toLong(), gateway.groupValues[2], raw, body)
                path.startsWith("/api/app/v1/") -> app(exchange, "${exchange.requestMethod} ${path.removePrefix("/api/app/v1/")}", body)
                else -> refuse(404, "Not found.")
            }
        } catch (e: Refused) {
            e.code to e.body
        } catch (e: Exception) {
            500 to JSONObject().put("message", e.toString())
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** A new server with fresh data, on 127.0.0.1 and a free port. */
        fun start(): HasoServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val server = HasoServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}

/** Runs the stand-in by hand until the process is stopped. */
fun main() {
    println("Haso server stand-in at ${HasoServer.start().address}")
}
