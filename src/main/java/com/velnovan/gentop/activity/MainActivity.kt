/*
 * Hosts the signed-in screens, sending the user to LoginActivity when SharedPrefs holds no
 * IS_LOGIN flag. Otherwise it builds the home, video and pengaturan fragments and lets the bottom
 * navigation switch among them. The home fragment is one of two, picked by whether ID_US_OT was
 * stored at login. Opened fragments stay in the container and are only hidden or shown, with
 * activeFragment tracking the visible one.
 */
package com.velnovan.gentop.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnovan.gentop.R
import com.velnovan.gentop.fragment.NakesHomeFragment
import com.velnovan.gentop.fragment.OrangtuaHomeFragment
import com.velnovan.gentop.fragment.PengaturanFragment
import com.velnovan.gentop.fragment.VideoFragment
import com.velnovan.gentop.helper.SharedPrefs

class MainActivity : AppCompatActivity() {

    private lateinit var orangtuaHomeFragment: OrangtuaHomeFragment
    private lateinit var nakesHomeFragment: NakesHomeFragment
    private lateinit var videoFragment: VideoFragment
    private lateinit var pengaturanFragment: PengaturanFragment

    private lateinit var bottomNavView: BottomNavigationView

    private var homeFragment: Fragment? = null
    private var activeFragment: Fragment? = null

    private lateinit var sharedPrefs: SharedPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments take views and ids in their constructors, so the system cannot make them
        // again from a saved state; they are built anew below on every create, rotation and
        // restore included, and none is restored beside them.
        super.onCreate(null)
        setContentView(R.layout.activity_main)

        sharedPrefs = SharedPrefs(this)

        bottomNavView = findViewById(R.id.bottom_nav_view)

        // Without the flag the lateinit fragments stay unset and no item listener is attached, so
        // nothing reads them before finish() closes this screen.
        if (sharedPrefs.getBoolean("IS_LOGIN")) {
            orangtuaHomeFragment = OrangtuaHomeFragment(bottomNavView)
            nakesHomeFragment = NakesHomeFragment(bottomNavView)
            videoFragment = VideoFragment(bottomNavView)
            pengaturanFragment = PengaturanFragment(bottomNavView)

            homeFragment = if (sharedPrefs.getString("ID_US_OT") != null)
                orangtuaHomeFragment
            else nakesHomeFragment

            // Only the home fragment is added now; the others join the container on their first
            // selection in loadFragment.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, homeFragment!!, "home")
                .commit()
            activeFragment = homeFragment

            bottomNav()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun bottomNav() {
        bottomNavView.setOnItemSelectedListener {
            when(it.itemId) {
                R.id.home -> {
                    // The field must be updated after the call, because loadFragment hides the old
                    // activeFragment; setting it first would hide the fragment just shown.
                    loadFragment(homeFragment!!, "home")
                    activeFragment = homeFragment
                    return@setOnItemSelectedListener true
                }
                R.id.video -> {
                    loadFragment(videoFragment, "video")
                    activeFragment = videoFragment
                    return@setOnItemSelectedListener true
                }
                R.id.pengaturan -> {
                    loadFragment(pengaturanFragment, "pengaturan")
                    activeFragment = pengaturanFragment
                    return@setOnItemSelectedListener true
                }
                else -> return@setOnItemSelectedListener true
            }
        }
    }

    /**
     * Switching from home to video adds video and hides home; going back to home shows home and
     * hides video. Picking the visible fragment again matches neither branch, so the begun
     * transaction is never committed and nothing changes.
     */
    private fun loadFragment(fragment: Fragment, tag: String) {
        val ft = supportFragmentManager.beginTransaction()
        if (!fragment.isAdded) {
            ft.add(R.id.fragment_container, fragment, tag)
                .hide(activeFragment!!)
                .commit()
        } else if (fragment != activeFragment) {
            ft.show(fragment)
                .hide(activeFragment!!)
                .commit()
        }
    }

}
