/*
 * Shows each string of menuStrings as one row and, on tap, opens CategoryActivity with that row's
 * text as the "category" extra. onCreateViewHolder inflates the row and the Holder attaches its
 * click listener once. onBindViewHolder only swaps the text, so a recycled row always sends the
 * title it currently shows.
 */
package com.dalralix.birthday.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalralix.birthday.CategoryActivity
import com.dalralix.birthday.R

class MainMenuAdapter(
    var context: Context,
    var menuStrings: ArrayList<String>

) : RecyclerView.Adapter<MainMenuAdapter.Holder>() {

    override fun getItemCount(): Int {
        return menuStrings.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {

        val myMenuLayout =
            LayoutInflater.from(context).inflate(R.layout.main_menu_one_item, parent, false)
        return Holder(myMenuLayout, context)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val myText = menuStrings[position]
        // The TextView is the single source the click handler reads, so a title must be set here
        // before the row can be tapped.
        holder.titleOneItemTextView.setText(myText)
    }

    class Holder(itemView: View, var context: Context) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        lateinit var titleOneItemTextView: TextView

        init {
            titleOneItemTextView = itemView.findViewById(R.id.my_menu_one_item)

            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Open the category screen for the tapped menu title
            val newIntent = Intent(context, CategoryActivity::class.java)
            // The extra is the TextView's CharSequence as displayed, not the String from
            // menuStrings.
            newIntent.putExtra("category", titleOneItemTextView.text)

            context.startActivity(newIntent)
        }

    }
}
