/*
 * Shows, in a DialogFragment with its own toolbar, a list fetched by DatabaseApi.listAnakNakes for
 * the id_nk given at construction, and displays it through ListAnakNakesAdapter. onViewCreated
 * sets up the toolbar, RecyclerView and swipe layout, then starts the first load; each
 * pull-to-refresh calls listAnakNakes again. The isRefreshing flag is shared by the swipe listener
 * and listAnakNakes to choose which loading indicator to show. The Retrofit callback clears that
 * flag and both indicators once a body arrives. A response without a body is passed to onFailure,
 * which backs out of the screen.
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
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velnovan.gentop.R
import com.velnovan.gentop.adapter.ListAnakNakesAdapter
import com.velnovan.gentop.helper.viewVisibility
import com.velnovan.gentop.model.ListAnakNakesResponse
import com.velnovan.gentop.service.DatabaseApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * id_nk is passed as is, null included, as the only argument of every listAnakNakes request.
 */
class ListAnakNakesFragment(private val id_nk: String?) : DialogFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Chooses which loading indicator listAnakNakes shows. The swipe listener sets it to true, and
     * it goes back to false once a body arrives.
     */
    var isRefreshing: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list_anak_nakes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mToolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        // The host must be an AppCompatActivity, or the cast or the !! throws. The toolbar becomes
        // that activity's support action bar, so its up arrow leads to the activity's back
        // handling.
        val activity = activity as AppCompatActivity?
        activity!!.setSupportActionBar(mToolbar)
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mToolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        view.findViewById<TextView>(R.id.tv_title_toolbar_fragment).text = "Daftar Semua Anak"

        recyclerView = view.findViewById(R.id.rv_list_anak_nakes)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        progressBar = view.findViewById(R.id.ll_progressBar)
        swipeRefreshLayout = view.findViewById(R.id.swipe_list_anak_nakes)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        swipeRefreshLayout.setOnRefreshListener {
            // The flag must be set before the call so that listAnakNakes keeps the swipe spinner
            // instead of showing the full progress bar.
            isRefreshing = true
            listAnakNakes()
        }


        listAnakNakes()

    }

    private fun listAnakNakes() {

        // The progress bar is shown only for the first load; a pull-to-refresh uses the swipe indicator
        if (!isRefreshing) {
            viewVisibility(progressBar, true)
        } else {
            swipeRefreshLayout.isRefreshing = true
        }

        // Each load builds a new client and call; enqueue runs the request off the main thread,
        // and Retrofit on Android delivers the callback back on it.
        val apiClient = DatabaseApi.create().listAnakNakes(id_nk)
        apiClient.enqueue(object : Callback<ListAnakNakesResponse> {
            override fun onResponse(
                call: Call<ListAnakNakesResponse>,
                response: Response<ListAnakNakesResponse>
            ) {
                // A response with no body, for example a non-2xx HTTP code, is wrapped in an
                // HttpException and sent to onFailure, so the indicators below are not reset on
                // that path.
                if (response.body() != null) {

                    if (response.body()!!.status == true) {

                        val list = response.body()!!.data

                        recyclerView.adapter =
                            ListAnakNakesAdapter(list, parentFragmentManager)

                    } else {

                        // A status of false or null installs an empty adapter, which clears rows
                        // left over from an earlier load.
                        recyclerView.adapter =
                            ListAnakNakesAdapter(arrayListOf(), parentFragmentManager)
                    }
                    // This runs after either branch, so the next load without a swipe shows the
                    // progress bar again.
                    isRefreshing = false
                    swipeRefreshLayout.isRefreshing = false
                    viewVisibility(progressBar, false)
                } else onFailure(call, HttpException(response))
            }

            // A failed request, or an error status, leaves this screen through the activity's back
            // handling, unless the screen was left already.
            override fun onFailure(call: Call<ListAnakNakesResponse>, t: Throwable) {
                if (isAdded) requireActivity().onBackPressed()
            }
        })

    }

}
