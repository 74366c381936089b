/*
 * Records a performance session of at most two minutes. start() reads the display refresh rate,
 * creates a Session with PerformanceStats, and feeds per-frame metrics into it from a background
 * HandlerThread. It also posts a five-second checkpoint and a two-minute timeout on the activity
 * handler. Key handling is timed by calling inputStart before processing and inputEnd after it.
 * stopAndSave and discard clear the session, then detach removes the callbacks, the listener and
 * the thread. Frame and key callbacks compare against the Session they captured, so late calls
 * from an ended session are ignored.
 */
package com.cyterix.easyplayer

import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.view.FrameMetrics
import android.view.KeyEvent
import android.view.Window

class IssueRecorder(private val activity: NNActivity) {
    /**
     * One recording. While ended is null, snapshot measures the duration against the current
     * uptime, truncated to whole seconds, so 2,999 ms reports 2.
     */
    class Session(val started: Long, val stats: PerformanceStats, val refresh: Float) {
        @Volatile var ended: Long? = null
        @Volatile var note: String = ""
        fun snapshot(): String {
            val duration = ((ended ?: SystemClock.uptimeMillis()) - started) / 1_000L
            return "Recording duration so far: $duration seconds\nDisplay refresh at start: $refresh Hz\n$note\n${stats.summary()}"
        }
    }

    /**
     * started is in elapsedRealtime nanoseconds, taken when handling begins. queued is how many
     * milliseconds the event waited since its eventTime, floored at zero.
     */
    data class Input(val session: Session, val started: Long, val queued: Long)

    @Volatile private var session: Session? = null
    private var thread: HandlerThread? = null
    private var listener: Window.OnFrameMetricsAvailableListener? = null
    val active get() = session != null
    val seconds get() = session?.let { ((SystemClock.uptimeMillis() - it.started) / 1_000L) } ?: 0L

    fun start() {
        if (active) return
        // A missing display, or a rate outside 1 to 240 Hz, falls back to 60. At 60 Hz the frame
        // budget passed below is 16,666,666 ns.
        val refresh = activity.window.decorView.display?.refreshRate?.takeIf { it in 1f..240f } ?: 60f
        val current = Session(SystemClock.uptimeMillis(), PerformanceStats((1_000_000_000.0 / refresh).toLong()), refresh)
        session = current
        ErrorLog.performanceContext = { current.snapshot() }
        val metricsThread = HandlerThread("nn-frame-metrics", Process.THREAD_PRIORITY_BACKGROUND)
        metricsThread.start()
        thread = metricsThread
        val metricsListener = Window.OnFrameMetricsAvailableListener { _, metrics, dropped ->
            if (session === current) {
                current.stats.frame(
                    ErrorLog.scene,
                    metrics.getMetric(FrameMetrics.TOTAL_DURATION),
                    metrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION),
                    metrics.getMetric(FrameMetrics.DRAW_DURATION),
                    metrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION),
                    dropped
                )
            }
        }
        try {
            activity.window.addOnFrameMetricsAvailableListener(metricsListener, Handler(metricsThread.looper))
            listener = metricsListener
        } catch (_: Exception) {
            current.note = "Frame measurements unavailable; remote timing and navigation context are still recorded."
            metricsThread.quitSafely()
            thread = null
        }
        ErrorLog.event("Issue recording started")
        activity.handler.post(checkpoint)
        activity.handler.postDelayed(timeout, 120_000)
    }

    fun inputStart(event: KeyEvent): Input? {
        val current = session ?: return null
        // Only key-down events for diagnostic keys are timed. Other events return null, which
        // inputEnd ignores.
        if (event.action != KeyEvent.ACTION_DOWN || !DiagnosticKeys.contains(event.keyCode)) return null
        return Input(current, SystemClock.elapsedRealtimeNanos(), (SystemClock.uptimeMillis() - event.eventTime).coerceAtLeast(0L))
    }

    fun inputEnd(input: Input?) {
        val current = input ?: return
        // Ignores inputs that began in a session that has since ended or been replaced.
        if (session !== current.session) return
        current.session.stats.key(current.queued, SystemClock.elapsedRealtimeNanos() - current.started)
    }

    private val timeout = Runnable { stopAndSave("Two-minute limit reached") }
    private val checkpoint = object : Runnable {
        override fun run() {
            val current = session ?: return
            ErrorLog.checkpointIssue(current::snapshot)
            // Reschedules itself every five seconds. It stops once session is null, and detach
            // also removes any pending post.
            activity.handler.postDelayed(this, 5_000)
        }
    }

    private fun detach() {
        activity.handler.removeCallbacks(timeout)
        activity.handler.removeCallbacks(checkpoint)
        listener?.let { runCatching { activity.window.removeOnFrameMetricsAvailableListener(it) } }
        listener = null
        thread?.quitSafely()
        thread = null
        ErrorLog.performanceContext = null
    }

    fun stopAndSave(reason: String = "Stopped by user") {
        val current = session ?: return
        // The end is stamped and the session cleared before detach, so the callbacks stop
        // recording and the saved snapshot has a fixed duration.
        current.ended = SystemClock.uptimeMillis()
        session = null
        detach()
        ErrorLog.event("Issue recording stopped")
        ErrorLog.saveIssue { "$reason\n${current.snapshot()}" }
    }

    /**
     * Ends the session without saving anything.
     */
    fun discard() {
        session = null
        detach()
    }
}
