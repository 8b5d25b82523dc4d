/*
 * Shows poems as rows in a RecyclerView, one row per element of poems. onCreateViewHolder inflates
 * the row layout, and the holder looks up its four views once. onBindViewHolder then fills those
 * views from the poem at the given position and sends a click on the row to onClickAction. Because
 * poems is a var, the RecyclerView only sees a replaced or changed list after one of the adapter's
 * notify methods is called.
 */
package ua.com.obdevio.obdevio.Controller

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import ua.com.obdevio.obdevio.Model.Poem
import ua.com.obdevio.obdevio.R

class PoemListAdapter(var poems: ArrayList<Poem>, val onClickAction: (Poem) -> Unit): RecyclerView.Adapter<PoemListAdapter.PoemSearchViewHolder>() {

    /**
     * Holds the row's views so that rebinding a recycled row does not call findViewById again.
     */
    class PoemSearchViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val textViewAuthor: TextView = itemView.findViewById(R.id.textViewAuthor)
        val textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
        val hasAudioImgView: ImageView = itemView.findViewById(R.id.hasAudioImgView)
        val isLikedImgView: ImageView = itemView.findViewById(R.id.isLikedImgView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoemSearchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search_poem_row, parent, false)

        return PoemSearchViewHolder(view)
    }

    override fun getItemCount(): Int {
        return poems.size
    }

    override fun onBindViewHolder(holder: PoemSearchViewHolder, position: Int) {
        val poem = poems[position]
        // A missing author sets null text, which also clears the author left over from the row's
        // previous poem.
        holder.textViewAuthor.text = poem.author?.name
        holder.textViewTitle.text = poem.title

        // Comparing with true makes null behave like false. INVISIBLE keeps the icon's space, so
        // the layout of the row does not shift between rows.
        holder.hasAudioImgView.visibility = if (poem.hasAudio == true) View.VISIBLE else View.INVISIBLE
        holder.isLikedImgView.visibility = if (poem.isLiked == true) View.VISIBLE else View.INVISIBLE

        // Holders are reused, so the listener is replaced on every bind and always reports the
        // poem bound now.
        holder.itemView.setOnClickListener {
            onClickAction(poem)
        }
    }
}
