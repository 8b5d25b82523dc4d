/*
 * A search screen that shows the user's recently visited poems, a hint message, or live search
 * results, all in one RecyclerView, by swapping its adapter. onViewCreated gets each manager
 * through its shared(context) and then builds the startup list and the search box. Every text
 * change runs search. Search may first show a saved result list once, cancels any running request,
 * and goes back to the startup list when the text is blank. Results reach the screen through
 * updateAdapterWith on the UI thread. Tapping a search result records it as visited before the
 * hosting BottomNavActivity opens it.
 */
package ua.com.obdevio.obdevio.View

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView

import com.github.kittinunf.result.Result

import ua.com.obdevio.obdevio.R
import ua.com.obdevio.obdevio.Controller.PoemListAdapter
import ua.com.obdevio.obdevio.Controller.PoemSearchInfoAdapter
import ua.com.obdevio.obdevio.Helpers.HelperManager
import ua.com.obdevio.obdevio.Helpers.LastSearchListManager
import ua.com.obdevio.obdevio.Helpers.LastVisitedPoemsManager
import ua.com.obdevio.obdevio.Model.Poem
import ua.com.obdevio.obdevio.Networking.APIManager

/**
 * A simple [Fragment] subclass.
 * Activities that use this fragment must implement the [SearchFragment.OnFragmentInteractionListener]
 * interface to handle interaction events.
 */

class SearchFragment : Fragment() {

    /**
     * Set in onAttach, which rejects hosts that do not implement the interface, and cleared in
     * onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Holds the search results. onPoemSelection compares the RecyclerView's current adapter with
     * this one to tell whether a tap came from search results. Both poem adapters share that
     * callback.
     */
    val poemSearchAdapter = PoemListAdapter(ArrayList(), this::onPoemSelection)
    private val lastVisitedPoemsAdapter = PoemListAdapter(arrayListOf(), this::onPoemSelection)
    /**
     * Reused for both the "enter search" hint and the "nothing found" text by resetting its
     * message property.
     */
    private val poemSearchInfoAdapter = PoemSearchInfoAdapter("")

    /**
     * These stay null until onViewCreated runs with a context, so every call through them uses ?.
     * and is skipped while they are null.
     */
    private var lastSearchListManager: LastSearchListManager? = null
    private var lastVisitedPoemsManager: LastVisitedPoemsManager? = null
    /**
     * Replaced on each setupStartupList call by the manager's list, or by an empty list if there
     * is no manager or it returns null.
     */
    var lastVisitedPoems = ArrayList<Poem>()

    private var apiManager: APIManager? = null
    private var helperManager: HelperManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lastSearchListManager = context?.let { LastSearchListManager.shared(it) }
        lastVisitedPoemsManager = context?.let { LastVisitedPoemsManager.shared(it) }
        apiManager = context?.let {APIManager.shared(it)}
        helperManager = context?.let {HelperManager.shared(it)}

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Only the layout manager is fixed here. The adapter is chosen by setupStartupList and
        // later swapped by updateAdapterWith.
        recyclerView.layoutManager = layoutManager

        // Must run after the managers above are assigned, because it reads the last visited poems
        // through one of them.
        setupStartupList()
        setupSearchView()
    }

    override fun onResume() {
        super.onResume()
        // Keeps the bottom navigation highlight on search when returning to this fragment. The !!
        // throws if the fragment has no activity.
        val navigation = activity!!.findViewById<BottomNavigationView>(R.id.navigationView)
        navigation.selectedItemId = R.id.navigation_search
    }

    private fun setupStartupList() {

        lastVisitedPoems = lastVisitedPoemsManager?.getLastVisitedPoems() ?: ArrayList()

        // With no history, the header is hidden and the info adapter shows the hint. Otherwise the
        // header titles the history list.
        if (lastVisitedPoems.isEmpty()) {
            view!!.findViewById<TextView>(R.id.headerTextView).visibility = View.GONE
            view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = poemSearchInfoAdapter
            poemSearchInfoAdapter.message = resources.getString(R.string.enter_search_char)
            poemSearchAdapter.notifyDataSetChanged()
        } else {
            view!!.findViewById<TextView>(R.id.headerTextView).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.headerTextView).text = resources.getString(R.string.last_visited_poems)
            view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = lastVisitedPoemsAdapter
            lastVisitedPoemsAdapter.poems = lastVisitedPoems
            lastVisitedPoemsAdapter.notifyDataSetChanged()
        }

    }

    private fun setupSearchView() {

        // Resetting font for searchEditText
        val id = view!!.findViewById<SearchView>(R.id.searchView).context?.resources?.getIdentifier("android:id/search_src_text", null, null)
        // If the identifier lookup fails, id 0 matches no view, so ?. skips the font change
        // instead of crashing.
        view!!.findViewById<SearchView>(R.id.searchView).findViewById<TextView>(id ?: 0)?.typeface = ResourcesCompat.getFont(context!!, R.font.comfortaa_regular)

        // Searching layout adjustment
        view!!.findViewById<SearchView>(R.id.searchView).isIconifiedByDefault = false
        view!!.findViewById<SearchView>(R.id.searchView).queryHint = resources.getString(R.string.search)

        // Activating listener
        view!!.findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // Returning false keeps SearchView's default submit handling, since searching already
            // happens on every text change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                search(view!!.findViewById<SearchView>(R.id.searchView).query.toString())
                return false
            }

        })

    }

    private fun search(searchChar: String) {

        // Checking for any saved poem list
        val savedPoemsList = lastSearchListManager?.getLastSearchedList()

        // A non-empty saved list is shown once, ignoring the current text, and then cleared.
        // Example: a saved list holds 3 poems and the user types "a", so those 3 poems appear and
        // the saved list becomes empty. Typing "ab" then queries the API.
        if (savedPoemsList != null) {
            if (savedPoemsList.isNotEmpty()) {
                updateAdapterWith(savedPoemsList)
                lastSearchListManager?.saveLastSearchList(ArrayList())
                return
            }
        }

        // Canceling active API request
        apiManager?.runningSearchRequest?.cancel()

        // Checking if search char is not empty
        if (searchChar.isBlank()) {
            // Whitespace-only text such as "  " also counts as blank and restores the history or
            // the hint.
            setupStartupList()
            return
        }

        // Searching poems
        apiManager?.searchPoems(searchChar) {
            result ->

            when(result) {
                is Result.Failure -> {
                    // A failed request is shown the same way as a null list, as the "nothing
                    // found" message.
                    updateAdapterWith(null)
                }
                is Result.Success -> {
                    updateAdapterWith(result.get())
                }
            }

        }
    }

    /**
     * Null selects the "nothing found" message. Any non-null list, even an empty one, shows the
     * search-result header with that list, so an empty result gives a header with no rows.
     */
    private fun updateAdapterWith(poemList: ArrayList<Poem>?) {

        // The API callback can arrive off the main thread, so view changes are posted to the UI
        // thread. If the fragment has no activity or no view by then, the update is dropped.
        activity?.runOnUiThread {
            view ?: return@runOnUiThread

            if (poemList == null) {
                view!!.findViewById<TextView>(R.id.headerTextView).visibility = View.GONE
                view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = poemSearchInfoAdapter
                poemSearchInfoAdapter.message = resources.getString(R.string.nothing_found)
                poemSearchAdapter.notifyDataSetChanged()
            } else {
                view!!.findViewById<TextView>(R.id.headerTextView).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.headerTextView).text = resources.getString(R.string.search_result)
                view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = poemSearchAdapter
                poemSearchAdapter.poems = poemList
                poemSearchAdapter.notifyDataSetChanged()
            }

        }

    }

    private fun onPoemSelection(poem: Poem) {
        // Updating last visited poems if user is seeing search result
        if (view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter == poemSearchAdapter) {
            updateLastVisitedPoems(poem)
        }

        // A poem with a null id opens nothing. The cast requires the host to be a
        // BottomNavActivity and throws ClassCastException otherwise.
        poem.id?.toInt()?.let { (context as BottomNavActivity).openNewPoem(it) }
    }


    /**
     * Saving goes through the manager, so the change appears in the history the next time
     * setupStartupList reads it.
     */
    private fun updateLastVisitedPoems(poem: Poem) {
        lastVisitedPoemsManager?.saveToLastVisitedPoems(poem)
    }

    /**
     * Fails at attach time with a RuntimeException naming the context when the host lacks the
     * listener interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Callback the host must implement to receive a Uri from this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

}
