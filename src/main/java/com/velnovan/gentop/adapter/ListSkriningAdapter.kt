/*
 * Renders ListSkriningResponseItem entries as a timeline of nama, hasil and a full date, and
 * offers deletion through a long-press popup. The row's context is captured when the holder is
 * inflated and reused for drawables, the menu and error text. Choosing delete sends the entry's
 * idSk to deleteSkrining, which calls DatabaseApi asynchronously. Only a status of true notifies
 * ListSkriningAdapterCallback, which leaves the host to reload the data, since no row is removed
 * here.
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
import com.velnovan.gentop.model.ListSkriningResponseItem
import com.velnovan.gentop.service.DatabaseApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListSkriningAdapter(private val list: ArrayList<ListSkriningResponseItem>?, private val callback: ListSkriningAdapterCallback) : RecyclerView.Adapter<ListSkriningAdapter.CustomViewHolder>() {

    /**
     * Set in onCreateViewHolder, which RecyclerView always runs for a holder before binding it, so
     * binds and delete responses find it assigned.
     */
    private lateinit var context: Context

    class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView = view.findViewById(R.id.tv_timeline_skrining_nama)
        val tvHasil: TextView = view.findViewById(R.id.tv_timeline_skrining_hasil)
        val tvTgl: TextView = view.findViewById(R.id.tv_timeline_skrining_tgl)
        val line: View = view.findViewById(R.id.view_timeline_skrining_line)
        val ivCircle: ImageView = view.findViewById(R.id.iv_timeline_skrining_circle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_timeline_skrining, parent, false)
        context = parent.context
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.tvNama.text = list!![position].nama
        holder.tvHasil.text = list[position].hasil
        holder.tvTgl.text = convertFullDateFromDbToView(list[position].tgl)

        // The first row is marked with the baby icon as the timeline's start. Both are set on every
        // bind, since a recycled row may have shown the first or the last entry.
        holder.ivCircle.setImageDrawable(ContextCompat.getDrawable(context, if (position == 0) R.drawable.ic_baby_boy else R.drawable.ic_stethoscope))
        // Hiding the connector on the final row keeps the timeline from running past the last
        // entry. For a list of two, only position 0 keeps it visible.
        holder.line.visibility = if (position == list.size - 1) View.INVISIBLE else View.VISIBLE

        holder.itemView.setOnLongClickListener {
            val popupMenu = PopupMenu(context, holder.ivCircle)
            popupMenu.inflate(R.menu.option_menu_delete)
            popupMenu.setOnMenuItemClickListener {
                if (it.itemId == R.id.action_delete) {
                    val idSk = list[position].idSk
                    deleteSkrining(idSk, holder.itemView)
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

            // Returning true marks the long press as handled, so no ordinary click follows it.
            true
        }
    }

    override fun getItemCount(): Int = list!!.size

    private fun deleteSkrining(id: String, view: View) {
        val api: DatabaseApi = DatabaseApi.create()
        api.deleteSkrining(id).enqueue(object : Callback<GlobalResponse> {
            override fun onResponse(
                call: Call<GlobalResponse>,
                response: Response<GlobalResponse>
            ) {
                // Retrofit gives a null body for an error status, and this branch then shows
                // nothing. When there is a body, its message is always shown, and status true
                // additionally fires the callback.
                val responses = response.body()
                responses?.let {
                    if (it.status == true)
                        callback.listSkriningAdapterCallback()

                    snackBar(view, it.message!!)
                }
            }

            override fun onFailure(call: Call<GlobalResponse>, t: Throwable) {
                // Network or parsing failures land here and show the generic failed_connection
                // string.
                snackBar(view, context.getString(R.string.failed_connection))
            }
        })
    }

    interface ListSkriningAdapterCallback {
        fun listSkriningAdapterCallback()
    }
}
