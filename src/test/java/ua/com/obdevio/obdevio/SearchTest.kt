/*
 * Tests the search tab of BottomNavActivity: the start list of visited poems, typed searches
 * against the stub server, cancelling a running search, failures, offline use and the headers
 * sent. startApp resets the singletons before each test, and TestSupport's helpers drive the UI.
 * Requests are watched or held by Fuel interceptors on FuelManager.instance. That instance
 * outlives each test, so every interceptor is removed in a finally block.
 */
package ua.com.obdevio.obdevio

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.RequestTransformer
import com.github.kittinunf.fuel.core.requests.isCancelled
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import ua.com.obdevio.obdevio.Controller.PoemListAdapter
import ua.com.obdevio.obdevio.Helpers.LastSearchListManager
import ua.com.obdevio.obdevio.Helpers.LastVisitedPoemsManager
import ua.com.obdevio.obdevio.Model.Author
import ua.com.obdevio.obdevio.Model.Poem
import ua.com.obdevio.obdevio.Networking.APIManager
import ua.com.obdevio.obdevio.Networking.Endpoints
import ua.com.obdevio.obdevio.View.BottomNavActivity
import ua.com.obdevio.obdevio.View.PlayerBlockingFragment
import ua.com.obdevio.obdevio.View.PlayerFragment

/** The search tab in BottomNavActivity, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var visited: LastVisitedPoemsManager

    @Before
    fun setUp() {
        startApp()
        // Taken after startApp, so that it is the fresh singleton and not one the reset has just
        // dropped.
        visited = LastVisitedPoemsManager.shared(context)
    }

    /**
     * Title and author name carry the id, so lists can be checked by title; the tests also compare
     * whole poems for equality.
     */
    private fun poem(id: Int, audio: Boolean = false, liked: Boolean = false) =
            Poem(id, "Title $id", Author(id, "Author $id", null, null, null, null, null, null), null, audio, liked)

    /**
     * Null while the list's adapter is not a PoemListAdapter, which keeps waitUntil polling.
     */
    private fun BottomNavActivity.shownPoems() = (list().adapter as? PoemListAdapter)?.poems?.map { it.title }

    private fun BottomNavActivity.current() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Waits for the exact list of titles, then checks that the header switched to the
     * search-result text.
     */
    private fun BottomNavActivity.search(text: String, vararg titles: String) {
        type(text)
        waitUntil { shownPoems() == titles.toList() }
        assertEquals(getString(R.string.search_result), text(R.id.headerTextView))
    }

    @Test
    fun startListShowsThePromptWithoutVisitedPoems() {
        val activity = start()
        assertEquals(activity.getString(R.string.enter_search_char), activity.info())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.headerTextView).visibility)
    }

    @Test
    fun startListShowsVisitedPoemsAndOpensOneWithoutRecordingItAgain() {
        // Saved as 5 then 6, so the start list shows 6 first.
        visited.saveToLastVisitedPoems(poem(5, audio = true))
        visited.saveToLastVisitedPoems(poem(6, liked = true))
        val activity = start()
        assertEquals(activity.getString(R.string.last_visited_poems), activity.text(R.id.headerTextView))
        assertEquals(listOf("Title 6", "Title 5"), activity.shownPoems())
        val row = activity.row(0)
        assertEquals(listOf("Author 6", "Title 6"), listOf(R.id.textViewAuthor, R.id.textViewTitle).map { row.findViewById<TextView>(it).text.toString() })
        // Poem 6 has no audio, so its audio icon is INVISIBLE, while its liked icon shows.
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.hasAudioImgView).visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.isLikedImgView).visibility)
        assertEquals(View.VISIBLE, activity.row(1).findViewById<View>(R.id.hasAudioImgView).visibility)

        // Opening a poem from this list leaves the visited order as it was; the poem is not saved
        // again or moved up.
        activity.row(1).click()
        assertEquals(5, (activity.current() as PlayerFragment).arguments!!.getInt("poemId"))
        assertEquals(listOf(poem(6, liked = true), poem(5, audio = true)), visited.getLastVisitedPoems())
    }

    @Test
    fun lastVisitedPoemsAreNewestFirstUniqueAndAtMostTen() {
        (1..12).forEach { visited.saveToLastVisitedPoems(poem(it)) }
        // Saving poem 7 again changes nothing: twelve saves keep the newest ten, 12 down to 3, and
        // 7 gets no second entry and no move to the front.
        visited.saveToLastVisitedPoems(poem(7))
        assertEquals((12 downTo 3).toList(), visited.getLastVisitedPoems().map { it.id })
    }

    @Test
    fun typingSearchesAndABlankTextShowsTheStartListAgain() {
        val activity = start()
        activity.search("RIV", "River in May")
        activity.search("doroshenko", "Lead Letters", "Night Shift")
        // A text of only a space counts as blank and brings back the prompt.
        activity.type(" ")
        assertEquals(activity.getString(R.string.enter_search_char), activity.info())
    }

    @Test
    fun eachTextChangeCancelsTheRunningSearch() {
        // The first search is held on its way out, so that it is still running at the next change.
        val held = CountDownLatch(1)
        // Blocks only the request for searchChar=o until the latch opens, so that request is still
        // running when the next text is typed.
        val hold = { next: RequestTransformer -> { request: Request -> if (request.url.query == "searchChar=o") held.await(); next(request) } }
        FuelManager.instance.addRequestInterceptor(hold)
        try {
            val activity = start()
            activity.type("o")
            // Read before the next change replaces it, so this is the request for o.
            val first = APIManager.shared(context).runningSearchRequest!!
            activity.search("frost", "Morning Frost")
            assertTrue(first.isCancelled)
        } finally {
            // The latch opens first so that the blocked request thread can finish before the
            // interceptor is taken away.
            held.countDown()
            FuelManager.instance.removeRequestInterceptor(hold)
        }
    }

    @Test
    fun aFailedSearchShowsNothingFound() {
        val activity = start()
        val url = Endpoints.Search.url
        // Endpoints.Search.url is shared, mutable state, so the finally block restores it; the
        // altered path makes the stub answer with an error.
        Endpoints.Search.url = url.replace("search", "missing")
        try {
            activity.type("frost")
            waitUntil { activity.info() == activity.getString(R.string.nothing_found) }
        } finally {
            Endpoints.Search.url = url
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.headerTextView).visibility)
    }

    @Test
    fun offlineSearchShowsAnAlertAndMakesNoRequest() {
        val activity = start()
        // With no active network the app treats the device as offline.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.type("frost")
        assertNull(APIManager.shared(context).runningSearchRequest)
        assertEquals(activity.getString(R.string.error) to activity.getString(R.string.no_connectivity), latestAlert())
    }

    @Test
    fun resultsArrivingAfterTheTabIsLeftAreDropped() {
        val activity = start()
        // The search answer is held until the player tab is selected, so the late results must not
        // replace the blocking fragment.
        answerAfter {
            activity.type("frost")
            activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_player
        }
        assertTrue(activity.current() is PlayerBlockingFragment)
    }

    @Test
    fun choosingASearchResultRecordsItAndOpensThePlayer() {
        val activity = start()
        activity.search("frost", "Morning Frost")
        activity.row(0).click()
        assertEquals(listOf("Morning Frost"), visited.getLastVisitedPoems().map { it.title })
        assertEquals(1, (activity.current() as PlayerFragment).arguments!!.getInt("poemId"))
    }

    @Test
    fun resultsKeptWhenLeavingTheTabShowOnceOnTheNextChange() {
        val activity = start()
        activity.search("frost", "Morning Frost")
        activity.select(R.id.navigation_player)
        activity.select(R.id.navigation_search)

        // Results saved on leaving the tab are shown once on the next change instead of the new
        // search, and the store is then empty; the following change searches as usual.
        activity.type("river")
        assertEquals(listOf("Morning Frost"), activity.shownPoems())
        assertEquals(emptyList<Poem>(), LastSearchListManager.shared(context).getLastSearchedList())
        activity.search("rive", "River in May")
    }

    @Test
    fun everyRequestSendsTheUserAgentWithAStableId() {
        // Fixed manufacturer and model make the expected User-Agent prefix known.
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("Phone 5")
        val agents = mutableListOf<String>()
        // Records the first User-Agent value of every outgoing request.
        val capture = { next: RequestTransformer -> { request: Request -> agents += request.header("User-Agent").first().toString(); next(request) } }
        FuelManager.instance.addRequestInterceptor(capture)
        try {
            val activity = start()
            activity.search("frost", "Morning Frost")
            activity.search("river", "River in May")
        } finally {
            FuelManager.instance.removeRequestInterceptor(capture)
        }
        val prefix = "PLAndroid v2; Android ${Build.VERSION.RELEASE}; Acme Phone 5; UUID: "
        // The id part is 36 upper-case hex digits and dashes, and both requests must send the same
        // string.
        assertTrue(agents[0], agents[0].matches(Regex(Regex.escape(prefix) + "[0-9A-F-]{36}")))
        assertEquals(listOf(agents[0], agents[0]), agents)
    }
}
