/*
 * Hosts the bottom navigation bar and swaps one container between three fragment instances created
 * with the activity: search, player and a blocking placeholder for the player. Selecting the
 * player tab first saves the current search results through LastSearchListManager. It then shows
 * the real player only if it already has a poem or has just been handed one, and shows the
 * placeholder otherwise. openNewPoem stores a pending id and selects the player tab, whose
 * listener passes that id to the player as arguments and then clears it.
 */
package ua.com.obdevio.obdevio.View

import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import java.util.ArrayList
import ua.com.obdevio.obdevio.Helpers.LastSearchListManager
import ua.com.obdevio.obdevio.Model.Poem
import ua.com.obdevio.obdevio.R

class BottomNavActivity : AppCompatActivity(), PlayerFragment.OnFragmentInteractionListener, SearchFragment.OnFragmentInteractionListener, PlayerBlockingFragment.OnFragmentInteractionListener {

    /**
     * These instances live as long as the activity, so fields such as poemSearchAdapter and poemId
     * survive tab switches.
     */
    private val searchFragment = SearchFragment()
    private val playerFragment = PlayerFragment()
    private val playerBlockingFragment = PlayerBlockingFragment()

    /**
     * Pending poem id set by openNewPoem and consumed, then reset to null, on the next player-tab
     * selection.
     */
    private var newPoemId: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottom_nav)
        // Search is the first screen shown.
        showSearch()
        supportActionBar?.hide()

        val navigation = findViewById<BottomNavigationView>(R.id.navigationView)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    // BACK BUTTON STUB
    override fun onBackPressed() {
    }

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.navigation_search -> {
                    showSearch()
                    return true
                }
                R.id.navigation_player -> {
                    // A local copy allows a smart cast of the mutable property.
                    val newPoemId = this@BottomNavActivity.newPoemId

                    if (newPoemId != null) {
                        val playerArguments = Bundle()
                        playerArguments.putInt("poemId", newPoemId)
                        playerFragment.arguments = playerArguments
                        // Cleared so that later selections of the tab pass null arguments, and the
                        // player keeps whatever poem it already holds.
                        this@BottomNavActivity.newPoemId = null
                    } else {
                        playerFragment.arguments = null
                    }

                    showPlayer()
                    return true
                }
                else -> false
            }
        }
    }

    private fun showPlayer() {
        // The results are saved before the search fragment is replaced.
        saveLastSearchList()

        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // For example, on the first player tab with no poem, both values are null and the blocking
        // fragment shows; after openNewPoem(5), the arguments hold poemId 5 and the player shows.
        if (playerFragment.poemId == null && playerFragment.arguments == null) {
            fragmentTransaction.replace(R.id.fragment_container, playerBlockingFragment)
        } else {
            fragmentTransaction.replace(R.id.fragment_container, playerFragment)
        }

        fragmentTransaction.commit()
    }

    private fun showSearch() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, searchFragment)
        fragmentTransaction.commit()
    }

    private fun saveLastSearchList() {
        // The view is null when the fragment has no view, and an empty list is then saved.
        val searchFragmentView = searchFragment.view

        if (searchFragmentView != null) {
            val recyclerView = searchFragmentView.findViewById<RecyclerView>(R.id.recyclerView)

            // Only the search adapter's poems are saved; if the list shows any other adapter, an
            // empty list is stored.
            if (recyclerView.adapter == searchFragment.poemSearchAdapter) {
                LastSearchListManager.shared(this).saveLastSearchList(searchFragment.poemSearchAdapter.poems)
            } else {
                LastSearchListManager.shared(this).saveLastSearchList(ArrayList<Poem>())
            }
        } else {
            LastSearchListManager.shared(this).saveLastSearchList(ArrayList<Poem>())
        }
    }

    // MARK: - Methods

    public fun openNewPoem(poemId: Int) {
        // This must be set before selecting the tab, because setting selectedItemId fires the
        // listener that reads and clears it.
        this.newPoemId = poemId
        val navigationView = findViewById<BottomNavigationView>(R.id.navigationView)
        navigationView.selectedItemId = R.id.navigation_player
    }


    // MARK: - Implementations

    override fun onFragmentInteraction(uri: Uri) { }
}
