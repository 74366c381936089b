/*
 * Folds text into one comparable form, strips channel-name tags and ranks titles against a query.
 */
package com.cyterix.easyplayer

import java.text.Normalizer
import java.util.Locale

object SearchPolicy {
    private val marks = Regex("\\p{M}+")
    private val separators = Regex("[^\\p{L}\\p{N}]+")
    private val region = "(?:us|usa|uk|gb|ca|can|au|aus|nz|ie|de|fr|es|it|pt|br|mx|ar|in|pk|za|ae)"
    private val regionPrefix = Regex("^\\s*(?:\\[$region\\]|$region\\s*[:|])\\s*", RegexOption.IGNORE_CASE)
    private val qualitySuffix = Regex("(?:\\s+(?:sd|hd|fhd|uhd|4k|8k|hevc|h264|h265))+$")

    fun normalize(text: String): String {
        val folded = Normalizer.normalize(text, Normalizer.Form.NFD).lowercase(Locale.ROOT).replace(marks, "")
        // Example: "Café & Bar" folds to "cafe & bar", then to "cafe and bar" as separator runs
        // collapse.
        return folded.replace("&", " and ").replace("+", " plus ").replace(separators, " ").trim()
    }

    fun channelName(text: String): String {
        var name = text.trim()
        // Loops so that stacked tags all go: "[UK] US: BBC One HD" loses "[UK] ", then "US: ".
        while (regionPrefix.containsMatchIn(name)) name = name.replaceFirst(regionPrefix, "")
        // Suffixes are cut after normalize, so the lowercase patterns suffice, leaving "bbc one".
        return qualitySuffix.replace(normalize(name), "").trim()
    }

    // Lower is a better match: exact, prefix, substring, then every word matched; null when nothing matches.
    fun rank(title: String, query: String, words: List<String>): Int? {
        // An empty query would prefix-match every title.
        if (query.isEmpty()) return null
        return when {
            title == query -> 0
            title.startsWith(query) -> 1
            title.contains(query) -> 2
            // Terms of three letters or fewer must begin a word; longer ones may sit anywhere.
            words.all { term -> if (term.length <= 3) title.split(' ').any { it.startsWith(term) } else term in title } -> 3
            else -> null
        }
    }
}
