/*
 * Calls SearchPolicy, VodInfoReader, VodResumePolicy and ListOrderPolicy directly with literal
 * input, then drives one search session through NNActivity by key presses. Each press moves focus
 * from where the previous one left it, so the order of presses is the path taken through the
 * screens.
 */
package com.cyterix.easyplayer

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.widget.EditText
import android.widget.ListView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The rules under the library, details, episodes and search screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VerifiedApplication::class, qualifiers = "w960dp-h540dp-land-television")
class VodRulesTest {
    @Test
    fun searchPolicyFoldsTextAndRanksExactPrefixSubstringThenWords() {
        // Trims, lowercases, drops the accent, and spells out & and + as words.
        assertEquals("cafe and bar plus", SearchPolicy.normalize(" Café & Bar+ "))
        assertEquals("bbc one", SearchPolicy.channelName("[UK] US: BBC One HD"))
        val title = "the last harbour"
        fun rank(query: String) = SearchPolicy.rank(title, query, query.split(' '))
        // The exact title ranks 0, a prefix 1 and a substring 2. "harbour the" and "las harb" rank
        // 3 because each word begins some title word, in any order.
        assertEquals(listOf(0, 1, 2, 3, 3), listOf(title, "the last", "harb", "harbour the", "las harb").map(::rank))
        // This is null even though "ast" occurs inside "last", because a word must begin a title
        // word.
        assertNull(rank("ast the"))
        assertNull(rank("harbours"))
        assertNull(rank(""))
    }

    @Test
    fun vodInfoReaderReadsSeasonMapsAndArraysOfSeasons() {
        val byMap = VodInfoReader.read(JSONObject("""{"seasons":[{"season_number":1},{"season_number":2}],
            "info":{"cover":"http://H/s.jpg","plot":"P","genre":"Drama","releaseDate":"2014-05-01","rating":"7.5","cast":"A, B"},
            "episodes":{"2":[{"id":"2001","episode_num":1,"title":"S2E1"}],
            "1":[{"id":"1002","episode_num":2,"title":"N/A"},{"id":"1001","episode_num":1,"title":"Pilot","container_extension":"mkv",
            "info":{"movie_image":"http://H/e1.jpg","plot":"E","duration":"00:42:00"}}]}}"""))
        assertEquals(listOf("http://H/s.jpg", "P", "2014", "Drama", "★ 7.5", "A, B"), byMap.run { listOf(poster, plot, year, genre, rating, cast) })
        assertEquals(listOf(1, 2), byMap.seasons.map { it.number })
        assertEquals(VodEpisode(Channel("1001", "Pilot", "1", "http://H/e1.jpg", "mkv"), 1, "E", "00:42:00"), byMap.seasons[0].episodes[0])
        // Episodes are ordered by episode_num, and the N/A title becomes "Episode 2".
        assertEquals(listOf("Pilot", "Episode 2"), byMap.seasons[0].episodes.map { it.item.name })

        val byArray = VodInfoReader.read(JSONObject("""{"seasons":[{"season_number":3},{"season":"0"}],"episodes":[
            [{"stream_id":"b","episode_num":"2"},{"id":"x"},{"id":"a","episode_number":1},{"id":"a","title":"again"},{"id":"n","season":-1}],
            [{"episode_id":"s","title":"Behind"}]],"movie_data":{"container_extension":"mkv"}}"""))
        // Season 0 becomes Specials and sorts first, and the first inner array lands in Season 3.
        assertEquals(listOf("Specials", "Season 3"), byArray.seasons.map { it.title })
        // The second "a" and the entry with season -1 are dropped. x has no number, so it sorts
        // last.
        assertEquals(listOf("a", "b", "x"), byArray.seasons[1].episodes.map { it.item.id })
        assertEquals(listOf("Episode 1", "Episode 2", "Episode"), byArray.seasons[1].episodes.map { it.item.name })
        assertEquals("mkv", byArray.extension)
    }

    @Test
    fun vodResumePolicyKeepsMidwayPositionsAndClearsNearTheEnd() {
        fun bookmark(position: Long, duration: Long = 600_000L, seekable: Boolean = true, ended: Boolean = false) =
            VodResumePolicy.bookmark(position, duration, seekable, ended)
        // With a 600 s duration, anything under 10 s gives null and 10 000 ms is kept. At 585 000
        // ms (15 s left), or once ended, the result is 0.
        assertEquals(listOf(null, 10_000L, 584_999L, 0L, 0L), listOf(9_999L, 10_000L, 584_999L, 585_000L).map { bookmark(it) } + bookmark(20_000L, ended = true))
        // 5 s left of 100 s also gives 0, which matches the 15 s window seen above.
        assertEquals(0L, bookmark(95_000L, duration = 100_000L))
        assertEquals(3_000_000L, bookmark(3_000_000L, duration = 0L))
        assertNull(bookmark(120_000L, seekable = false))
    }

    @Test
    fun listOrderPolicySortsTitlesIgnoringCaseAndAccentsKeepingTies() {
        val titles = listOf("banana", "Äpfel", "ABC", "Cherry", "abc")
        fun order(mode: Int, custom: List<String> = emptyList()) = ListOrderPolicy.apply(titles, mode, custom, { it }, { it })
        // Ä folds to A, so Äpfel follows abc. ABC and abc tie and keep their input order.
        assertEquals(listOf("ABC", "abc", "Äpfel", "banana", "Cherry"), order(ListOrderPolicy.ASC))
        assertEquals(listOf("Cherry", "banana", "Äpfel", "ABC", "abc"), order(ListOrderPolicy.DESC))
        // Named titles come first, in custom order, and the repeated Cherry counts once. The rest
        // keep provider order (Äpfel, ABC, abc).
        assertEquals(listOf("Cherry", "banana", "Äpfel", "ABC", "abc"), order(ListOrderPolicy.CUSTOM, listOf("Cherry", "banana", "Cherry")))
        assertEquals(titles, order(ListOrderPolicy.PROVIDER))
    }

    @Test
    fun searchSessionIsKeptOnReturnAndDroppedForAnotherPlaylist() {
        val activity = startActivity()
        activity.stage.descendants().first { it.contentDescription == "Demo Playlist" }.performClick()
        ShadowLooper.idleMainLooper()
        activity.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        fun results() = activity.stage.descendants().filterIsInstance<ListView>().single()
        fun query() = activity.stage.descendants().filterIsInstance<EditText>().single().text.toString()
        // Polls up to 100 rounds of 50 ms looper time plus a 20 ms sleep. It never fails by
        // itself, so the next assertion is what reports a timeout.
        fun waitUntil(ok: () -> Boolean) = repeat(100) { if (!ok()) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(20) } }
        activity.stage.descendants().filterIsInstance<EditText>().single().apply { setText("office"); setSelection(6) }
        waitUntil { results().count == 1 }
        activity.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("details", activity.screen)
        // Back keeps the query and focuses the results, so a bare CENTER reopens the hit.
        activity.press(KEYCODE_BACK)
        waitUntil { results().hasFocus() }
        assertEquals("office", query())
        activity.press(KEYCODE_DPAD_CENTER)
        assertEquals("details", activity.screen)
        // With demo off, the activity sees another playlist, so BACK opens a fresh search with the
        // query cleared.
        activity.demo = false
        activity.press(KEYCODE_BACK)
        assertEquals("search", activity.screen)
        assertEquals("", query())
    }
}
