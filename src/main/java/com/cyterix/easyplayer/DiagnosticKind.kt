/*
 * The four kinds of diagnostic entry. Their names are written into every stored report header
 * ("<time> · <KIND> · <category>") and read back by DiagnosticEntries.parse, so they must not be
 * renamed.
 */
package com.cyterix.easyplayer

enum class DiagnosticKind {
    /** An unhandled exception captured just before the process ended. */
    CRASH,
    /** A caught exception recorded through ErrorLog.record. */
    ERROR,
    /** A saved report, an issue recording or an activity checkpoint. */
    REPORT,
    /** A process exit reason reported by Android (API 30 and later). */
    ANDROID
}
