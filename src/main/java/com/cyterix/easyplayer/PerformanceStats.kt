/*
 * Aggregates one issue recording's measurements: per-frame durations from FrameMetrics (on the
 * frame-metrics thread) and remote key timings (on the main thread), read as text by summary on the
 * diagnostic writer. A frame is slow when its total duration exceeds the frame budget. Memory stays
 * bounded however long a recording runs: millisecond histograms for percentiles, the five worst
 * frames, and per-screen totals for at most 40 screens (later screens are counted as "other").
 */
package com.cyterix.easyplayer

import java.util.Locale

class PerformanceStats(frameBudgetNanos: Long) {
    private val budget = frameBudgetNanos.coerceAtLeast(1L)
    private val created = System.nanoTime()
    private val lock = Any()

    private class Frame(
        val scene: String, val total: Long, val layoutMeasure: Long, val draw: Long, val input: Long, val at: Long
    )

    private class Screen {
        var frames = 0L
        var slow = 0L
        var totalNanos = 0L
        var worst = 0L
    }

    private var frames = 0L
    private var slowFrames = 0L
    private var verySlowFrames = 0L
    private var droppedReports = 0L
    private val frameHistogram = Histogram()
    private val worstFrames = ArrayList<Frame>()
    private val screens = LinkedHashMap<String, Screen>()

    private var keys = 0L
    private var slowKeys = 0L
    private var queuedTotal = 0L
    private var queuedWorst = 0L
    private var handlingWorst = 0L
    private val handlingHistogram = Histogram()

    /**
     * One rendered frame; durations in nanoseconds. dropped is how many frames' metrics the system
     * skipped reporting since the previous call.
     */
    fun frame(scene: String, total: Long, layoutMeasure: Long, draw: Long, input: Long, dropped: Int) {
        val at = System.nanoTime() - created
        synchronized(lock) {
            droppedReports += dropped.coerceAtLeast(0)
            if (total < 0) return
            frames++
            val slow = total > budget
            if (slow) slowFrames++
            if (total > budget * 3) verySlowFrames++
            frameHistogram.add(total)
            val name = if (scene in screens || screens.size < MAX_SCREENS) scene else OTHER
            val screen = screens.getOrPut(name) { Screen() }
            screen.frames++
            if (slow) screen.slow++
            screen.totalNanos += total
            screen.worst = maxOf(screen.worst, total)
            if (worstFrames.size < MAX_WORST || total > worstFrames.last().total) {
                worstFrames.add(Frame(name, total, layoutMeasure, draw, input, at))
                worstFrames.sortByDescending { it.total }
                if (worstFrames.size > MAX_WORST) worstFrames.removeAt(worstFrames.lastIndex)
            }
        }
    }

    /** One remote key: queuedMillis waited before handling began, handlingNanos spent handling it. */
    fun key(queuedMillis: Long, handlingNanos: Long) {
        val queued = queuedMillis.coerceAtLeast(0L)
        val handling = handlingNanos.coerceAtLeast(0L)
        synchronized(lock) {
            keys++
            queuedTotal += queued
            queuedWorst = maxOf(queuedWorst, queued)
            handlingWorst = maxOf(handlingWorst, handling)
            handlingHistogram.add(handling)
            if (queued * 1_000_000L + handling > SLOW_KEY_NANOS) slowKeys++
        }
    }

    fun summary(): String = synchronized(lock) {
        val out = StringBuilder()
        out.append("FRAMES\n")
        out.append("Frame budget: ${ms(budget)} ms\n")
        if (frames == 0L) {
            out.append("No frames measured")
            if (droppedReports > 0) out.append(" · metrics not reported for $droppedReports frames")
            out.append('\n')
        } else {
            out.append("Frames measured: $frames · slow (> ${ms(budget)} ms): $slowFrames (${percent(slowFrames, frames)})")
            out.append(" · very slow (> ${ms(budget * 3)} ms): $verySlowFrames")
            out.append(" · metrics not reported: $droppedReports\n")
            out.append("Frame time: median ${frameHistogram.percentile(50)} · p95 ${frameHistogram.percentile(95)}")
            out.append(" · p99 ${frameHistogram.percentile(99)} · worst ${ms(worstFrames.firstOrNull()?.total ?: 0L)} ms\n")
            out.append("BY SCREEN (most slow frames first)\n")
            screens.entries.sortedWith(compareByDescending<Map.Entry<String, Screen>> { it.value.slow }
                .thenByDescending { it.value.frames })
                .forEach { (name, screen) ->
                    out.append("  $name: ${screen.frames} frames · ${screen.slow} slow")
                    out.append(" · average ${ms(screen.totalNanos / screen.frames)} ms · worst ${ms(screen.worst)} ms\n")
                }
            out.append("WORST FRAMES\n")
            worstFrames.forEach {
                out.append("  ${ms(it.total)} ms on ${it.scene} at +${seconds(it.at)} s")
                out.append(" (layout/measure ${ms(it.layoutMeasure)} ms · draw ${ms(it.draw)} ms · input ${ms(it.input)} ms)\n")
            }
        }
        out.append("KEY LATENCY\n")
        if (keys == 0L) {
            out.append("No remote keys measured\n")
        } else {
            out.append("Keys measured: $keys · slow (waited + handled > ${SLOW_KEY_NANOS / 1_000_000L} ms): $slowKeys\n")
            out.append("Handling: median ${handlingHistogram.percentile(50)} · p95 ${handlingHistogram.percentile(95)}")
            out.append(" · worst ${ms(handlingWorst)} ms\n")
            out.append("Waited before handling: average ${queuedTotal / keys} ms · worst $queuedWorst ms\n")
        }
        out.toString()
    }

    /** Counts per whole millisecond up to one second, plus one bucket for anything longer. */
    private class Histogram {
        private val buckets = LongArray(LIMIT_MS + 1)
        private var count = 0L

        fun add(nanos: Long) {
            buckets[(nanos / 1_000_000L).coerceIn(0L, LIMIT_MS.toLong()).toInt()]++
            count++
        }

        /** The bucket holding the given percentile, as "< n ms" (or "≥ 1000 ms"). */
        fun percentile(p: Int): String {
            if (count == 0L) return "n/a"
            val rank = (count * p + 99) / 100
            var seen = 0L
            for (i in buckets.indices) {
                seen += buckets[i]
                if (seen >= rank) return if (i == LIMIT_MS) "≥ $LIMIT_MS ms" else "< ${i + 1} ms"
            }
            return "≥ $LIMIT_MS ms"
        }

        private companion object {
            const val LIMIT_MS = 1_000
        }
    }

    private fun ms(nanos: Long) = String.format(Locale.US, "%.1f", nanos / 1_000_000.0)
    private fun seconds(nanos: Long) = String.format(Locale.US, "%.1f", nanos / 1_000_000_000.0)
    private fun percent(part: Long, whole: Long) = String.format(Locale.US, "%.1f%%", part * 100.0 / whole)

    private companion object {
        const val MAX_SCREENS = 40
        const val MAX_WORST = 5
        const val OTHER = "other"
        const val SLOW_KEY_NANOS = 100_000_000L
    }
}
