/*
 * Shows the bound identities in a RecyclerView, styles each row by its state, and reports a tap
 * with the item and its current position.
 */
package app.onetap.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.contact.VerifiedContact
import app.onetap.R

/** One row per bound identity; the picked row (state 1) is bold, the others (-1) faded. */
class VerifiedContactAdapter(
    private val items: List<VerifiedContact>,
    private val onClick: (VerifiedContact, Int) -> Unit,
) : RecyclerView.Adapter<VerifiedContactAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val contact: TextView = view.findViewById(R.id.otpless_verified_contact_tv)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.otpless_verified_contact_item, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.contact.text = item.contact
        // A state 0 row gets normal weight like a -1 row but stays fully opaque, because only 1
        // sets bold and only -1 sets alpha 0.4.
        holder.contact.setTypeface(null, if (item.state == 1) Typeface.BOLD else Typeface.NORMAL)
        holder.itemView.alpha = if (item.state == -1) 0.4f else 1f
        // bindingAdapterPosition is read when the tap happens, so the callback gets the row's
        // position at that moment, not the one it had when bound.
        holder.itemView.setOnClickListener { onClick(item, holder.bindingAdapterPosition) }
    }
}
