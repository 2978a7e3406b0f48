/*
 * Serves AnakFragment's pages to a ViewPager from a list that addFragment fills, and takes the
 * page count from that list. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means only the page on screen
 * is resumed.
 */
package com.velnovan.gentop.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The pages of AnakFragment in the order they are added; the titles follow that same order.
 */
class AnakViewPagerAdapter(manager: FragmentManager) :
    FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragmentList = ArrayList<Fragment>()
    /**
     * getPageTitle reads this list by position, so it holds titles for seven pages; an eighth
     * added page would have no title to return.
     */
    private val titleList = listOf("Pra Penilaian", "Pertumbuhan", "Perkembangan", "Skrining", "PHBS", "MTBS", "Imunisasi")

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size

    override fun getPageTitle(position: Int): CharSequence = titleList[position]

    fun addFragment(fragment: Fragment) {
        fragmentList.add(fragment)
    }
}
