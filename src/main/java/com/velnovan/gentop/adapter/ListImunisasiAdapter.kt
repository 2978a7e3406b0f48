/*
 * Shows a child's immunisation log as a vertical timeline, one row per entry with the vaccine
 * name, the age in months, the count and the full date. A long press opens a popup with a delete
 * item. Choosing it calls the API's deleteImunisasi. When the reply's status is true, the owner's
 * ListImunisasiAdapterCallback is called so it can reload the list, and the reply's message is
 * shown as a snackbar on the row. A connection failure shows the failed_connection string instead.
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
import com.velnovan.gentop.helper.convertFullDateFromDbToView
import com.velnovan.gentop.helper.snackBar
import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ListImunisasiResponseItem
import com.velnovan.gentop.service.DatabaseApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListImunisasiAdapter(private val list: List<ListImunisasiResponseItem>?, private val callback: ListImunisasiAdapterCallback) : RecyclerView.Adapter<ListImunisasiAdapter.CustomViewHolder>() {

    /**
     * This is taken from the parent in onCreateViewHolder and used later for the row icons, the
     * popup menu and the failure message.
     */
    private lateinit var context: Context

    class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView = view.findViewById(R.id.tv_timeline_imunisasi_nama)
        val tvUmur: TextView = view.findViewById(R.id.tv_timeline_imunisasi_umur)
        val tvJumlah: TextView = view.findViewById(R.id.tv_timeline_imunisasi_jumlah)
        val tvTgl: TextView = view.findViewById(R.id.tv_timeline_imunisasi_tgl)
        val line: View = view.findViewById(R.id.view_timeline_imunisasi_line)
        val ivCircle: ImageView = view.findViewById(R.id.iv_timeline_imunisasi_circle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_timeline_imunisasi, parent, false)
        context = parent.context
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The age arrives as a number of months.
        holder.tvNama.text = list!![position].nama
        holder.tvUmur.text = list[position].umur + " Bulan"
        holder.tvJumlah.text = list[position].jumlah
        // logdate goes through the server's yyyy-MM-dd parser, so a time after the date is
        // ignored; the row shows weekday, day, Indonesian month name and year.
        holder.tvTgl.text = convertFullDateFromDbToView(list[position].logdate)

        // The first row is marked with the baby icon as the timeline's start. Both are set on every
        // bind, since a recycled row may have shown the first or the last entry.
        holder.ivCircle.setImageDrawable(ContextCompat.getDrawable(context, if (position == 0) R.drawable.ic_baby_boy else R.drawable.ic_syringe))
        // The connector line is hidden on the last row so the timeline stops there.
        holder.line.visibility = if (position == list.size - 1) View.INVISIBLE else View.VISIBLE

        holder.itemView.setOnLongClickListener {
            // The popup is anchored to the row's circle icon, so it opens at the timeline point.
            val popupMenu = PopupMenu(context, holder.ivCircle)
            popupMenu.inflate(R.menu.option_menu_delete)
            popupMenu.setOnMenuItemClickListener {
                if (it.itemId == R.id.action_delete) {
                    deleteImunisasi(list[position].idIm!!, holder.itemView)
                    true
                } else
                    false
            }
            // Show icon in popup menu
            val field = PopupMenu::class.java.getDeclaredField("mPopup")
            // PopupMenu keeps its popup helper in the private mPopup field. Reflection makes that
            // field readable, and setForceShowIcon(true) is called on the helper so the delete
            // item's icon is drawn.
            field.isAccessible = true
            val menuPopupHelper = field.get(popupMenu)
            menuPopupHelper.javaClass
                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(menuPopupHelper, true)
            popupMenu.show()

            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    override fun getItemCount(): Int = list!!.size

    private fun deleteImunisasi(id: String, view: View) {
        // A new DatabaseApi instance is created for each delete.
        val api: DatabaseApi = DatabaseApi.create()
        api.deleteImunisasi(id).enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(
                call: Call<GlobalResponse>,
                response: Response<GlobalResponse>
            ) {
                // The body is null when there is no parsable body, and then nothing is shown.
                val responses = response.body()
                // The owner reloads the list only on a reported success.
                responses?.let {
                    if (it.status == true)
                        callback.listImunisasiAdapterCallback()

                    // The message is shown whether the status is true or false.
                    snackBar(view, it.message!!)
                }
            }

            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                // This runs when no response arrives at all, such as on a network error.
                snackBar(view, context.getString(R.string.failed_connection))
            }
        })
    }

    /**
     * Implemented by the owner of the list, which reloads it when told that a delete succeeded.
     */
    interface ListImunisasiAdapterCallback {
        fun listImunisasiAdapterCallback()
    }
}
