/*
 * Lists the player's supported text tracks under stable keys and stores a per-channel caption
 * choice in preferences. The choice is off, automatic or a track key, and it is applied to an
 * ExoPlayer's track selection parameters. configureCaptions applies the stored choice once before
 * any tracks are known, then reapplies it on every track change, so a saved track key takes effect
 * once that track appears. chooseCaptions shows a side sheet with the rows Off, Automatic and then
 * each track, and a tapped row is saved and applied.
 */
package com.cyterix.easyplayer

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.DefaultExtractorsFactory
import org.json.JSONArray
import java.util.Locale

private const val AUTO = "auto"
private const val OFF = "off"

/**
 * Makes the TS extractor expose a CEA-608 stream on accessibility channel 1 as a text format.
 */
@OptIn(UnstableApi::class)
fun captionExtractors(): DefaultExtractorsFactory = DefaultExtractorsFactory().setTsSubtitleFormats(
    listOf(
        Format.Builder()
            .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
            .setAccessibilityChannel(1)
            .setLabel("CC1 (if carried)")
            .build()
    )
)

/**
 * Null when there is no account, which turns off both saving the choice and reapplying it on track
 * changes.
 */
fun NNActivity.captionKey(channel: Channel, type: String): String? = account?.let { current ->
    "cc_v1_" + accountIdentity(current) + "_" + type + "_" + channel.id
}

@OptIn(UnstableApi::class)
private fun captionTracks(tracks: Tracks): List<CaptionTrack> {
    val result = mutableListOf<CaptionTrack>()
    // Counts, across all text groups, how many earlier tracks had each identity string.
    val duplicateCounts = HashMap<String, Int>()
    tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        .forEach { group ->
            repeat(group.length) { index ->
                if (!group.isTrackSupported(index)) return@repeat
                val format = group.getTrackFormat(index)
                // Built from format fields rather than group or index, so the key stays the same
                // when the track list is rebuilt with the same formats.
                val identity = JSONArray()
                    .put(format.sampleMimeType)
                    .put(format.codecs)
                    .put(format.language)
                    .put(format.label)
                    .put(format.accessibilityChannel)
                    .put(format.roleFlags)
                    .put(format.selectionFlags)
                    .toString()
                // Identical formats are told apart by their order of appearance.
                val duplicate = duplicateCounts.getOrDefault(identity, 0)
                duplicateCounts[identity] = duplicate + 1
                // Two identical formats get keys ending in #0 and #1, in listing order.
                result += CaptionTrack(group, index, identity + "#" + duplicate)
            }
        }
    return result
}

internal fun captionLabel(format: Format, position: Int): String {
    // Blank and "und" tags count as no language, and a tag without a display name is shown as
    // written.
    val language = format.language?.takeIf { it.isNotBlank() && it != "und" }?.let { tag ->
        Locale.forLanguageTag(tag).displayLanguage.ifBlank { tag }
    }
    // For example, CEA-608 on channel 1 gives CC1, and CEA-708 service 3 gives CC service 3.
    val service = when (format.sampleMimeType) {
        MimeTypes.APPLICATION_MP4CEA608, MimeTypes.APPLICATION_CEA608 ->
            if (format.accessibilityChannel > 0) "CC" + format.accessibilityChannel else "CEA-608"
        MimeTypes.APPLICATION_CEA708 ->
            if (format.accessibilityChannel > 0) "CC service " + format.accessibilityChannel else "CEA-708"
        else -> null
    }
    // An explicit label wins; otherwise language and service are joined, e.g. English · CC1, and
    // with neither, position 2 gives Track 3.
    val base = format.label?.takeIf { it.isNotBlank() } ?: listOfNotNull(language, service)
        .joinToString(" · ").ifBlank { "Track " + (position + 1) }
    // Forced is checked first, so a track that is both forced and SDH shows only Forced.
    return when {
        format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 -> "$base · Forced"
        format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND != 0 -> "$base · SDH"
        else -> base
    }
}

/**
 * A stored value wins; with no key or no stored value, the captions playback toggle chooses
 * automatic or off.
 */
private fun NNActivity.captionChoice(key: String?): String = key
    ?.let { prefs.getString(it, null) }
    ?: if (playbackToggle("captions", false)) AUTO else OFF

@OptIn(UnstableApi::class)
private fun applyCaptionChoice(stream: ExoPlayer, tracks: Tracks, choice: String) {
    // A key with no matching track gives null, which falls back to default text selection, as
    // automatic does.
    val selected = if (choice == OFF || choice == AUTO) null else {
        captionTracks(tracks).firstOrNull { it.key == choice }
    }
    val current = stream.trackSelectionParameters
    val updated = current.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, choice == OFF)
        .setSelectTextByDefault(choice != OFF && selected == null)
        .apply { selected?.let { setOverrideForType(it.override) } }
        .build()
    // Assigns only on a real change, so repeated track updates with the same choice leave the
    // parameters untouched.
    if (updated != current) stream.trackSelectionParameters = updated
}

fun NNActivity.configureCaptions(stream: ExoPlayer, key: String?) {
    // With Tracks.EMPTY no key can match, so a saved track acts as automatic until the listener
    // sees real tracks.
    applyCaptionChoice(stream, Tracks.EMPTY, captionChoice(key))
    if (key != null) {
        stream.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                applyCaptionChoice(stream, tracks, captionChoice(key))
            }
        })
    }
}

@OptIn(UnstableApi::class)
fun NNActivity.chooseCaptions(key: String?) {
    val stream = player ?: return message("Start playback to choose captions.")
    // The revision and player captured here let later taps and dismissal do nothing once playback
    // has restarted or the player has changed.
    val token = revision
    val snapshot = stream.currentTracks
    val tracks = captionTracks(snapshot)
    val choice = captionChoice(key)
    val selectedIndex = tracks.indexOfFirst { it.key == choice }
    // Row 0 is Off, row 1 is Automatic, and track i is row i + 2; a stored key with no matching
    // track marks Automatic.
    val selected = when {
        choice == OFF -> 0
        selectedIndex >= 0 -> selectedIndex + 2
        else -> 1
    }
    val labels = listOf("Off", "Automatic") + tracks.mapIndexed { index, track ->
        val playing = if (track.group.isTrackSelected(track.index) && choice != OFF) {
            " · Playing"
        } else ""
        captionLabel(track.format, index) + playing
    }
    val actions = labels.mapIndexed { index, label ->
        SheetAction((if (index == selected) "✓  " else "") + label) {
            if (revision != token || player !== stream) return@SheetAction
            val value = when (index) {
                0 -> OFF
                1 -> AUTO
                else -> tracks[index - 2].key
            }
            // With no key the choice applies only to this player and is not remembered.
            if (key != null) {
                prefs.edit()
                    .putString(key, value)
                    .apply()
            }
            // Uses the tracks as they are at tap time, not the snapshot the sheet was built from.
            applyCaptionChoice(stream, stream.currentTracks, value)
        }
    }
    showSideSheet(
        heading = if (tracks.isEmpty()) {
            "Closed captions · No tracks detected yet"
        } else "Closed captions",
        items = actions,
        onDismiss = {
            if (revision == token && player === stream) showControls()
        }
    )
}

/**
 * Any stored track key reads as On, without naming the track.
 */
fun NNActivity.captionChoiceLabel(key: String?): String = when (captionChoice(key)) {
    OFF -> "Off"
    AUTO -> "Automatic"
    else -> "On"
}
