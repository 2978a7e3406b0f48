/*
 * Shows ListPertumbuhanResponseItem entries as a vertical timeline and lets the user delete an
 * entry by long-pressing its row. The context stored in onCreateViewHolder is reused later for
 * drawables, the popup menu and error text. Choosing delete passes the entry's idPt to
 * deletePertumbuhan, which sends an asynchronous request through DatabaseApi. Only a response with
 * status true notifies ListPertumbuhanAdapterCallback, and the host then has to reload the list,
 * because the adapter never removes the row itself.
 */
package com.velnovan.gentop.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.convertDateFromDbToView
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ListPertumbuhanResponseItem
import com.velnovan.gentop.service.DatabaseApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListPertumbuhanAdapter(private val list: ArrayList<ListPertumbuhanResponseItem>?, private val callback: ListPertumbuhanAdapterCallback) : RecyclerView.Adapter<ListPertumbuhanAdapter.CustomViewHolder>() {

    /**
     * Assigned in onCreateViewHolder. RecyclerView creates a holder before binding it, so this is
     * set by the time a bind or a delete response reads it.
     */
    private lateinit var context: Context

    class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPanjang: TextView = view.findViewById(R.id.tv_timeline_pertumbuhan_panjang)
        val tvBerat: TextView = view.findViewById(R.id.tv_timeline_pertumbuhan_berat)
        val tvKepala: TextView = view.findViewById(R.id.tv_timeline_pertumbuhan_kepala)
        val tvTgl: TextView = view.findViewById(R.id.tv_timeline_pertumbuhan_tgl)
        val line: View = view.findViewById(R.id.view_timeline_pertumbuhan_line)
        val ivCircle: ImageView = view.findViewById(R.id.iv_timeline_pertumbuhan_circle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_timeline_pertumbuhan, parent, false)
        context = parent.context
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Each value is shown as given with a fixed unit appended: panjang and kepala in cm, berat
        // in gram. A panjang of "50" reads "50 cm".
        holder.tvPanjang.text = list!![position].panjang + " cm"
        holder.tvBerat.text = list[position].berat + " gram"
        holder.tvKepala.text = list[position].kepala + " cm"
        holder.tvTgl.text = convertDateFromDbToView(list[position].tgl)

        // The first row carries the baby icon at the head of the timeline. Both are set on
        // every bind, since a recycled row may have shown the first or the last entry.
        holder.ivCircle.setImageDrawable(ContextCompat.getDrawable(context, if (position == 0) R.drawable.ic_baby_boy else R.drawable.ic_weight))
        // The connector is hidden on the last row so the timeline stops at the final entry. With
        // three entries, positions 0 and 1 show it and position 2 does not.
        holder.line.visibility = if (position == list.size - 1) View.INVISIBLE else View.VISIBLE

        holder.itemView.setOnLongClickListener {
            val popupMenu = PopupMenu(context, holder.ivCircle)
            popupMenu.inflate(R.menu.option_menu_delete)
            popupMenu.setOnMenuItemClickListener {
                if (it.itemId == R.id.action_delete) {
                    val idPt = list[position].idPt
                    deletePertumbuhan(idPt, holder.itemView)
                    true
                } else
                    false
            }
            // Show icon in popup menu
            val field = PopupMenu::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            val menuPopupHelper = field.get(popupMenu)
            menuPopupHelper.javaClass
                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(menuPopupHelper, true)
            popupMenu.show()

            true
        }
    }

    override fun getItemCount(): Int = list!!.size

    private fun deletePertumbuhan(id: String, view: View) {
        val api: DatabaseApi = DatabaseApi.create()
        api.deletePertumbuhan(id).enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(
                call: Call<GlobalResponse>,
                response: Response<GlobalResponse>
            ) {
                // Retrofit returns a null body for an error status, and in that case nothing is
                // shown. A non-null body always shows its message, and status true also fires the
                // callback.
                val responses = response.body()
                responses?.let {
                    if (it.status == true)
                        callback.listPertumbuhanAdapterCallback()

                    snackBar(view, it.message!!)
                }
            }

            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                // Network or parsing failures arrive here and show the generic failed_connection
                // text instead of a server message.
                snackBar(view, context.getString(R.string.failed_connection))
            }

        })
    }

    interface ListPertumbuhanAdapterCallback {
        fun listPertumbuhanAdapterCallback()
    }
}
