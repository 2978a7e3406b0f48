/*
 * Binds a list of YoutubeDetailsPlaceHolder entries to video rows that show the title, the channel
 * name and a thumbnail loaded by Glide. Tapping a row opens YoutubePlayerActivity with the entry's
 * videoId as the "VIDEO_ID" extra. onBindViewHolder passes each field to a setter on
 * CustomViewHolder. All four fields must be non-null, and the adapter's context must be a
 * MainActivity, because the code asserts and casts both.
 */
package com.velnovan.gentop.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velnovan.gentop.R
import com.velnovan.gentop.activity.MainActivity
import com.velnovan.gentop.activity.YoutubePlayerActivity
import com.velnovan.gentop.model.YoutubeDetailsPlaceHolder

class YoutubeListAdapter(private val list: ArrayList<YoutubeDetailsPlaceHolder>?) : RecyclerView.Adapter<YoutubeListAdapter.CustomViewHolder>() {
    private lateinit var context: Context

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_video, parent, false)
		context = parent.context
		return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
		holder.title(list!![position].title!!)
		holder.channel(list[position].channelTitle!!)
		holder.thumbnail(list[position].thumbnailUrl!!)
		// The cast throws ClassCastException if the list is shown inside any activity other than
		// MainActivity.
		holder.click(context as MainActivity, list[position].videoId!!)
    }

	override fun getItemCount(): Int {
        return list!!.size
    }

	class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		private val ivThumbnail: ImageView = view.findViewById(R.id.iv_list_video_thumbnail)
		private val tvTitle: TextView = view.findViewById(R.id.tv_list_video_title)
		private val tvChannel: TextView = view.findViewById(R.id.tv_list_video_channel)

		fun title(title: String) {
			tvTitle.text = title
		}

		fun channel(channel: String) {
			tvChannel.text = channel
		}

		fun thumbnail(thumbnail: String) {
			// No placeholder or error image is set, so a failed load leaves the view without a
			// thumbnail.
			Glide.with(itemView.context).load(thumbnail).into(ivThumbnail)
		}

		fun click(activity: Activity, videoId: String) {
			// Setting the listener on each bind replaces the previous one, so a recycled row opens
			// the video it now shows.
			itemView.setOnClickListener {
				// The intent is built with the application context but started from the activity,
				// so the player opens in the activity's task.
				val intent = Intent(activity.applicationContext, YoutubePlayerActivity::class.java)
				intent.putExtra("VIDEO_ID", videoId)
				activity.startActivity(intent)
			}
		}
    }
}
