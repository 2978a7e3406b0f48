/*
 * Loads a list of video ids from one service, then fetches each video's details from the video API
 * and shows them in a list that can be pulled to refresh. onViewCreated wires the views and starts
 * the first load. A pull to refresh sets isRefreshing and runs the same load, which then uses the
 * swipe spinner instead of the progress layout. getYoutubeId clears the shared youtubeDetailList
 * and starts one getYoutubeDetail request per id. Each answer appends to that list, and the
 * request for the last id installs the adapter and ends the loading state.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.adapter.YoutubeListAdapter
import com.velnovan.gentop.helper.snackBarWithAnchor
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.YoutubeDetails
import com.velnovan.gentop.model.YoutubeDetailsPlaceHolder
import com.velnovan.gentop.model.YoutubeIdResponse
import com.velnovan.gentop.service.DatabaseApi
import com.velnovan.gentop.service.YoutubeApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * snackAnchor is the view that every snackbar from this fragment is anchored to.
 */
class VideoFragment(private val snackAnchor: View) : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var root: ViewGroup
    /**
     * Shared by the detail callbacks and cleared at the start of each load, so a refresh rebuilds
     * it from empty.
     */
    private var youtubeDetailList = ArrayList<YoutubeDetailsPlaceHolder>()
    /**
     * True while a load started from the swipe gesture; it picks which loading indicator shows and
     * is reset whenever a load ends.
     */
    var isRefreshing = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_video, container, false)
        // The container is kept because the callbacks show their snackbars on it and read their
        // strings from its context.
        root = container!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)

        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        view.findViewById<TextView>(R.id.tv_title_toolbar_fragment).text = "Edukasi"

        progressBar = view.findViewById(R.id.ll_progressBar)

        swipeRefreshLayout = view.findViewById(R.id.swipe_video)
        recyclerView = view.findViewById(R.id.rv_list_video)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())


        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        // The flag is set before loading so getYoutubeId keeps the progress layout hidden and uses
        // the swipe spinner.
        swipeRefreshLayout.setOnRefreshListener {
            isRefreshing = true
            getYoutubeId()
        }

        // The first load runs with isRefreshing false, so the progress layout is shown.
        getYoutubeId()

    }

    private fun getYoutubeId() {
        if (!isRefreshing) {
            progressBar.viewVisibility(true)
        } else {
            swipeRefreshLayout.isRefreshing = true
        }
        // Entries from an earlier load are dropped before the new ids are requested.
        youtubeDetailList.clear()
        val api = DatabaseApi.create()
        api.getYoutubeIds().enqueue(object : Callback<YoutubeIdResponse> {
            override fun onResponse(
                call: Call<YoutubeIdResponse>,
                response: Response<YoutubeIdResponse>,
            ) {
                // A response with no body, as on an error status, is handled as a failure; an
                // empty id list as a false status.
                response.body()?.let {
                    // Comparing with true sends a null status to the else branch as well as a
                    // false one.
                    if (it.status == true && it.data!!.isNotEmpty()) {

                        val idList = response.body()!!.data!!
                        // Only the request for the last id shows the list
                        idList.forEachIndexed { index, id ->
                            if (index + 1 == idList.size) {
                                // With three ids, indices 0 and 1 pass false and index 2 passes
                                // true.
                                getYoutubeDetail(id, true)
                            } else {
                                getYoutubeDetail(id, false)
                            }
                        }
                    } else {
                        // An adapter is set on the just-cleared list so old entries leave the
                        // screen, then the server's message is shown and both indicators end.
                        recyclerView.adapter = YoutubeListAdapter(youtubeDetailList)
                        root.snackBarWithAnchor(response.body()!!.message!!, snackAnchor)
                        isRefreshing = false
                        swipeRefreshLayout.isRefreshing = false
                        progressBar.viewVisibility(false)
                    }
                } ?: onFailure(call, HttpException(response))
            }

            // Both indicators are reset because either may be showing, depending on how the load
            // started.
            override fun onFailure(call: Call<YoutubeIdResponse>, t: Throwable) {
                isRefreshing = false
                swipeRefreshLayout.isRefreshing = false
                progressBar.viewVisibility(false)
                root.snackBarWithAnchor(root.context.getString(R.string.failed_connection), snackAnchor)
            }
        })
    }

    private fun getYoutubeDetail(id: String?, showlist: Boolean) {

        val data = hashMapOf<String, String>()
        // Each request asks for one id; part selects the snippet and statistics sections, and
        // fields narrows the reply to the listed values.
        data["id"] = id!!
        data["part"] = "snippet,statistics"
        data["key"] = "YOUR_YOUTUBE_API_KEY"
        data["fields"] =
            "items(id,snippet(title,description,thumbnails(medium),channelTitle),statistics(viewCount))"


        YoutubeApi.create().getYoutubeDetails(data).enqueue(object : Callback<YoutubeDetails> {
            override fun onResponse(
                call: Call<YoutubeDetails>,
                response: Response<YoutubeDetails>,
            ) {
                response.body()?.let {

                    // Only the first item of the reply is read for each value.
                    val title = response.body()!!.items!!.map { items -> items.snippet!!.title }[0]
                    val channel = response.body()!!.items!!.map { items -> items.snippet!!.channelTitle }[0]
                    val description = response.body()!!.items!!.map { items -> items.snippet!!.description }[0]
                    val viewCount = response.body()!!.items!!.map { items -> items.statistics!!.viewCount }[0]
                    val thumbnailUrl = response.body()!!.items!!.map { items -> items.snippet!!.thumbnails!!.medium!!.url }[0]

                    // Entries are appended in the order responses arrive, which need not match the
                    // order of the ids; a list already shown is told of each one.
                    youtubeDetailList.add(YoutubeDetailsPlaceHolder(id,title,description,viewCount,thumbnailUrl,channel))
                    // During a first load the adapter is still null here, so this call does
                    // nothing until the last request has set one.
                    recyclerView.adapter?.notifyDataSetChanged()
                    // Only a true flag ends the loading state, so the spinner stays until that
                    // request is answered.
                    if (showlist){
                        isRefreshing = false
                        swipeRefreshLayout.isRefreshing = false
                        progressBar.viewVisibility(false)
                        // The adapter is built on the whole list gathered so far, including
                        // entries from answers that arrived before this one.
                        recyclerView.adapter = YoutubeListAdapter(youtubeDetailList)

                    }

                } ?: onFailure(call, HttpException(response))
            }

            // A failed last request ends the loading state too, showing what has come and a message.
            override fun onFailure(call: Call<YoutubeDetails>, t: Throwable) {
                // A failed request for any id but the last is dropped with no entry and no
                // message.
                if (!showlist) return
                isRefreshing = false
                swipeRefreshLayout.isRefreshing = false
                progressBar.viewVisibility(false)
                recyclerView.adapter = YoutubeListAdapter(youtubeDetailList)
                root.snackBarWithAnchor(root.context.getString(R.string.failed_connection), snackAnchor)
            }
        })
    }

}
