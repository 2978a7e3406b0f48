/*
 * Binds each child item to an item_list_user row that shows its name and its photo. Glide loads
 * the photo from the anak upload folder, through fotoUrl, and falls back to the placeholder on
 * error. Tapping a row shows AnakFragment full screen through the given FragmentManager, with the
 * child's id, its name, its age text from getUsia and the same photo address. The list is read
 * with !!, so the adapter expects a non-null list.
 */
package com.velnovan.gentop.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velnovan.gentop.R
import com.velnovan.gentop.fragment.AnakFragment
import com.velnovan.gentop.helper.fotoUrl
import com.velnovan.gentop.helper.getUsia
import com.velnovan.gentop.helper.showDialogFragment
import com.velnovan.gentop.model.ListAnakOrangtuaResponseItem

class ListAnakOrangtuaAdapter(private val list: ArrayList<ListAnakOrangtuaResponseItem>?, private val manager: FragmentManager) : RecyclerView.Adapter<ListAnakOrangtuaAdapter.CustomViewHolder>() {
    /**
     * This is set from the parent in onCreateViewHolder, which runs before any bind of that
     * holder, so Glide always has a context here.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_user, parent, false)
        context = parent.context
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The address is worked out once and passed both to Glide and to AnakFragment, so the row
        // and the record show the same image.
        val foto = fotoUrl("https://app-server.example/up/anak/${list!![position].cfoto}")
        holder.tvNama.text = list[position].nama
        Glide.with(context).load(foto).error(R.drawable.photo_placeholder).into(holder.ivFoto)

        // A tap opens the child's record, as the parent home opens it.
        holder.itemView.setOnClickListener {
            showDialogFragment(
                AnakFragment(
                    list[position].idAn!!,
                    list[position].nama!!,
                    list[position].tglLhr.getUsia(),
                    foto
                ), manager
            )
        }
    }

    override fun getItemCount(): Int = list!!.size

    class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView = view.findViewById(R.id.tv_item_list_user_nama)
        val ivFoto: ImageView = view.findViewById(R.id.iv_foto)
    }
}
