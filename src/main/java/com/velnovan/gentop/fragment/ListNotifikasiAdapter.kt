/*
 * Binds notification items to rows of item_list_notifikasi, each showing a formatted date, the ket
 * text, and a type label with its icon. The list is passed in once at construction and read by
 * position in onBindViewHolder. Both getItemCount and onBindViewHolder dereference it with !!, so
 * it must be non-null before the adapter is attached.
 */
package com.velnovan.gentop.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velnovan.gentop.R
import com.velnovan.gentop.helper.convertDateFromDbToView
import com.velnovan.gentop.model.ListNotifikasiResponseItem

class ListNotifikasiAdapter(
    private val list: ArrayList<ListNotifikasiResponseItem>?
) : RecyclerView.Adapter<ListNotifikasiAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvJenis: TextView = view.findViewById(R.id.tv_list_notifikasi_jenis)
        val tvTgl: TextView = view.findViewById(R.id.tv_list_notifikasi_tgl)
        val tvKet: TextView = view.findViewById(R.id.tv_list_notifikasi_ket)
        val ivIcon: ImageView = view.findViewById(R.id.iv_list_notifikasi_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_list_notifikasi, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The !! here also smart-casts list, which lets the next lines index it without repeating
        // the check.
        holder.tvTgl.text = convertDateFromDbToView(list!![position].tgl)
        holder.tvKet.text = list[position].ket

        // Only the exact lowercase "imunisasi" gets the syringe; any other value, null included,
        // falls to the Skrining label and stethoscope icon.
        if (list[position].jenis == "imunisasi") {
            holder.tvJenis.text = "Imunisasi"
            holder.ivIcon.setImageResource(R.drawable.ic_syringe)
        } else {
            holder.tvJenis.text = "Skrining"
            holder.ivIcon.setImageResource(R.drawable.ic_stethoscope)
        }


    }

    override fun getItemCount(): Int {
        return list!!.size
    }
}
