/*
 * Drives the player tab and AuthorActivity through TestSupport's UI helpers against the stub
 * server. Each test reaches a poem the way a user does, by typing a search and tapping the result
 * or by seeding the last-visited list and tapping its row. It then reads labels, control
 * visibility and the play button's tag. Audio comes from ShadowMediaPlayer, which setUp primes
 * with a 20-second file for poem 1, and playback time moves only when a test advances the main
 * looper's clock. Network answers arrive on other threads, so checks on them sit inside waitUntil.
 */
package ua.com.obdevio.obdevio

import android.media.MediaPlayer
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import java.util.TimerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import ua.com.obdevio.obdevio.Controller.PoemListAdapter
import ua.com.obdevio.obdevio.Helpers.HelperManager
import ua.com.obdevio.obdevio.Helpers.LastVisitedPoemsManager
import ua.com.obdevio.obdevio.Model.Poem
import ua.com.obdevio.obdevio.Networking.Endpoints
import ua.com.obdevio.obdevio.View.AuthorActivity
import ua.com.obdevio.obdevio.View.BottomNavActivity
import ua.com.obdevio.obdevio.View.PlayerBlockingFragment
import ua.com.obdevio.obdevio.View.PlayerFragment

/** The player tab and the author screen, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    /**
     * The playback widgets, which are all hidden when a poem has no audio and all shown once its
     * audio is ready.
     */
    private val controls = listOf(R.id.playPauseButton, R.id.forwardButton, R.id.backwardButton,
            R.id.timeLabel, R.id.durationLabel, R.id.progressBar)

    @Before
    fun setUp() {
        // Must come first: it resets the singletons and sets the endpoint property that Endpoints
        // builds the audio URL from.
        startApp()
        // The host's part: the poem's audio file, as MediaPlayer would find it (20 s long).
        val file = Endpoints.GetPoemAudiofile.url.replace(":poemId", "1")
        // ShadowMediaPlayer plays only the sources registered here; the MediaInfo gives a 20 000
        // ms duration and a 0 ms preparation delay, so poem 1's audio prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), MediaInfo(20_000, 0))
    }

    /** Searches for the text and chooses the first result, as a user does. */
    private fun open(text: String, title: String, activity: BottomNavActivity = start()) = activity.apply {
        type(text)
        // Waits for exactly one expected title, so that row 0 is that poem and not an older list.
        waitUntil { (list().adapter as? PoemListAdapter)?.poems?.map { it.title } == listOf(title) }
        row(0).click()
        // The title label is filled only after the poem request answers, so this waits for it.
        waitUntil { text(R.id.titleLabel) == title }
    }

    /**
     * The tests compare this tag with drawable ids to tell the play icon from the pause icon.
     */
    private fun BottomNavActivity.icon() = findViewById<View>(R.id.playPauseButton).tag

    /**
     * Builds AuthorActivity with only the authorId extra, without going through the player tab.
     */
    private fun author(id: Int) = Robolectric.buildActivity(AuthorActivity::class.java,
            android.content.Intent(RuntimeEnvironment.getApplication(), AuthorActivity::class.java).putExtra("authorId", id)).setup().get()

    @Test
    fun choosingAPoemShowsItAndHidesTheControlsWithoutAudio() {
        // On the stub this poem has no audio file, so every playback control stays GONE.
        val activity = open("river", "River in May")
        assertEquals("Marta Levchuk", activity.text(R.id.authorButton))
        assertTrue(activity.text(R.id.lyricsTextView).startsWith("The river wakes"))
        controls.forEach { assertEquals(View.GONE, activity.findViewById<View>(it).visibility) }
    }

    @Test
    fun aFailedPoemLoadShowsAnAlert() {
        // The stub has no poem 99, so loading it fails; saving it as visited puts it in row 0 of
        // the start list.
        LastVisitedPoemsManager.shared(RuntimeEnvironment.getApplication()).saveToLastVisitedPoems(Poem(99, "Gone", null, null, false, false))
        val activity = start()
        activity.row(0).click()
        // latestAlert throws until a dialog exists, so success means the alert is up.
        waitUntil { runCatching { latestAlert() }.isSuccess }
        assertEquals(activity.getString(R.string.error) to activity.getString(R.string.poem_loading_error), latestAlert())
    }

    @Test
    fun audioPlaysPausesAndMovesFiveSeconds() {
        val activity = open("frost", "Morning Frost")
        // The duration label is filled once the audio is prepared, which is when the controls
        // become visible.
        waitUntil { activity.text(R.id.durationLabel) == "00:20" }
        controls.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        assertEquals("00:00", activity.text(R.id.timeLabel))
        assertEquals(R.drawable.play_icon, activity.icon())

        // Forward moves 5 s into 20 s: the label reads 00:05 and the seek bar, on a 0–100 scale,
        // reads 5 / 20 × 100 = 25.
        activity.findViewById<View>(R.id.forwardButton).click()
        assertEquals("00:05", activity.text(R.id.timeLabel))
        assertEquals(25, activity.findViewById<SeekBar>(R.id.progressBar).progress)
        // Moving back 5 s from 5 s lands at the start.
        activity.findViewById<View>(R.id.backwardButton).click()
        assertEquals("00:00", activity.text(R.id.timeLabel))

        activity.findViewById<View>(R.id.playPauseButton).click()
        assertEquals(R.drawable.pause_icon, activity.icon())
        // The shadow player's position follows the looper clock, so two simulated seconds of
        // playback give 00:02 once the label updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil { activity.text(R.id.timeLabel) == "00:02" }
        activity.findViewById<View>(R.id.playPauseButton).click()
        assertEquals(R.drawable.play_icon, activity.icon())
    }

    @Test
    fun timeStringIsMinutesAndSecondsWithMinutesNotCapped() {
        val helper = HelperManager.shared(RuntimeEnvironment.getApplication())
        // 999 ms truncates to 0 s; 125 000 ms is 2 min 5 s; 3 725 000 ms is 62 min 5 s, because
        // minutes are never carried into hours.
        assertEquals("00:00", helper.getTimeString(999))
        assertEquals("02:05", helper.getTimeString(125_000))
        assertEquals("62:05", helper.getTimeString(3_725_000))
    }

    @Test
    fun thePlayerTabWithNoPoemChosenShowsTheBlockingFragment() {
        val activity = start()
        activity.select(R.id.navigation_player)
        // With no poem chosen, the container holds PlayerBlockingFragment instead of
        // PlayerFragment.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is PlayerBlockingFragment)
    }

    @Test
    fun comingBackToThePlayerShowsThePoemAgainAndPlaybackGoesOn() {
        val activity = open("frost", "Morning Frost")
        waitUntil { activity.text(R.id.durationLabel) == "00:20" }
        activity.findViewById<View>(R.id.playPauseButton).click()

        activity.select(R.id.navigation_search)
        // The poem ends and starts again while its view is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        // Returning rebuilds the player view, yet title, author and the pause icon show that the
        // poem and its playback were kept.
        activity.select(R.id.navigation_player)
        assertEquals("Morning Frost", activity.text(R.id.titleLabel))
        assertEquals("Marta Levchuk", activity.text(R.id.authorButton))
        assertEquals(R.drawable.pause_icon, activity.icon())

        activity.select(R.id.navigation_search)
        // Row 0 is now the last-visited list, whose newest entry is Morning Frost.
        activity.row(0).click()
        assertEquals("Morning Frost", activity.text(R.id.titleLabel))
    }

    @Test
    fun aPoemArrivingAfterThePlayerIsLeftIsShownOnReturn() {
        // Poem 2 is River in May on the stub, so only the id matters and the other fields can be
        // empty.
        LastVisitedPoemsManager.shared(RuntimeEnvironment.getApplication()).saveToLastVisitedPoems(Poem(2, "River in May", null, null, false, false))
        val activity = start()
        // Holds the poem's answer back until the tab has been switched to search, so it arrives
        // while the player view is gone.
        answerAfter {
            activity.row(0).click()
            activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_search
        }
        activity.select(R.id.navigation_player)
        assertEquals("River in May", activity.text(R.id.titleLabel))
    }

    @Test
    fun closingTheAppReleasesTheAudioAndStopsTheTimer() {
        // Keeps the controller so that the activity can be driven through pause, stop and destroy.
        val app = Robolectric.buildActivity(BottomNavActivity::class.java).setup()
        val activity = open("frost", "Morning Frost", app.get())
        waitUntil { activity.text(R.id.durationLabel) == "00:20" }
        val player = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PlayerFragment
        // mediaPlayer is private, so reflection reads the instance to check its shadow's state.
        val audio = PlayerFragment::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(player) as MediaPlayer
        app.pause().stop().destroy()
        // State END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).state)
        // java.util.Timer refuses new tasks after cancel, so a failed schedule shows the timer was
        // stopped.
        assertTrue(runCatching { player.timer.schedule(object : TimerTask() { override fun run() {} }, 0) }.isFailure)
    }

    @Test
    fun theAuthorButtonOpensTheAuthorWithPortraitAndDates() {
        // Registers Picasso's content provider under this app's authority; Picasso gets its
        // Context from that provider before it can load the portrait.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "ua.com.obdevio.obdevio.com.squareup.picasso")
        val activity = open("frost", "Morning Frost")
        activity.findViewById<View>(R.id.authorButton).click()
        // The author button starts AuthorActivity, and its intent is replayed here to build that
        // screen.
        val intent = shadowOf(activity).nextStartedActivity
        val author = Robolectric.buildActivity(AuthorActivity::class.java, intent).setup().get()
        waitUntil { author.text(R.id.authorNameTextView) == "Marta Levchuk" }
        assertEquals(listOf("1871-03-02", "1934-11-20", "Poet, teacher"), listOf(R.id.authorBirthTextView,
                R.id.authorDeathTextView, R.id.authorOccupationTextView).map { author.text(it) })
        assertTrue(author.text(R.id.authorBioTextView).startsWith("Taught"))
        assertEquals(author.getString(R.string.death), author.text(R.id.authorDeathLabel))
        assertEquals(View.VISIBLE, author.findViewById<View>(R.id.authorDeathTextView).visibility)
        // Picasso hands its results over after a delay on the host's clock.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); author.findViewById<ImageView>(R.id.authorImageView).drawable != null }
    }

    @Test
    fun aLivingAuthorHasNoDeathRow() {
        // The stub's author 3 has no death date, so both the death label and its value are GONE.
        val author = author(3)
        waitUntil { author.text(R.id.authorNameTextView) == "Olena Hrytsai" }
        assertEquals(View.GONE, author.findViewById<View>(R.id.authorDeathLabel).visibility)
        assertEquals(View.GONE, author.findViewById<View>(R.id.authorDeathTextView).visibility)
    }

    @Test
    fun aFailedAuthorLoadShowsAnAlertAndBlankLabels() {
        start()
        // The stub has no author 99, so the author load fails.
        val author = author(99)
        waitUntil { runCatching { latestAlert() }.isSuccess }
        assertEquals(author.getString(R.string.error) to author.getString(R.string.author_loading_error), latestAlert())
        // On failure every label stays empty, including the birth label.
        listOf(R.id.authorBirthLabel, R.id.authorNameTextView, R.id.authorBioTextView).forEach { assertEquals("", author.text(it)) }
    }
}
