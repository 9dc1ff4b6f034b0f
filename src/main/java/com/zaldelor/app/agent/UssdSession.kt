package com.zaldelor.app.agent

import kotlinx.coroutines.CompletableDeferred

/**
 * A running USSD dial session: the prompt answers still to send, and the
 * result the waiting coroutine is parked on.
 */
object UssdSession {
    private val lock = Any()
    private var replies: ArrayDeque<String> = ArrayDeque()
    private var result: CompletableDeferred<String?>? = null

    var lastScreenText: String = ""
        private set

    /** Bumped on every new dial; [start] hands back the number the session got. */
    @Volatile
    var sessionNumber: Long = 0
        private set

    fun start(nextReplies: List<String>, deferred: CompletableDeferred<String?>): Long =
        synchronized(lock) {
            // The list is copied into a fresh deque, so replies left from an earlier session are
            // dropped.
            replies = ArrayDeque(nextReplies)
            result = deferred
            lastScreenText = ""
            // Postfix increment, so start returns the value sessionNumber had before this call.
            sessionNumber++
        }

    fun isActive(): Boolean = synchronized(lock) { result?.isActive == true }

    /** Takes the next prompt reply to send, or null when none are left. */
    fun nextReply(screenText: String): String? = synchronized(lock) {
        // The screen text is recorded even when no reply is left, so lastScreenText always holds
        // the latest prompt.
        lastScreenText = screenText
        replies.removeFirstOrNull()
    }

    fun hasMoreReplies(): Boolean = synchronized(lock) { replies.isNotEmpty() }

    /** Ends the session, completing the waiting result with [finalText]. */
    fun finish(finalText: String?) = synchronized(lock) {
        // A second finish completes nothing, because result is already null.
        result?.complete(finalText)
        result = null
        replies.clear()
    }
}
