package com.velnovan.gentop

import android.app.Activity
import com.velnovan.gentop.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part of the start (build/start.sh): launches MainActivity as a device would, follows
 * the activity it starts, and prints the visible texts of the window. Run only by -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
        }
        ShadowLooper.idleMainLooper()
        println("== ${activity.javaClass.simpleName} ==")
        texts(activity).forEach { println(it) }
    }
}
