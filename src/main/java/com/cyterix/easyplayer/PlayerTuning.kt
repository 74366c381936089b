/*
 * Lists the allowed buffer lengths and reconnect counts; e.g. 45 buffer seconds becomes 0, and 4
 * attempts becomes 3.
 */
package com.cyterix.easyplayer

/** Falls back to defaults for values outside the offered choices. */
internal object PlayerTuning {
    val bufferChoices = listOf(0, 30, 60, 120, 300)
    val reconnectChoices = listOf(0, 1, 2, 3, 5, 10)

    fun bufferSeconds(value: Int): Int = if (value in bufferChoices) value else 0
    fun reconnectAttempts(value: Int): Int = if (value in reconnectChoices) value else 3
}
