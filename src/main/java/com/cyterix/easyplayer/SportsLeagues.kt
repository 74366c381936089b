/*
 * Fixed catalogue of offered leagues. Order matters because the default selection is taken from
 * the front of this list.
 */
package com.cyterix.easyplayer

object SportsLeagues {
    /**
     * Each entry pairs a sport/slug path with a display name and a providerId string. The ids
     * built from sport and slug are all distinct.
     */
    val all = listOf(
        SportsLeague("football", "nfl", "NFL", "4391"),
        SportsLeague("basketball", "nba", "NBA", "4387"),
        SportsLeague("baseball", "mlb", "MLB", "4424"),
        SportsLeague("hockey", "nhl", "NHL", "4380"),
        SportsLeague("soccer", "eng.1", "Premier League", "4328"),
        SportsLeague("football", "college-football", "College Football", "4479"),
        SportsLeague("basketball", "mens-college-basketball", "College Basketball", "4607"),
        SportsLeague("basketball", "wnba", "WNBA", "4516"),
        SportsLeague("soccer", "usa.1", "MLS", "4346"),
        SportsLeague("soccer", "uefa.champions", "Champions League", "4480"),
        SportsLeague("soccer", "esp.1", "La Liga", "4335"),
        SportsLeague("soccer", "ger.1", "Bundesliga", "4331"),
        SportsLeague("soccer", "ita.1", "Serie A", "4332"),
        SportsLeague("soccer", "fra.1", "Ligue 1", "4334"),
        SportsLeague("racing", "f1", "Formula 1", "4370"),
        SportsLeague("mma", "ufc", "UFC", "4443"),
        SportsLeague("tennis", "atp", "ATP", "4464"),
        SportsLeague("tennis", "wta", "WTA", "4517"),
        SportsLeague("golf", "pga", "PGA Tour", "4425")
    )
    /**
     * Defaults are the first five entries (NFL, NBA, MLB, NHL, Premier League) as ids like
     * "football/nfl", so inserting or reordering above them changes the defaults.
     */
    val defaults = all.take(5).map { it.id }.toSet()
}
