/*
 * Holds a titled sheet entry, an optional detail line and its callback.
 */
package com.cyterix.easyplayer

data class SheetAction(val title: String, val detail: String = "", val action: () -> Unit)
