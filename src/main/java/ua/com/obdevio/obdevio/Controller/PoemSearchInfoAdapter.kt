/*
 * Shows a single row containing the message text. getItemCount always returns 1, and each bind
 * writes the current message into the row's text view.
 */
package ua.com.obdevio.obdevio.Controller

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ua.com.obdevio.obdevio.R

/**
 * If message is changed, the row only updates after the adapter is notified.
 */
class PoemSearchInfoAdapter(var message: String): RecyclerView.Adapter<PoemSearchInfoAdapter.PoemSearchInfoViewHolder>() {

    class PoemSearchInfoViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val infoTextView: TextView = itemView.findViewById(R.id.infoTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoemSearchInfoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.info_row, parent, false)

        return PoemSearchInfoViewHolder(view)
    }

    /**
     * Position is ignored because the only row is position 0.
     */
    override fun onBindViewHolder(holder: PoemSearchInfoViewHolder, position: Int) {
        holder.infoTextView.text = message
    }

    override fun getItemCount(): Int {
        return 1
    }
}
