/*
 * Ways a channel can be tied to a game, each with display text.
 */
package com.cyterix.easyplayer

enum class SportsMatch(val label: String) {
    GUIDE("Guide match"),
    TITLE("Teams in channel name"),
    REMEMBERED("Remembered for this league"),
    NETWORK("Listed network \u00b7 check coverage"),
}
