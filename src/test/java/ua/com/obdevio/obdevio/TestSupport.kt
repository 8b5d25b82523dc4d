/*
 * Shared helpers for the Robolectric tests: startApp brings up the stub server and resets the
 * app's singletons, and the rest drive the UI and run posted work. The main looper is paused under
 * Robolectric, so each helper that sets off app work idles it afterwards. waitUntil also polls for
 * answers that come from other threads, and answerAfter swaps Fuel's callback executor to control
 * when an answer reaches the app.
 */
package ua.com.obdevio.obdevio

import android.app.Activity
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ua.com.obdevio.obdevio.Helpers.HelperManager
import ua.com.obdevio.obdevio.Helpers.LastSearchListManager
import ua.com.obdevio.obdevio.Helpers.LastVisitedPoemsManager
import ua.com.obdevio.obdevio.Networking.APIManager
import ua.com.obdevio.obdevio.View.BottomNavActivity

/**
 * Starts stubs/mobile_api.py once per test JVM, points the app at it through the system property
 * plMobileAPIEndpoint and stops it when the JVM exits; then clears the app's singletons, which
 * would otherwise keep the first test's context.
 */
fun startApp() {
    if (System.getProperty("plMobileAPIEndpoint") == null) {
        // Port 0 lets the OS pick a free port, and closing the socket frees that port for the stub
        // to bind.
        val port = ServerSocket(0).use { it.localPort }
        val stub = ProcessBuilder("python3", "stubs/mobile_api.py", "$port")
                .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { stub.destroy() })
        // Polls until the stub accepts connections, so that the first request does not race its
        // start-up.
        waitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        // Set last, so that this branch runs again on the next call until a stub has started.
        System.setProperty("plMobileAPIEndpoint", "http://127.0.0.1:$port/mobile-api/v1/")
    }
    for (singleton in listOf(HelperManager::class.java, APIManager::class.java,
            LastSearchListManager::class.java, LastVisitedPoemsManager::class.java)) {
        // Clearing each static instance field makes the next shared(context) call build a new
        // object with the current context.
        singleton.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper's posted work until the condition holds: the app's requests answer on other threads. */
fun waitUntil(condition: () -> Boolean) {
    // Ten seconds of real time, after which check fails with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping between polls gives other threads time to deliver their answers.
        Thread.sleep(20)
    }
}

/**
 * Runs the steps with the answer to the one request they make held back, then hands it to the app
 * and runs what it posted: the answer comes after whatever the steps posted, as on a slow network.
 */
fun answerAfter(steps: () -> Unit) {
    val through = CountDownLatch(1)
    val answered = Semaphore(0)
    val direct = FuelManager.instance.callbackExecutor
    // Every callback waits for through, runs, then releases answered; through opens only after the
    // steps, so the answer cannot reach the app before them.
    FuelManager.instance.callbackExecutor = Executor { through.await(); it.run(); answered.release() }
    try {
        steps()
    } finally {
        // Restored before the latch opens, so later callbacks run directly; the finally block also
        // opens the latch if a step throws, so the held thread does not hang.
        FuelManager.instance.callbackExecutor = direct
        through.countDown()
    }
    // Expects the one held callback to have run within 10 s.
    check(answered.tryAcquire(10, TimeUnit.SECONDS)) { "no answer" }
    // The callback posts to the main looper, and idling here runs what it posted.
    shadowOf(Looper.getMainLooper()).idle()
}

/** BottomNavActivity, started as the app starts it after LaunchScreen. */
fun start(): BottomNavActivity = Robolectric.buildActivity(BottomNavActivity::class.java).setup().get()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.list(): RecyclerView = findViewById(R.id.recyclerView)

fun Activity.type(text: String) = findViewById<SearchView>(R.id.searchView).setQuery(text, false)

fun Activity.row(position: Int): View {
    // RecyclerView creates view holders only during layout, so it is measured and laid out at
    // 1000×2000 first; a row that is not laid out has no holder, and the !! throws.
    list().apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    return list().findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Prompts and error messages appear as row 0's info text.
 */
fun Activity.info() = row(0).findViewById<TextView>(R.id.infoTextView).text.toString()

/** Clicks, then runs what the click posted, such as a fragment transaction. */
fun View.click() {
    performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.select(tab: Int) {
    // Setting selectedItemId runs the tab listener as a tap would.
    findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = tab
    shadowOf(Looper.getMainLooper()).idle()
}

/** Title and message of the alert shown last. */
fun latestAlert(): Pair<String, String> {
    // The cast throws while no dialog has been shown, which callers use as the signal that the
    // alert has not appeared yet.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    return dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString() to
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
}
