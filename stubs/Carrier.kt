// STAND-IN for the carrier network and the phone's dialer (a device that Robolectric lacks): a SIM's
// USSD codes answered as a carrier would. A single request is answered by callback; a placed call of a
// code opens the phone's USSD dialog, shown screen by screen to the enabled accessibility services as
// the system would, taking each answer typed and sent, and ending on the carrier's final message.
// Its shadows are named in robolectric.properties.
package com.zaldelor.stubs

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowTelephonyManager

/** The carrier: its airtime balance code and data bundle menus. */
object Carrier {
    const val BALANCE_CODE = "*144#"

    /** The airtime the SIM holds, in KES; each bundle bought is paid from it. */
    var airtime = 1250.50

    /** Data bundle number (as in *180*n#) to its price in KES. */
    private val bundlePrices = mapOf("1" to 99, "2" to 499, "3" to 999)

    /** One dialled code: the screen the carrier shows now, and whether it takes an answer. */
    class Session(private val code: String) {
        private val answers = mutableListOf<String>()
        var text = ""; private set
        var asks = false; private set

        init { show() }

        fun answer(input: String) {
            answers += input.trim()
            show()
        }

        private fun show() {
            val bundle = Regex("""\*180\*(\d+)#""").matchEntire(code)?.groupValues?.get(1)
            val price = bundlePrices[bundle]
            asks = price != null && answers.size < 2
            text = when {
                code == BALANCE_CODE -> "Your airtime balance is Ksh %,.2f.".format(airtime)
                price == null -> "UNKNOWN APPLICATION"
                answers.isEmpty() -> "Data bundle $bundle for KES $price.\nEnter the number to send it to:"
                answers.size == 1 -> "Send bundle $bundle to ${answers[0]} for KES $price?\n1. Confirm\n2. Cancel"
                answers[1] != "1" -> "Request cancelled."
                airtime < price -> "Insufficient airtime. Top up and try again."
                else -> {
                    airtime -= price
                    "You have bought data bundle $bundle for ${answers[0]} successfully."
                }
            }
        }
    }

    /** Shows [session]'s screen to [service] as the phone's USSD dialog. */
    internal fun showDialog(service: AccessibilityService, session: Session) {
        val dialog = AccessibilityNodeInfo().apply { className = "android.app.AlertDialog" }
        val shadow = Shadow.extract<ShadowAccessibilityNodeInfo>(dialog)
        shadow.addChild(AccessibilityNodeInfo().apply { className = "android.widget.TextView"; text = session.text })
        if (session.asks) {
            var typed = ""
            val input = AccessibilityNodeInfo().apply { className = "android.widget.EditText"; isEditable = true }
            Shadow.extract<ShadowAccessibilityNodeInfo>(input).setOnPerformActionListener { action, args ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    typed = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
                }
                true
            }
            shadow.addChild(input)
            shadow.addChild(button("android:id/button1", "Send") {
                session.answer(typed)
                showDialog(service, session)
            })
            shadow.addChild(button("android:id/button2", "Cancel") {})
        } else {
            shadow.addChild(button("android:id/button1", "OK") {})
        }
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.android.phone"
            className = "android.app.AlertDialog"
        }
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(dialog)
        Handler(Looper.getMainLooper()).post { service.onAccessibilityEvent(event) }
    }

    private fun button(id: String, label: String, onClick: () -> Unit) = AccessibilityNodeInfo().apply {
        className = "android.widget.Button"
        viewIdResourceName = id
        text = label
        isClickable = true
        Shadow.extract<ShadowAccessibilityNodeInfo>(this).setOnPerformActionListener { action, _ ->
            if (action == AccessibilityNodeInfo.ACTION_CLICK) onClick()
            true
        }
    }
}

/** A single USSD request, answered by the carrier through the callback. */
@Implements(TelephonyManager::class)
class CarrierTelephonyManager : ShadowTelephonyManager() {
    /**
     * Android gives each subscription a TelephonyManager of its own. Here, when the shadow has
     * none for an id, createForSubscriptionId falls back to this real manager, so both SIMs share
     * it and the same carrier answers each.
     */
    @RealObject lateinit var real: TelephonyManager

    /** Each SIM's manager is this phone's manager. */
    @Implementation
    override fun createForSubscriptionId(subId: Int): TelephonyManager = super.createForSubscriptionId(subId) ?: real

    /**
     * Android sends the request to the network and may call onReceiveUssdResponseFailed. Here the
     * reply is always the first screen of a Carrier.Session for the code, never a failure, and the
     * subscription is ignored.
     */
    @Implementation
    fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val screen = Carrier.Session(request).text
        handler.post { callback.onReceiveUssdResponse(real, request, screen) }
    }
}

/** A placed call of a USSD code opens the carrier's dialog for the enabled accessibility services. */
@Implements(TelecomManager::class)
class CarrierTelecomManager : ShadowTelecomManager() {
    /**
     * Android hands a placed call to the dialer. Here, besides recording the call, a code ending
     * in # opens the carrier's dialog in an instance of each enabled accessibility service that
     * Robolectric sets up for it.
     */
    @Implementation
    override fun placeCall(address: Uri, extras: Bundle?) {
        super.placeCall(address, extras)
        val code = address.schemeSpecificPart
        if (!code.endsWith("#")) return
        val context = RuntimeEnvironment.getApplication()
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        Handler(Looper.getMainLooper()).post {
            val session = Carrier.Session(code)
            enabled.orEmpty().split(':').mapNotNull { ComponentName.unflattenFromString(it) }.forEach { component ->
                @Suppress("UNCHECKED_CAST")
                val service = Robolectric.setupService(Class.forName(component.className) as Class<AccessibilityService>)
                Carrier.showDialog(service, session)
            }
        }
    }
}
