/*
 * Builds one phase's questionnaire at runtime from the string array that arrayFase picks. Each
 * question becomes a numbered TextView followed by its own Ya/Tidak radio group inside
 * ll_kuesioner_pertanyaan. The answers live in one jawaban array that all the groups' listeners
 * share. Once every question has an answer, the result text is rewritten on each change, using the
 * count of Ya passed through hasil.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.velnovan.gentop.R

/**
 * The development questionnaire of one phase, "fase1" to "fase10". The answers stay on the screen:
 * the web API has no call for them, so id_an is not sent anywhere.
 */
class KuesionerFragment(private val id_an: String?, private val fase: String) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_kuesioner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow acts as the system Back.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        // The prefix is stripped so that, for example, "fase3" gives the title "Kuesioner Fase 3".
        view.findViewById<TextView>(R.id.tv_title_toolbar_fragment).text =
            "Kuesioner Fase " + fase.removePrefix("fase")

        val llPertanyaan: LinearLayout = view.findViewById(R.id.ll_kuesioner_pertanyaan)
        val tvHasil: TextView = view.findViewById(R.id.tv_kuesioner_hasil)
        val pertanyaan = resources.getStringArray(arrayFase())
        // null until the question is answered; true for Ya.
        val jawaban = arrayOfNulls<Boolean>(pertanyaan.size)

        // i counts from zero, so the questions are numbered from 1 on screen.
        pertanyaan.forEachIndexed { i, teks ->
            val tvPertanyaan = TextView(requireContext())
            tvPertanyaan.text = "${i + 1}. $teks"
            // The 24-pixel top padding separates each question from the answers above it.
            tvPertanyaan.setPadding(0, 24, 0, 0)
            val rbYa = RadioButton(requireContext())
            rbYa.text = "Ya"
            val rbTidak = RadioButton(requireContext())
            rbTidak.text = "Tidak"
            // Each question gets its own group, so Ya and Tidak exclude each other only within
            // that question.
            val rgJawaban = RadioGroup(requireContext())
            rgJawaban.orientation = RadioGroup.HORIZONTAL
            rgJawaban.addView(rbYa)
            rgJawaban.addView(rbTidak)
            // The result is worked out again on each answer, once every question has one.
            rgJawaban.setOnCheckedChangeListener { _, _ ->
                jawaban[i] = rbYa.isChecked
                // While any entry is still null, the result view keeps its earlier text.
                if (jawaban.all { it != null }) {
                    tvHasil.text = hasil(jawaban.count { it == true }, pertanyaan.size)
                }
            }
            llPertanyaan.addView(tvPertanyaan)
            llPertanyaan.addView(rgJawaban)
        }
    }

    /**
     * Any value other than fase1 to fase9, including an unknown one, falls through to fase10.
     */
    private fun arrayFase(): Int = when (fase) {
        "fase1" -> R.array.fase1
        "fase2" -> R.array.fase2
        "fase3" -> R.array.fase3
        "fase4" -> R.array.fase4
        "fase5" -> R.array.fase5
        "fase6" -> R.array.fase6
        "fase7" -> R.array.fase7
        "fase8" -> R.array.fase8
        "fase9" -> R.array.fase9
        else -> R.array.fase10
    }

    /**
     * All Ya: development fits the phase; one or two Tidak: doubtful; more: a possible deviation.
     */
    private fun hasil(jumlahYa: Int, jumlahPertanyaan: Int): String {
        // For example, with 10 questions, 8 Ya gives 2 Tidak and so Meragukan, while 7 Ya gives 3
        // Tidak and so a possible deviation.
        val jumlahTidak = jumlahPertanyaan - jumlahYa
        return when {
            jumlahTidak == 0 -> "Hasil: Sesuai ($jumlahYa dari $jumlahPertanyaan Ya). Perkembangan anak sesuai dengan tahap usianya."
            jumlahTidak <= 2 -> "Hasil: Meragukan ($jumlahYa dari $jumlahPertanyaan Ya). Ulangi kuesioner ini 2 minggu lagi."
            else -> "Hasil: Kemungkinan ada penyimpangan ($jumlahYa dari $jumlahPertanyaan Ya). Konsultasikan dengan tenaga kesehatan."
        }
    }
}
