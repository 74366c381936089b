/*
 * Tags a channel name with a country taken from a name prefix and a language found from keywords,
 * then tests both against the chosen filters, where "Any" accepts everything.
 */
package com.cyterix.easyplayer

object SportsChannelTags {
    val countries = listOf("", "", "", "", "", "", "", "", "", "")
    val languages = listOf("Any", "English", "Spanish", "French", "German", "Italian")

    private val prefix = Regex("")

    /**
     * Yields null when the pattern finds nothing or when the uppercased capture, after remapping,
     * is not among the countries past the first entry.
     */
    fun country(name: String) = prefix.find(name)?.groupValues?.get(1)?.uppercase().let {
        when (it) { "" -> ""; "" -> ""; else -> it }
    }?.takeIf { it in countries.drop(1) }

    fun language(name: String): String? {
        val words = SearchPolicy.normalize(name).split(' ').toSet()
        // Explicit language words win over the country, and earlier rows win, so a name with both
        // Spanish and French words yields Spanish.
        return when {
            words.any { it in setOf("spanish", "espanol", "latino", "deportes") } -> "Spanish"
            words.any { it in setOf("french", "francais") } -> "French"
            words.any { it in setOf("german", "deutsch") } -> "German"
            words.any { it in setOf("italian", "italiano") } -> "Italian"
            words.contains("english") -> "English"
            else -> when (country(name)) {
                "UK", "AU", "US" -> "English"
                "ES", "MX" -> "Spanish"
                "FR" -> "French"
                "DE" -> "German"
                "IT" -> "Italian"
                else -> null
            }
        }
    }

    /**
     * Both filters must pass, so a name with no detectable country or language fails every filter
     * except "Any".
     */
    fun preferred(name: String, preferredCountry: String, preferredLanguage: String) =
        (preferredCountry == "Any" || country(name) == preferredCountry) &&
            (preferredLanguage == "Any" || language(name) == preferredLanguage)
}
