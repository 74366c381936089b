/*
 * Holds a minute-aligned start in ms, a length in minutes and an offset in ms.
 */
package com.cyterix.easyplayer

internal data class CatchupRequest(val start: Long, val minutes: Int, val offset: Long)
