package com.brireren.app

import android.os.SystemClock
import kotlin.collections.ArrayDeque

/**
 * Decides whether a render-process loss may auto-reload. Kills are counted
 * within a sliding window; a crash or a repeated kill inside the window routes
 * to the error page instead.
 *
 * Timestamps are monotonic (elapsedRealtime) and never persisted.
 */
class RenderCrashGuard(private val windowMs: Long = 60_000L) {

    private val times = ArrayDeque<Long>()

    /**
     * Counts this loss and reports whether the load may auto-reload: true only
     * when it was not a crash and it is the only loss within the window.
     */
    fun shouldAutoReload(didCrash: Boolean): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example with a 60 s window: losses at 0 s and 70 s prune the first, so the second may
        // auto-reload.
        while (times.isNotEmpty() && now - times.first() > windowMs) times.removeFirst()
        times.addLast(now)
        // Crashes are recorded too, so a kill within the window after a crash is also refused.
        return !didCrash && times.size == 1
    }
}
