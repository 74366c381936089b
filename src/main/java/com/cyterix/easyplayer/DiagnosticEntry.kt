/*
 * One row of the error log. id stays the same every time the same stored text is read, so the
 * list can select an entry again; time is the header's "yyyy-MM-dd HH:mm:ss Z" stamp, which sorts
 * as a string; detail is the full text shown on the detail screen.
 */
package com.cyterix.easyplayer

data class DiagnosticEntry(
    val id: String,
    val kind: DiagnosticKind,
    val title: String,
    val time: String,
    val detail: String
)
