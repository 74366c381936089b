package com.cyterix.easyplayer

class SportsChannelMatcher(event: SportsEvent) {
    private val teams = (if (event.teams.size == 2) event.teams else emptyList()).map { team ->
        team.aliases.map(SearchPolicy::normalize).filter { it.length >= 4 }
    }
    private val networks = event.networks.map(::networkName).filter { it.isNotEmpty() }.toSet()

    // Normalizes a network name and strips the leading and trailing filler words
    private fun networkName(value: String): String =
        SearchPolicy.normalize(value.replace("+", " plus ")).split(' ')
            .dropWhile { it in prefixes }
            .dropLastWhile { it in suffixes }
            .joinToString(" ")

    // True when every team has at least one alias appearing as a whole word in the text
    private fun hasTeams(value: String): Boolean {
        if (teams.size != 2) return false
        val text = " ${SearchPolicy.normalize(value)} "
        return teams.all { aliases -> aliases.any { alias -> text.contains(" $alias ") } }
    }

    fun match(channel: Channel, programme: Programme?, includeNetworks: Boolean): SportsMatch? = when {
        programme != null && hasTeams(programme.title) -> SportsMatch.GUIDE
        hasTeams(channel.name) -> SportsMatch.TITLE
        includeNetworks && networks.contains(networkName(channel.name)) -> SportsMatch.NETWORK
        else -> null
    }

    private companion object {
        val prefixes = listOf("", "", "", "", "")
        val suffixes = listOf("", "", "", "", "")
    }
}
