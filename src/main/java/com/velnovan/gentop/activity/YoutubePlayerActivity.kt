package com.velnovan.gentop.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the video whose id YoutubeListAdapter puts in the VIDEO_ID extra, on its embed page.
 */
class YoutubePlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl("https://www.youtube.com/embed/" + intent.getStringExtra("VIDEO_ID"))
    }
}
