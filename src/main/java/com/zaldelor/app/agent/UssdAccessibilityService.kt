/*
 * Drives each USSD dialog screen for UssdSession: every accessibility event is flattened into its
 * node tree, the dialog text is read, and the session is either answered with its next reply or
 * finished with the final text.
 */
package com.zaldelor.app.agent

import android.accessibilityservice.AccessibilityService
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Answers the phone's USSD dialog while a [UssdSession] runs: types the next reply into the
 * dialog and sends it, or, when the dialog asks nothing more, ends the session with its text.
 */
class UssdAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!UssdSession.isActive()) return
        val nodes = (event.source ?: return).withDescendants()
        val input = nodes.firstOrNull { it.isEditable }
        // Editable and clickable nodes are left out, so the text holds the message but not the
        // field or buttons.
        val screenText = nodes.filter { !it.isEditable && !it.isClickable }.mapNotNull { it.text?.toString() }
            .filter { it.isNotBlank() }.joinToString("\n")
        val reply = input?.let { UssdSession.nextReply(screenText) }
        // The dialog's positive button (android:id/button1) is "Send" on a menu.
        val send = nodes.firstOrNull { it.viewIdResourceName == "android:id/button1" }
        // Without a field, a reply or a Send button the dialog counts as the last: its text
        // finishes the session and Back dismisses it.
        if (input != null && reply != null && send != null) {
            input.performAction(
                AccessibilityNodeInfo.ACTION_SET_TEXT,
                Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, reply) },
            )
            send.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        } else {
            UssdSession.finish(screenText)
            performGlobalAction(GLOBAL_ACTION_BACK)
        }
    }

    override fun onInterrupt() {}

    private fun AccessibilityNodeInfo.withDescendants(): List<AccessibilityNodeInfo> =
        listOf(this) + (0 until childCount).mapNotNull { getChild(it) }.flatMap { it.withDescendants() }
}
