/*
 * Renders each ListAnakOrangtuaResponseItem as a row with its name and a photo that Glide loads
 * from a URL built by fotoUrl, and lets the user pick one entry as the selection kept in
 * SharedPrefs under "SELECTED_AN". The row whose idAn matches the stored value gets the primary
 * background and white text. Any other row gets a click listener that stores its idAn, dismisses
 * the given dialog and then calls ListUserCallback. onBindViewHolder depends on context and
 * sharedPrefs, which are set only in onCreateViewHolder, so creation must come first.
 */
package com.velnovan.gentop.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.fotoUrl
import com.velnovan.gentop.model.ListAnakOrangtuaResponseItem

class ListUserAnakAdapter(private val list: ArrayList<ListAnakOrangtuaResponseItem>?, private val dialog: AlertDialog?, private val callback: ListUserCallback) : RecyclerView.Adapter<ListUserAnakAdapter.CustomViewHolder>() {
    /**
     * Taken from the parent in onCreateViewHolder and used by Glide and ContextCompat while
     * binding.
     */
    private lateinit var context: Context
    private lateinit var sharedPrefs: SharedPrefs

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_user, parent, false)
		context = parent.context
		sharedPrefs = SharedPrefs(parent.context)
		return CustomViewHolder(view)
    }

	override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
		holder.tvNama.text = list!![position].nama
		Glide.with(context).load(fotoUrl("https://media.example/up/anak/" + list[position].cfoto)).error(R.drawable.photo_placeholder).into(holder.ivFoto)

		// Only a user other than the selected one can be picked
		if (sharedPrefs.getString("SELECTED_AN") != list[position].idAn) {
			holder.itemView.setOnClickListener {
				// The id is saved before the callback fires, so a callback that reads
				// "SELECTED_AN" sees the newly picked id; a null idAn throws at this point.
				sharedPrefs.put("SELECTED_AN", list[position].idAn!!)
				dialog!!.dismiss()
				callback.listUserCallback()
			}
		}

		if (sharedPrefs.getString("SELECTED_AN") == list[position].idAn) {
			holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
			holder.tvNama.setTextColor(ContextCompat.getColor(context, R.color.white))
		}
    }

	override fun getItemCount(): Int {
        // The list must not be null; a null list throws NullPointerException on the first count.
        return list!!.size
    }

	class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val tvNama: TextView = view.findViewById(R.id.tv_item_list_user_nama)
		val bg: LinearLayout = view.findViewById(R.id.ll_item_list_user_bg)
		val ivFoto: ImageView = view.findViewById(R.id.iv_foto)
    }

	/**
	 * Implemented by the host, which is told after a new entry has been stored and the dialog has
	 * closed.
	 */
	interface ListUserCallback {
		fun listUserCallback()
	}
}
