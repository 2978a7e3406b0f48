/*
 * Shows one child's record as a dialog fragment: a header with name, age and photo, a toolbar, and
 * a seven-page ViewPager with tabs. onViewCreated reads the user type from SharedPrefs before
 * building the pager, because setupViewPager passes that value into several pages. Tapping the
 * header opens DetailAnakFragment with this fragment as its callback. The page order in
 * setupViewPager must match the indices used by setTabIcons and onPageSelected, or icons and
 * titles go to the wrong tabs.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.velnovan.gentop.R
import com.velnovan.gentop.adapter.AnakViewPagerAdapter
import com.velnovan.gentop.helper.SharedPrefs
import com.velnovan.gentop.helper.showDialogFragment

/**
 * The constructor values are used directly by the view setup. A null id_an throws when the pager
 * is built, because SkriningFragment receives it with a non-null assertion.
 */
class AnakFragment(
        private val id_an: String?,
        private val nama: String?,
        private val usia: String,
        private val foto: String
) : DialogFragment() , DetailAnakFragment.DetailAnakCallback {

    private lateinit var sharedPrefs: SharedPrefs
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var toolbarTitle : TextView
    private var userType: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_anak, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPrefs = SharedPrefs(requireContext())

        // ID_US_OT is checked first, so "ot" wins when both keys exist. If neither key exists,
        // userType stays null and the pages receive null.
        if (sharedPrefs.getString("ID_US_OT") != null) {
            userType = "ot"
        } else if (sharedPrefs.getString("ID_US_NK") != null) {
            userType = "nk"
        }

        // The host activity must be an AppCompatActivity, or these casts throw.
        val toolbar: androidx.appcompat.widget.Toolbar =
                view.findViewById(R.id.toolbar_fragment)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        toolbarTitle = view.findViewById(R.id.tv_title_toolbar_fragment)
        // This is set by hand because onPageSelected does not fire for the starting page 0.
        toolbarTitle.text = "Pra Penilaian"

        view.findViewById<TextView>(R.id.tv_nama).text = nama
        view.findViewById<TextView>(R.id.tv_usia).text = usia
        Glide.with(requireContext())
                .load(foto)
                .error(R.drawable.photo_placeholder)
                .into(view.findViewById<ImageView>(R.id.iv_foto))

        view.findViewById<LinearLayout>(R.id.ll_data_anak_detail)
                .setOnClickListener {
                    // This fragment is passed as the callback that receives detailAnakCallback.
                    val detailAnakFragment = DetailAnakFragment(id_an, "anak", this)
                    // The detail dialog is shown on the parent manager, not on
                    // childFragmentManager, which holds the pager pages.
                    detailAnakFragment.showDialogFragment(parentFragmentManager)
                }

        tabLayout = view.findViewById(R.id.tab_anak)
        viewPager = view.findViewById(R.id.viewPager_anak)
        setupViewPager(viewPager)
        // setupWithViewPager creates one tab per adapter page, so setTabIcons must run after it.
        tabLayout.setupWithViewPager(viewPager)
        setTabIcons()
        viewPager.addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {

                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    // Positions outside 0..6 leave the title unchanged.
                    override fun onPageSelected(position: Int) {
                        when (position) {
                            0 -> toolbarTitle.text = "Pra Penilaian"
                            1 -> toolbarTitle.text = "Pertumbuhan"
                            2 -> toolbarTitle.text = "Perkembangan"
                            3 -> toolbarTitle.text = "Skrining"
                            4 -> toolbarTitle.text = "PHBS"
                            5 -> toolbarTitle.text = "MTBS"
                            6 -> toolbarTitle.text = "Imunisasi"
                        }
                    }
                }
        )
    }

    private fun setTabIcons() {
        // Each getTabAt result is asserted non-null, so an adapter with fewer than seven pages
        // throws here.
        tabLayout.getTabAt(0)!!.setIcon(R.drawable.ic_pra_nilai)
        tabLayout.getTabAt(1)!!.setIcon(R.drawable.ic_weight)
        tabLayout.getTabAt(2)!!.setIcon(R.drawable.ic_baby_carriage)
        tabLayout.getTabAt(3)!!.setIcon(R.drawable.ic_stethoscope)
        tabLayout.getTabAt(4)!!.setIcon(R.drawable.ic_umbrella)
        tabLayout.getTabAt(5)!!.setIcon(R.drawable.ic_pets)
        tabLayout.getTabAt(6)!!.setIcon(R.drawable.ic_syringe)
    }

    private fun setupViewPager(viewpager: ViewPager) {
        // Pages live in childFragmentManager. Several of them also receive parentFragmentManager
        // and userType.
        val viewPagerAdapter = AnakViewPagerAdapter(childFragmentManager)
        viewPagerAdapter.addFragment(PraFragment(this.id_an, parentFragmentManager, userType))
        viewPagerAdapter.addFragment(PertumbuhanFragment(this.id_an))
        viewPagerAdapter.addFragment(PerkembanganFragment(this.id_an, parentFragmentManager))
        viewPagerAdapter.addFragment(SkriningFragment(this.id_an!!))
        viewPagerAdapter.addFragment(PhbsFragment(this.id_an, parentFragmentManager, userType))
        viewPagerAdapter.addFragment(MtbsFragment(this.id_an, parentFragmentManager, userType))
        viewPagerAdapter.addFragment(ImunisasiFragment(this.id_an))
        viewpager.adapter = viewPagerAdapter

    }

    /**
     * Only the "back" action does anything. It calls onBackPressed twice, for example to leave
     * both the detail dialog and this fragment. Any other action is ignored.
     */
    override fun detailAnakCallback(action: String, message: String) {
        if (action == "back") {
            requireActivity().onBackPressed()
            requireActivity().onBackPressed()
        }
    }
}
