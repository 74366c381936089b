/*
 * Builds display rows from programmes. It drops empty or inverted intervals, sorts them by start
 * and keeps only the first programme for each start time. It then cuts each programme's end at the
 * next start.
 */
package com.cyterix.easyplayer

/** Orders guide programmes by start and trims each one so it ends no later than the next begins. */
object GuideSchedule {
    fun rows(source: List<Programme>): List<Programme> {
        val ordered = source.filter { it.end > it.start }
            .sortedBy { it.start }
            .distinctBy { it.start }
        return ordered.mapIndexed { index, programme ->
            val displayEnd = ordered.getOrNull(index + 1)?.start ?: programme.end
            if (programme.end > displayEnd) programme.copy(end = displayEnd) else programme
        }
    }
}
