/*
 * Checks the app's launch path under Robolectric: LaunchScreen shows its title, and after the
 * paused main looper's clock moves one second it has started BottomNavActivity and is finishing.
 * The captured intent then builds BottomNavActivity, which must open on the search tab with the
 * search prompt in its first row.
 */
package ua.com.obdevio.obdevio

import android.os.Looper
import android.support.design.widget.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ua.com.obdevio.obdevio.View.BottomNavActivity
import ua.com.obdevio.obdevio.View.LaunchScreen

/** The app's start, as the README's start command runs it. */
@RunWith(RobolectricTestRunner::class)
class LaunchScreenTest {

    /**
     * startApp runs before each test so that the stub server is up and the app's singletons are
     * fresh.
     */
    @Before
    fun setUp() = startApp()

    @Test
    fun launchScreenOpensTheSearchTabAfterOneSecond() {
        val launch = Robolectric.buildActivity(LaunchScreen::class.java).setup().get()
        assertEquals("Poem Library", launch.text(R.id.launchTextView))
        // The main looper is paused under Robolectric, so this runs work posted up to one
        // simulated second ahead without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The intent from the launch screen's startActivity call; it is null if nothing was
        // started, and the next line then throws.
        val intent = shadowOf(launch).nextStartedActivity
        assertEquals(BottomNavActivity::class.java.name, intent.component!!.className)
        assertTrue(launch.isFinishing)

        val main = Robolectric.buildActivity(BottomNavActivity::class.java, intent).setup().get()
        assertEquals(R.id.navigation_search, main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId)
        assertEquals(main.getString(R.string.enter_search_char), main.info())
        println("Started: LaunchScreen showed \"${launch.text(R.id.launchTextView)}\", then BottomNavActivity showed the search tab")
    }
}
