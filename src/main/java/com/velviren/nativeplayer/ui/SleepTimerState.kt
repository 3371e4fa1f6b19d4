package com.velviren.nativeplayer.ui

/** State of the sleep timer. */
data class SleepTimerState(
    val endsAt: Long? = null,
    val endOfTrack: Boolean = false,
    val remainingMs: Long = 0L,
    /** Set when the timer has just fired. */
    val justFinished: Boolean = false,
) {
    /**
     * A clock deadline or end-of-track mode counts as running. remainingMs plays no part.
     */
    val active: Boolean get() = endsAt != null || endOfTrack
}
