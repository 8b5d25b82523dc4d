/*
 * Supplies a static placeholder screen: onCreateView only inflates fragment_player_blocking, so
 * the fragment has no state, and the listener interface is declared for a host activity to
 * implement.
 */
package ua.com.obdevio.obdevio.View

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ua.com.obdevio.obdevio.R

/**
 * Shown in the player tab while no poem has been chosen in the search tab.
 */
class PlayerBlockingFragment : Fragment() {

    /**
     * Passing false as attachToRoot is required here, because the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_player_blocking, container, false)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
