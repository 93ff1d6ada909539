/*
 * Binds a list of Dday entries to item_dday rows. Each row gets a title, a coloured dot, separator
 * lines hidden at the list ends, a date label with a monthly or yearly prefix, and a D-day text
 * from Util().getD_Day, shown in red when it reads exactly "D-1". Tapping a row opens
 * DdayCountActivity with that entry. Rows appear only after setList supplies a list, and each
 * setList call rebinds every row.
 */
package com.draralin.petition.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.draralin.petition.R
import com.draralin.petition.activity.DdayCountActivity
import com.draralin.petition.model.Dday
import com.draralin.petition.utils.Util

import java.util.Calendar

class DdayAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setList runs, and getItemCount reports 0 meanwhile, so onBindViewHolder is
     * never asked for a row before then.
     */
    private var arrayList:ArrayList<Dday>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HolderView(
            LayoutInflater.from(context).inflate(
                R.layout.item_dday
                , parent
                , false))
    }

    /**
     * Rows are recycled, so every visible property is set again on each bind, and the click
     * listener captures this position's entry.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        var item = arrayList!!.get(position)

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(context, DdayCountActivity::class.java)
                intent.putExtra("item", item)
                context.startActivity(intent)
            }
        })

        holder.itemView.apply {

            this.findViewById<TextView>(R.id.textTitle).text = item.title

            // The first row hides its top line and the last row hides its bottom line; a single
            // row hides both. Both branches set visibility so a recycled row doesn't keep the old
            // state.
            if (position == 0)
                this.findViewById<View>(R.id.topLine).visibility = View.INVISIBLE
            else
                this.findViewById<View>(R.id.topLine).visibility = View.VISIBLE

            if (position == arrayList!!.size - 1)
                this.findViewById<View>(R.id.bottomLine).visibility = View.INVISIBLE
            else
                this.findViewById<View>(R.id.bottomLine).visibility = View.VISIBLE

            // Only colour values 0, 1 and 2 set a drawable. Any other value leaves the dot's
            // background as it was.
            when(item.color) {
                0 -> this.findViewById<View>(R.id.color).apply {
                    this.setBackgroundResource(R.drawable.ic_circle_red)
                }
                1 -> this.findViewById<View>(R.id.color).apply {
                    this.setBackgroundResource(R.drawable.ic_circle_purple)
                }
                2 -> this.findViewById<View>(R.id.color).apply {
                    this.setBackgroundResource(R.drawable.ic_circle_blue)
                }
            }

            // An empty date clears the date and D-day texts, which a recycled row may still hold,
            // and stops binding here.
            if (item.date == "") {
                this.findViewById<TextView>(R.id.textDate).text = ""
                this.findViewById<TextView>(R.id.textDday).text = ""
                return
            }

            // monthType is checked first, so an entry with both flags true gets the monthly
            // prefix.
            if (item.monthType == true) {
                this.findViewById<TextView>(R.id.textDate)
                    .apply {
                        this.text = this@DdayAdapter.context.getString(R.string.every_monthly) + " " + item.date
                    }
            } else if (item.yearType == true) {
                this.findViewById<TextView>(R.id.textDate)
                    .apply {
                        this.text = this@DdayAdapter.context.getString(R.string.every_year) + " " + item.date
                    }
            } else {
                this.findViewById<TextView>(R.id.textDate)
                    .apply {
                        this.text = item.date
                    }
            }

            // The date string is split on "-": three parts are year-month-day, two are month-day
            // in the current year, and one is a day in the current month. The stored month is
            // 1-based, so a month part of 3 becomes 2 for Calendar.
            val splitList = item.date.split("-")
            when (splitList.size) {
                3 -> {
                    val year = splitList[0].toInt()
                    val month = splitList[1].toInt() - 1
                    val date = splitList[2].toInt()
                    this.findViewById<TextView>(R.id.textDday).apply {
                        this.text = Util().getD_Day(year, month, date, item.yearType, item.monthType)
                    }
                }
                2 -> {
                    val month = splitList[0].toInt() - 1
                    val date = splitList[1].toInt()
                    this.findViewById<TextView>(R.id.textDday).apply {
                        this.text = Util().getD_Day(Calendar.getInstance().get(Calendar.YEAR), month, date, item.yearType, item.monthType)
                    }
                }
                // Calendar.MONTH is already 0-based, so nothing is subtracted here.
                1 -> {
                    val date = splitList[0].toInt()
                    this.findViewById<TextView>(R.id.textDday).apply {
                        this.text = Util().getD_Day(
                            Calendar.getInstance().get(Calendar.YEAR),
                            Calendar.getInstance().get(Calendar.MONTH),
                            date,
                            item.yearType,
                            item.monthType
                        )
                    }
                }
            }

            // The match is an exact string comparison on the text getD_Day produced.
            this.findViewById<TextView>(R.id.textDday).apply {
                if (this.text.toString().equals("D-1")) {
                    this.setTextColor(Color.RED)
                } else {
                    this.setTextColor(this@DdayAdapter.context.resources.getColor(R.color.colorPrimary))
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return arrayList?.size ?: 0
    }

    /**
     * The adapter keeps the caller's list reference, and notifyDataSetChanged rebinds all rows,
     * which updates the first-row and last-row separators.
     */
    fun setList(arrayList: ArrayList<Dday>) {
        this.arrayList = arrayList
        notifyDataSetChanged()
    }

    /**
     * The holder keeps no view references, so onBindViewHolder looks each view up with
     * findViewById on every bind.
     */
    private class HolderView(view: View) : RecyclerView.ViewHolder(view) {
    }
}
